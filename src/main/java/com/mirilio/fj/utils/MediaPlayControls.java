/*
 * Plays one asset audio file at a time through a single MediaPlayer, which startPlay creates and
 * stopPlay stops and releases.
 */
package com.mirilio.fj.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 播放 assets 中的音频
 */
public class MediaPlayControls {
    private Context mContext;
    private MediaPlayer mPlayer;

    public MediaPlayControls(Context context) {
        mContext = context;
    }

    /** 播放 assets 下的文件,looping 为是否循环;先停止正在播放的 */
    public void startPlay(String assetName, boolean looping) throws IOException {
        // Releases any current player first, so starting a new track never leaves two players
        // running.
        stopPlay();
        AssetFileDescriptor afd = mContext.getAssets().openFd(assetName);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(looping);
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw e;
        } finally {
            afd.close();
        }
        mPlayer = player;
        mPlayer.start();
    }

    public void stopPlay() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
