/*
 * Starts and binds the local playback service, then forwards player calls to the service object it
 * receives through the binder. Until the connection arrives, or after the service disconnects,
 * mService is null: the state reads -1, the mode reads 0, the song id reads "", stop() falls back
 * to a broadcast, and the other calls do nothing. A registered listener is told about connect and
 * disconnect, so a screen knows when the calls start to take effect.
 */
package com.mirilio.fj.play;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 播放服务代理: 启动并绑定 MediaPlayerService, 界面通过它调用服务.
 * 服务还没连接过时 getPlayerState() 返回 -1, 其他调用不做任何事.
 */
public class MediaPlayerManager {
    public static final String SERVICE_ACTION = "com.xfdream.music.service.meidaplayer";

    private Context mContext;
    /**
     * Set only by the connection callbacks; unbinding does not clear it, because
     * onServiceDisconnected fires only when the service process is lost.
     */
    private MediaPlayerService mService;
    /**
     * Tracks whether bindService succeeded, so that unbindService is never called on a connection
     * that was not bound.
     */
    private boolean isBound = false;
    private ServiceConnectionListener mConnectionListener;

    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service runs in this process and returns its
            // MediaPlayerBinder.
            mService = ((MediaPlayerService.MediaPlayerBinder) service).getService();
            if (mConnectionListener != null) {
                mConnectionListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mConnectionListener != null) {
                mConnectionListener.onServiceDisconnected();
            }
        }
    };

    public MediaPlayerManager(Context context) {
        mContext = context;
    }

    public void setConnectionListener(ServiceConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * 先启动再绑定, 解绑后服务继续播放
     */
    public void startAndBindService() {
        Intent intent = new Intent(mContext, MediaPlayerService.class);
        intent.setAction(SERVICE_ACTION);
        // Because the service is also started, it keeps running after the last unbind until
        // something stops it.
        mContext.startService(intent);
        // bindService returns false when the binding cannot be made, and then no connect callback
        // will arrive.
        isBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑后服务继续播放(已 startService), 仍通过 mService 报告它的状态, 例如播放中为 3
     */
    public void unbindService() {
        if (isBound) {
            mContext.unbindService(mServiceConnection);
            isBound = false;
        }
    }

    /**
     * 停止服务; 还没连接过服务时通过服务自己监听的停止广播
     */
    public void stop() {
        if (mService != null) {
            mService.stop();
        } else {
            Intent intent = new Intent(MediaPlayerService.stopServiceAction);
            // Limiting the broadcast to this package keeps other apps from receiving it.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    public int getPlayerState() {
        // -1 stands for no connected service; any other value comes from the service itself.
        return mService == null ? -1 : mService.getPlayerState();
    }

    public int getPlayerMode() {
        return mService == null ? 0 : mService.getPlayerMode();
    }

    public void setPlayerMode(int playerMode) {
        if (mService != null) {
            mService.setPlayerMode(playerMode);
        }
    }

    public String getSongId() {
        return mService == null ? "" : mService.getSongId();
    }

    public void initPlayerMain_SongInfo() {
        if (mService != null) {
            mService.initPlayerMain_SongInfo();
        }
    }

    public void pauseOrPlayer() {
        if (mService != null) {
            mService.pauseOrPlayer();
        }
    }

    public void previousPlayer() {
        if (mService != null) {
            mService.previousPlayer();
        }
    }

    public void nextPlayer() {
        if (mService != null) {
            mService.nextPlayer();
        }
    }

    public void player(String id, int playerFlag, String parameter) {
        if (mService != null) {
            mService.player(id, playerFlag, parameter);
        }
    }

    public void seekTo(int msec) {
        if (mService != null) {
            mService.seekTo(msec);
        }
    }

    public void refreshPlayList() {
        if (mService != null) {
            mService.resetPlayerList();
        }
    }
}
