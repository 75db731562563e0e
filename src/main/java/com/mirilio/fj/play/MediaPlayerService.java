/*
 * Plays the music entries kept in the local database, and restores the last song, position, flag,
 * parameter and mode from preferences when it is created. Clients reach it through
 * MediaPlayerBinder, or by sending start intents that carry an int "flag" extra. Play requests end
 * in player(), which broadcasts a preparing state, posts a notification and submits a
 * MediaPlayerRunnable to a cached thread pool. That task is serialized by a one-permit semaphore:
 * it prepares the file, starts it and broadcasts progress every second until isRun is cleared. The
 * completion and error listeners pick the next song through doPlayer according to playerMode, and
 * stop() releases the player and the pool.
 */
package com.mirilio.fj.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Fields below are read and written both on the main thread (binder calls, start intents,
 * listeners) and on pool threads running MediaPlayerRunnable; only isRun and playerState are
 * volatile.
 */
public class MediaPlayerService extends Service {

    /**
     * ACTION_AUTO comes from the completion and error listeners; in mode 0 it ends the session at
     * either end of the list, where ACTION_NEXT and ACTION_PREVIOUS wrap around.
     */
    private final static int ACTION_AUTO = 0;
    private final static int ACTION_NEXT = 1;
    private final static int ACTION_PREVIOUS = 2;

    private PreferenceUtil preferenceUtil;
    private DBManager dbManager;
    /**
     * Held as the text "true" or "false"; flags 2, 3 and 4 set it to "false", and flag 6 stops the
     * service only while it is null or "true".
     */
    private String isStartup;

    private List<DownloadMusicEntry> list;
    /**
     * Object ids of songs chosen in random mode (playerMode 1); it is reset to just the current
     * song when mode 1 is set or a song is picked directly, and grows by one on each random next.
     */
    private List<String> randomIds;
    private DownloadMusicEntry song;
    private MediaPlayer mPlayer;
    private final IBinder mBinder = new MediaPlayerBinder();
    /**
     * Loop condition of the running play task; player(), stop(), randomPlayer and the completion
     * listener clear it so that the loop exits and frees the semaphore.
     */
    private volatile boolean isRun = true;
    /**
     * Playback position in milliseconds, restored from preferences, refreshed each second while
     * playing and on pause, and reset to 0 when a task ends.
     */
    private int currentDuration = 0;
    /**
     * Values handled: 1 random, 2 repeat through MediaPlayer looping, 0 and 3 in list order;
     * doPlayer has no case for 2, so next and previous leave the song unchanged in that mode.
     */
    private int playerMode;
    private String parameter;
    /**
     * Defaults to 1 when nothing is saved; 0 makes player() set state 1 and any other value state
     * 4, and a change made through player(id, ...) reloads the list.
     */
    private int playerFlag;
    /**
     * States set in this class: 0 no song at startup, 1 or 4 while player() hands off, 2 paused or
     * prepare failed, 3 playing, 5 after playerOver, 6 after stop.
     */
    private volatile int playerState;
    /**
     * True from onCreate until the first play task runs or player(id, ...) picks another song;
     * while true, the task seeks to the restored position and showPrepare reports it.
     */
    private boolean isFirst = false;
    private ExecutorService mExecutorService = null;
    /**
     * With one permit, a newly submitted task waits until the previous task sees isRun false,
     * leaves its loop and releases the permit.
     */
    final Semaphore mSemaphore = new Semaphore(1);

    /**
     * Cleared when playback starts; if it is true when the loop ends, the task finishes with
     * playerOver().
     */
    private boolean isDeleteStop = false;
    /**
     * Set by the play task after prepare; while true, pauseOrPlayer runs player() again instead of
     * resuming mPlayer.
     */
    private boolean prepareFailed = false;

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private static final int NOTIFICATIONID = 0;
    private PendingIntent mPendingIntent;

    private String latelyStr;
    private static final int LATELY_COUNT = 15;

    /**
     * A broadcast with this action reaches StopServiceReceive, registered in onCreate, which calls
     * stop().
     */
    public static final String stopServiceAction = "com.mirilio.fj.stop.playservice";
    private StopServiceReceive myStopServiceReceive;
    private TelListener telListener;

    /**
     * mPlayer, list and randomIds are created before init(), because init() fills them and may
     * call setLooping; the listeners are attached afterwards.
     */
    public void onCreate() {
        super.onCreate();
        dbManager = new DBManager(getApplicationContext());
        preferenceUtil = new PreferenceUtil(getApplicationContext());
        mPlayer = new MediaPlayer();
        list = new ArrayList<DownloadMusicEntry>();
        randomIds = new ArrayList<String>();
        mExecutorService = Executors.newCachedThreadPool();
        isFirst = true;
        init();
        mPlayer.setOnCompletionListener(completionListener);
        mPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mPlayer.setOnErrorListener(errorListener);
        // A partial wake lock keeps the CPU running during playback with the screen off;
        // MediaPlayer needs the WAKE_LOCK permission for this.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, PlayerMainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mPendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotification = new Notification();
        mNotification.icon = R.drawable.ic_launcher;
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        // 电话监听
        TelephonyManager telmgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is kept in a field so that onDestroy can unregister this same instance with
        // LISTEN_NONE.
        telmgr.listen(telListener = new TelListener(), PhoneStateListener.LISTEN_CALL_STATE);

        /**
         * 停止服务广播
         */
        myStopServiceReceive = new StopServiceReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction(stopServiceAction);
        registerReceiver(myStopServiceReceive, filter);

    }

    /**
     * 初始化
     */
    private void init() {
        // All saved values are strings; the numeric ones are parsed with Integer.valueOf, which
        // throws NumberFormatException on text that is not a number.
        isStartup = preferenceUtil.getValue("isStartup");
        String savedPlayerFlag = preferenceUtil.getValue("player_flag");
        parameter = preferenceUtil.getValue("player_parameter");
        String savedPlayerId = preferenceUtil.getValue("player_id");
        String savedDuration = preferenceUtil.getValue("player_currentduration");
        String savedPlayerMode = preferenceUtil.getValue("player_mode");
        latelyStr = preferenceUtil.getValue("player_lately");

        if (TextUtils.isEmpty(savedPlayerFlag)) {
            playerFlag = 1;
        } else {
            playerFlag = Integer.valueOf(savedPlayerFlag);
        }

        // The list is loaded before the song lookup so that the fallback to its first entry can
        // work.
        resetPlayerList();
        // A restored song starts in state 2, so the UI shows it as paused until a play request
        // arrives.
        playerState = 2;
        if (!TextUtils.isEmpty(savedPlayerId)) {
            song = dbManager.getMusicBySongId(savedPlayerId);
        }
        // With no saved id, or one ("-1") that is not in the music table, the first list entry
        // becomes the song. An empty list sets state 0 (no song).
        if (song == null) {
            if (list.size() != 0) {
                song = list.get(0);
            } else {
                playerState = 0;
            }
        }
        // The saved position is applied only by the first play task, through seekTo while isFirst
        // is still true.
        if (!TextUtils.isEmpty(savedDuration)) {
            currentDuration = Integer.valueOf(savedDuration);
        }
        if (TextUtils.isEmpty(savedPlayerMode)) {
            playerMode = 0;
        } else {
            playerMode = Integer.valueOf(savedPlayerMode);
            if (playerMode == 2) {
                mPlayer.setLooping(true);
            }
            // Random mode starts its history with the restored song, so a later random pick does
            // not count it as new.
            if (playerMode == 1 && song != null) {
                randomIds.add(song.objectId);
            }
        }
    }

    /**
     * 播放器主界面显示歌曲详细信息
     */
    public void initPlayerMain_SongInfo() {
        // Sends flag 2 with the current song info; duration comes from getPlayerDuration, so it is
        // 0 while paused (for example, right after startup).
        Intent it = new Intent("com.xfdream.music.player.brocast");
        it.putExtra("flag", 2);
        it.putExtra("playerState", playerState);
        it.putExtra("currentPosition", currentDuration);
        it.putExtra("duration", getPlayerDuration());
        it.putExtra("title", this.getTitle());
        it.putExtra("playerMode", playerMode);
        sendBroadcast(it);
    }

    /**
     * 生命周期：启动
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Only intents with MediaPlayerManager.SERVICE_ACTION are handled; a missing flag reads as
        // -1 and matches no branch. Flags: 0 reload list, 1 pause, 2 toggle, 3 previous, 4 next, 5
        // stop, 6 stop the service if no navigation has happened yet.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(MediaPlayerManager.SERVICE_ACTION)) {
            int flag = intent.getIntExtra("flag", -1);
            if (flag == 0) {
                resetPlayerList();
            } else if (flag == 1) {
                // Acts only in state 3, so this request pauses and never starts playback; flag 3
                // is broadcast afterwards.
                if (playerState == 3) {
                    pauseOrPlayer();
                    Intent it = new Intent("com.xfdream.music.player.brocast");
                    it.putExtra("flag", 3);
                    sendBroadcast(it);
                }
            } else if (flag == 5) {
                stop();
            } else if (flag == 2) {
                // Any user navigation (flags 2, 3, 4) stores isStartup "false" in both the field
                // and preferences, which makes later flag 6 requests keep the service running.
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                    preferenceUtil.setValue("isStartup", "false");
                }

                // The toggle is ignored in state 0 (no song at startup) and state 5 (session
                // ended, song null).
                if (playerState != 0
                        && playerState != 5) {
                    pauseOrPlayer();
                }
            } else if (flag == 4) {
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                    preferenceUtil.setValue("isStartup", "false");
                }
                nextPlayer();
            } else if (flag == 3) {
                if (isStartup == null || isStartup.equals("true")) {
                    isStartup = "false";
                    preferenceUtil.setValue("isStartup", "false");
                }
                previousPlayer();
            } else if (flag == 6) {
                if (isStartup == null || isStartup.equals("true")) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * 生命周期：停止
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myStopServiceReceive);
        // Releases the player and the pool as stop() does, also when the service ends without it.
        stop();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(telListener,
                PhoneStateListener.LISTEN_NONE);
    }

    /**
     * 停止服务
     */
    public void stop() {
        // State 6 and isRun false are set before the player is released, so a running loop stops
        // reading mPlayer and skips its final progress broadcast. After the pool is shut down it
        // accepts no new tasks, so stop() ends playback for this service instance.
        mNotificationManager.cancel(NOTIFICATIONID);
        playerState = 6;
        isRun = false;
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
        }
        mPlayer = null;
        mExecutorService.shutdown();
        stopSelf();
    }

    /***
     * Runnable
     */
    private class MediaPlayerRunnable implements Runnable {
        public void run() {
            try {
                // This waits here while an earlier task is still looping. The finally block below
                // releases the permit on each exit path, or every later playback request blocks.
                mSemaphore.acquireUninterruptibly();
                if (song == null) {
                    // The early return still releases the permit, so a call made with no song
                    // still lets later tasks run.
                    return;
                }
                // reset() returns the player to the idle state, which setDataSource needs before
                // it can load another file.
                if (mPlayer != null) {
                    mPlayer.reset();
                }
                // A file name that does not contain the external storage root is treated as
                // relative to Constant.MUSIC_PATH; for example "a.mp3" becomes Constant.MUSIC_PATH
                // + "a.mp3". Absolute names and empty names are passed on unchanged.
                if (!TextUtils.isEmpty(song.musicFileName)
                        && !song.musicFileName.contains(Environment
                        .getExternalStorageDirectory().getAbsolutePath())) {
                    prepareFailed = !prepare(Constant.MUSIC_PATH + song.musicFileName);
                } else {
                    prepareFailed = !prepare(song.musicFileName);
                }
                // A file that cannot be prepared is not started: the song shows as paused, and the
                // next play prepares it again through player().
                if (prepareFailed) {
                    playerState = 2;
                    sendBroadcast(new Intent("com.xfdream.music.player.brocast").putExtra("flag", 3));
                    return;
                }
                // Seeking only on the first task resumes the restored position once; songs started
                // later begin at 0.
                if (isFirst && mPlayer != null) {
                    mPlayer.seekTo(currentDuration);
                }
                isFirst = false;
                if (mPlayer != null) {
                    mPlayer.start();
                }

                // Set after start() so that this task's loop runs, even if player() cleared isRun
                // while the task was waiting on the semaphore.
                isRun = true;
                isDeleteStop = false;
                prepareFailed = false;
                playerState = 3;

                // While the state is 3, this publishes position and duration once a second as flag
                // 0; in any other state (paused) it only waits. The loop ends when player(), stop()
                // or the completion listener clears isRun.
                while (isRun) {
                    if (playerState == 3) {
                        // This refreshed value is what getPlayerProgress and showPrepare read.
                        currentDuration = mPlayer.getCurrentPosition();
                        sendBroadcast(new Intent("com.xfdream.music.player.brocast")
                                .putExtra("flag", 0)
                                .putExtra("currentPosition", currentDuration)
                                .putExtra("duration", mPlayer.getDuration()));
                    }
                    Thread.sleep(1000);
                }

                // 暂停或停止,直接发消息，不用再执行此步骤
                if (mPlayer != null && playerState != 5
                        && playerState != 6) {
                    Intent intent = new Intent("com.xfdream.music.player.brocast");
                    intent.putExtra("flag", 0);
                    intent.putExtra("currentPosition", mPlayer.getCurrentPosition());
                    intent.putExtra("duration", mPlayer.getDuration());
                    sendBroadcast(intent);
                }

                // 准备播放(没有值时)
                if (prepareFailed) {
                    Intent intent = new Intent("com.xfdream.music.player.brocast");
                    intent.putExtra("flag", 0);
                    intent.putExtra("currentPosition", 0);
                    intent.putExtra("duration", getPlayerDuration());
                    sendBroadcast(intent);
                }
                // Reset so that the next song starts at 0 and progress reads 0 until it plays.
                currentDuration = 0;
                if (isDeleteStop) {
                    playerOver();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mSemaphore.release();
            }

        }
    }

    /**
     * Ends the session: with song null, the toggle in onStart is ignored and getTitle falls back
     * to the default title; flag 2 carries zero position and duration.
     */
    private void playerOver() {
        playerState = 5;
        song = null;
        currentDuration = 0;
        Intent it = new Intent("com.xfdream.music.player.brocast");
        it.putExtra("flag", 2);
        it.putExtra("currentPosition", 0);
        it.putExtra("duration", 0);
        it.putExtra("title", this.getTitle());
        sendBroadcast(it);
    }

    // 准备获取路径
    private boolean prepare(String path) {
        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
            }
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前歌曲的总时间
     *
     * @return
     */
    public int getPlayerDuration() {
        // Returns 0 whenever the player is not playing, including while paused or preparing.
        if (mPlayer != null && mPlayer.isPlaying())
            return mPlayer.getDuration();
        return 0;
    }

    // 按播放模式切换歌曲
    private void doPlayer(int action, boolean isPlayer) {

        switch (playerMode) {
            case 0: {
                // With a single entry, auto advance ends the session, while a manual next or
                // previous replays the same song.
                if (list.size() == 1) {
                    if (action == ACTION_AUTO) {
                        playerOver();
                    } else if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                } else {
                    int index = -1;
                    if (song != null) {
                        int len = list.size();
                        for (int i = 0; i < len; i++) {
                            if (list.get(i).objectId.equals(song.objectId)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    // If the current song is not in the list (for example after a list reload),
                    // nothing is chosen or played.
                    if (index != -1) {
                        if (action == ACTION_AUTO || action == ACTION_NEXT) {
                            if (index < list.size() - 1) {
                                song = list.get(index + 1);
                                if (isPlayer) {
                                    player();
                                } else {
                                    showPrepare();
                                }
                            } else if (action == ACTION_AUTO) {
                                playerOver();
                            } else {
                                song = list.get(0);
                                if (isPlayer) {
                                    player();
                                } else {
                                    showPrepare();
                                }
                            }
                        } else if (index > 0) {
                            song = list.get(index - 1);
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        } else if (action == ACTION_AUTO) {
                            playerOver();
                        } else {
                            song = list.get(list.size() - 1);
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        }
                    }
                }
            }
            break;
            case 1: {
                if (list.size() == 1) {
                    if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                } else if (list.size() == 2) {
                    // With two entries, either direction switches to the other entry.
                    if (song.objectId.equals(list.get(0).objectId)) {
                        song = list.get(1);
                    } else {
                        song = list.get(0);
                    }
                    if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                } else {
                    // Draws again until the pick differs from the current song; for example, with
                    // five songs and the current at index 2, a draw of 2 is retried and a draw of
                    // 4 selects index 4.
                    if (action == ACTION_AUTO || action == ACTION_NEXT) {
                        int random_index = -1;
                        while (random_index == -1) {
                            Random random = new Random();
                            random_index = random.nextInt(list.size());
                            if (song.objectId.equals(list.get(random_index).objectId)) {
                                random_index = -1;
                            } else {
                                break;
                            }
                        }
                        song = list.get(random_index);
                        randomIds.add(song.objectId);
                    } else if (randomIds.size() > 1) {

                        int index = -1;
                        index = randomIds.size();

                        randomIds.clear();
                        song = null;

                        if (list.size() > 0) {
                            index = new Random().nextInt(list.size());
                            song = list.get(index);
                            randomIds.add(song.objectId);
                        }
                    }
                    if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                }
            }
            break;
            // Mode 3 wraps around at both ends for every action, including auto advance, so
            // playback never ends on its own.
            case 3: {
                if (list.size() == 1) {
                    if (isPlayer) {
                        player();
                    } else {
                        showPrepare();
                    }
                } else {
                    int index = -1;
                    int len = list.size();
                    for (int i = 0; i < len; i++) {
                        if (list.get(i).objectId.equals(song.objectId)) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        if (action == ACTION_AUTO || action == ACTION_NEXT) {
                            if (index < list.size() - 1) {
                                song = list.get(index + 1);
                            } else {
                                song = list.get(0);
                            }
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        } else {
                            if (index > 0) {
                                song = list.get(index - 1);
                            } else {
                                song = list.get(list.size() - 1);
                            }
                            if (isPlayer) {
                                player();
                            } else {
                                showPrepare();
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * The position is in milliseconds; after stop() mPlayer is null and the call does nothing.
     */
    public void seekTo(int msec) {

        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }

    /**
     * 循环模式
     *
     * @param playerMode
     */
    public void setPlayerMode(int playerMode) {
        // Mode 2 turns MediaPlayer looping on, and any other mode turns it off; entering mode 1
        // resets the random history to the current song. The mode is not written to preferences
        // here.
        this.playerMode = playerMode;
        if (playerMode == 2) {
            mPlayer.setLooping(true);
        } else {
            mPlayer.setLooping(false);
            if (playerMode == 1) {
                randomIds.clear();
                if (song != null) {
                    randomIds.add(song.objectId);
                }
            }
        }
    }

    public String getSongId() {
        return (song == null) ? "" : song.objectId;
    }

    public int getPlayerFlag() {
        return playerFlag;
    }

    public int getPlayerState() {
        return playerState;
    }

    public String getTitle() {
        // Falls back to the fixed default title when there is no song or its firstTitle is empty.
        return (song == null) ? "佛经大全" : TextUtils.isEmpty(song.firstTitle) ? "佛经大全" : song.firstTitle;
    }

    public int getPlayerProgress() {
        return currentDuration;
    }

    public String getLatelyStr() {
        // Returns the stored text without its last character, so a stored length of n gives the
        // first n - 1 characters; null or empty text gives null.
        return TextUtils.isEmpty(latelyStr) ? null : latelyStr.substring(0, latelyStr.length() - 1);
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public void nextPlayer() {
        doPlayer(ACTION_NEXT, true);
    }

    public void previousPlayer() {
        doPlayer(ACTION_PREVIOUS, true);
    }

    /**
     * Pausing stores the position and sets state 2. Otherwise, the first call after onCreate
     * starts the restored song through player(id, ...) so that its saved position is used, and
     * later calls resume mPlayer. The state is set to 3 before playback is handed on, so that
     * player() and the play task (3, or 2 when preparing fails) set the final state.
     */
    public void pauseOrPlayer() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            currentDuration = mPlayer.getCurrentPosition();
            playerState = 2;
        } else {
            playerState = 3;
            if (isFirst) {
                if (song != null) {
                    player(song.objectId, playerFlag, parameter);
                } else {
                    currentDuration = 0;
                }
            } else {
                if (prepareFailed) {
                    player();
                } else if (mPlayer != null) {
                    mPlayer.start();
                } else {
                    player();
                }
            }
        }
    }

    // 播放音频
    private void player() {
        // Clearing isRun first makes any running task leave its loop and release the permit for
        // the task submitted below. State 1 or 4 holds until that task sets 3, or 2 when preparing
        // fails.
        isRun = false;
        if (playerFlag != 0) {
            playerState = 4;
        } else {
            playerState = 1;
        }

        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();
        // The notification and the prepare broadcast happen only when there is a song; the task is
        // still submitted and returns early when song is null.
        if (song != null) {
            /**
             * 此处实现Notification
             */
            sendNotify();

            showPrepare();
        }
        mExecutorService.execute(new MediaPlayerRunnable());
    }

    private void sendNotify() {

        // cancelAll removes every notification this app has posted before the new one is shown.
        mNotificationManager.cancelAll();
        Notification notification = null;

        Intent contentIntent = new Intent(this, PlayerMainActivity.class);

        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        int sdkversion = Build.VERSION.SDK_INT;
        // API 11 to 16 build the notification with getNotification() and later versions with
        // build(); below API 11 it stays null and nothing is posted.
        if (sdkversion >= Build.VERSION_CODES.HONEYCOMB && sdkversion <= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentTitle(getTitle());
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(getResources().getString(R.string.app_Name));
            builder.setContentIntent(pendingContentIntent);
            notification = builder.getNotification();
        } else if (sdkversion > Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(this)
                    .setContentTitle(getTitle())
                    .setContentText(getResources().getString(R.string.app_Name))
                    .setContentIntent(pendingContentIntent)
                    .setWhen(System.currentTimeMillis()).setShowWhen(true)
                    .setSmallIcon(R.drawable.ic_launcher).build();
        }

        if (notification != null) {
            notification.tickerText = getResources().getString(R.string.app_Name);
            notification.vibrate = new long[]{0, 100, 200, 300};
            notification.ledOnMS = 10000;
            notification.ledOffMS = 10000;

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_NOTIFICATION);
            notification.sound = Uri.parse((uri != null) ? uri.toString() : "");
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFICATIONID, notification);
        }
    }

    public void player(String id, int playerFlag, String parameter) {
        // A changed flag reloads the list before the id is looked up; an id that is not in the
        // list leaves the song unchanged.
        if (this.playerFlag != playerFlag) {
            this.playerFlag = playerFlag;
            this.parameter = parameter;
            resetPlayerList();
        }
        this.parameter = parameter;
        this.playerFlag = playerFlag;
        if (playerFlag != 0) {
            // With a non-zero flag, isFirst is cleared only when a different song is requested, so
            // asking again for the restored song keeps its saved position; with flag 0, any match
            // clears it.
            if (song != null && !song.objectId.equals(id)) {
                isFirst = false;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).objectId.equals(id)) {
                    song = list.get(i);
                    break;
                }
            }
            playerState = 3;
        } else {
            for (Iterator<DownloadMusicEntry> it = list.iterator(); it.hasNext(); ) {
                DownloadMusicEntry s = it.next();
                if (s.objectId.equals(id)) {
                    song = s;
                    isFirst = false;
                    break;
                }
            }
        }
        // In random mode a directly chosen song starts a new history.
        if (playerMode == 1) {
            randomIds.clear();
            randomIds.add(song.objectId);
        }
        player();
    }

    private void showPrepare() {
        // Reports the restored position only before the first play and 0 after that; duration is 0
        // unless the player is still playing.
        sendBroadcast(new Intent("com.xfdream.music.player.brocast")
                .putExtra("flag", 1)
                .putExtra("title", getTitle())
                .putExtra("currentPosition", isFirst ? currentDuration : 0)
                .putExtra("duration", getPlayerDuration()));
    }

    public String getParameter() {
        return parameter;
    }

    // 随机播放
    public void randomPlayer(int flag, String parameter) {
        // The list is reloaded when the flag or the parameter changes, with a null stored
        // parameter compared as "". Mode 1 is set directly, without the looping change that
        // setPlayerMode makes.
        if (flag != playerFlag || !parameter.equals((this.parameter == null) ? "" : this.parameter)) {
            playerFlag = flag;
            this.parameter = parameter;
            resetPlayerList();
        } else {
            playerFlag = flag;
            this.parameter = parameter;
        }
        playerMode = 1;
        randomIds.clear();
        if (list.size() > 0) {
            int index = -1;
            Random random = new Random();
            index = random.nextInt(list.size());
            song = list.get(index);
            randomIds.add(song.objectId);
            currentDuration = 0;
            player();
        } else {
            isRun = false;
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            song = null;
            currentDuration = 0;
            playerOver();
        }
    }

    /**
     * 更新列表
     */
    public void resetPlayerList() {
        // Replaces the list; the current song object is kept, so it may no longer be in the list,
        // and doPlayer then finds no index for it.
        list = dbManager.getAllMusic();
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public class MediaPlayerBinder extends Binder {
        /**
         * Same-process clients that bind receive the service instance itself and call its public
         * methods directly.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // Clearing isRun ends the finished task's loop, and state 2 is set before doPlayer
            // picks the next song; in mode 0 at the end of the list, playerOver sets state 5.
            isRun = false;
            playerState = 2;
            doPlayer(ACTION_AUTO, true);
            sendBroadcast(new Intent("com.xfdream.music.player.brocast").putExtra("flag", 3));
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Intent intent = new Intent("com.xfdream.music.player.brocast");
            intent.putExtra("flag", 4);
            intent.putExtra("percent", percent);
            sendBroadcast(intent);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (list != null && song != null) {
                // 自动下一歌
                doPlayer(ACTION_AUTO, true);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for it.
            return true;
        }
    };

    /**
     * Registered in onCreate for stopServiceAction and unregistered in onDestroy.
     */
    private class StopServiceReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (stopServiceAction.equals(action)) {
                stop();
            }
        }
    }

    public class TelListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only a ringing call acts: it stops the whole service, and playback is not resumed
            // when the call ends.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stop();
                    break;
            }
        }

    }

}
