/*
 * Shows the shared offline download queue kept in FApplication.offlineDownloadMusicEntries,
 * downloads it through FileDownloader, and lets the user cancel single items or the whole queue.
 * onCreate sets up the list and button and creates the process-wide listener once. If the queue
 * has items, it posts startDownloadAll after 500 ms. A Timer then posts updateProgress every
 * second, so the list redraws from whatever the listener wrote into the entries. The listener
 * matches callbacks to entries by the taskId that startAll stored, records progress or the -1
 * canceled marker, saves completed items to the local database and bumps their remote download
 * count.
 */
package com.mirilio.fj.downloadmusic.offline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.push.Notifier;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListActivityTest extends BaseActivity {

    private TextView titleText;
    private Button cancelAll;
    private ListView downloadList;
    private ListAdapter downloadListAdapter;
    /**
     * Message codes handled by mHandler: 1 starts the queue and sets the title, 2 pauses
     * everything and empties the queue, 3 only redraws the list.
     */
    private final int startDownloadAll = 1;
    private final int stopDownloadAll = 2;
    private final int updateProgress = 3;
    /**
     * Fires updateProgress once a second from a background thread and is cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_offline_list);
        init();

        // When external storage is unavailable the method returns here, before the list, the
        // cancel button, the listener and the timer are set up.
        if (!Utils.isSDCardExists()) {
            Toast.makeText(this, "SD卡不能读写", Toast.LENGTH_LONG).show();
            return;
        }

        titleText = (TextView) findViewById(R.id.titleText);
        downloadList = (ListView) findViewById(R.id.download_list);
        downloadListAdapter = new ListAdapter(this);
        downloadList.setAdapter(downloadListAdapter);


        cancelAll = (Button) findViewById(R.id.cancelAll);
        cancelAll.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pause-and-clear work is not done here but in mHandler's stopDownloadAll
                // case.
                Message msg = mHandler.obtainMessage(stopDownloadAll);
                mHandler.sendMessage(msg);
            }
        });

        cancelAll.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tints the button while it is pressed and restores the transparent background on
                // release. Returning false leaves the event unconsumed, so the click listener
                // still fires.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                return false;
            }
        });

        // The listener has to exist before startAll runs, because the queue set is built with
        // FApplication.downloadListener.
        initDownloadListen();

        // With an empty queue no start message is sent, so no download begins and this activity
        // never sets the title.
        if(FApplication.offlineDownloadMusicEntries.size()>0) {
            Message msg = mHandler.obtainMessage(startDownloadAll);
            mHandler.sendMessageDelayed(msg, 500);
        }

        // Starts after 200 ms and repeats every 1000 ms. TimerTask runs off the main thread, so it
        // only sends a message and the redraw happens in mHandler.
        timer = new Timer();
        timer.schedule(new TimerTask(){

            @Override
            public void run() {
                mHandler.sendEmptyMessage(updateProgress);
            }

        }, 200, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null when onCreate returned early on the storage check.
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Reads straight from the shared static list, so changes made by the listener or by
     * stopDownloadAll appear on the next notifyDataSetChanged.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return FApplication.offlineDownloadMusicEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return FApplication.offlineDownloadMusicEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; entries have no stable id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            MyDownloadOfflineItem musicEntry = FApplication.offlineDownloadMusicEntries.get(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.download_offline_list_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.titleText.setText(musicEntry.firstTitle);

            holder.deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            // Picks one of three row states. soFarBytes of -1 means canceled, paused or failed; a
            // positive totalBytes means progress has been reported; otherwise the item can still
            // be canceled. Example: totalBytes 1000 and soFarBytes 400 give a bar at 400 of 1000
            // labelled download_middle, and once completed sets soFarBytes to 1000 the label
            // becomes download_end.
            if(musicEntry.getSoFarBytes() == -1){
                holder.deleteButton.setText(getResources().getString(R.string.download_canceled));
                holder.deleteButton.setEnabled(false);
            }else{
                if (musicEntry.totalBytes > 0) {
                    holder.progressBar.setMax(musicEntry.totalBytes);
                    holder.progressBar.setProgress(musicEntry.soFarBytes);
                    if (musicEntry.soFarBytes < musicEntry.totalBytes) {
                        holder.deleteButton.setText(getResources().getString(R.string.download_middle));
                        holder.deleteButton.setEnabled(false);
                    } else {
                        holder.deleteButton.setText(getResources().getString(R.string.download_end));
                        holder.deleteButton.setEnabled(false);
                    }
                }else{
                    // A reused row may still carry a finished entry's disabled button and progress.
                    holder.progressBar.setProgress(0);
                    holder.deleteButton.setText(getResources().getString(R.string.download_cancel));
                    holder.deleteButton.setEnabled(true);
                }
            }


            // A new listener is attached on every bind, so position always refers to the entry
            // this recycled view now shows.
            holder.deleteButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    if(FApplication.offlineDownloadMusicEntries.size()>0) {
                        // Pauses the task by the id that startAll stored, then marks the entry
                        // canceled at once; the paused callback writes the same values again.
                        FileDownloader.getImpl().pause(FApplication.offlineDownloadMusicEntries.get(position).taskId);
                        FApplication.offlineDownloadMusicEntries.get(position).isFinished = true;
                        FApplication.offlineDownloadMusicEntries.get(position).setSoFarBytes(-1);
                        holder.deleteButton.setText(getResources().getString(R.string.download_canceled));
                        holder.deleteButton.setEnabled(false);
                    }
                }
            });

            return convertView;
        }

        public class ViewHolder {
            public TextView titleText;
            public Button deleteButton;
            public ProgressBar progressBar;
        }
    }

    /**
     * Builds one task per queued entry, saving into Constant.MUSIC_PATH under the entry's music
     * file name and tagged with its zip URL. Each task's id is written back to the entry's taskId
     * so the listener can find the entry later. Tasks are retried once and report progress at most
     * every 800 ms. serial runs them one after another instead of together, and the only caller
     * passes true.
     */
    private void startAll(boolean serial) {
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(FApplication.downloadListener);
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < FApplication.offlineDownloadMusicEntries.size(); i++) {
            tasks.add(FileDownloader.getImpl().create(FApplication.offlineDownloadMusicEntries.get(i).getZipUrl()).setPath(Constant.MUSIC_PATH + FApplication.offlineDownloadMusicEntries.get(i).getMusicFileName()).setTag(FApplication.offlineDownloadMusicEntries.get(i).getZipUrl()));
            FApplication.offlineDownloadMusicEntries.get(i).taskId = tasks.get(i).getId();
        }
        queueSet.setAutoRetryTimes(1);
        queueSet.setCallbackProgressMinInterval(800);
        if (serial) {
            queueSet.downloadSequentially(tasks);
        } else {
            queueSet.downloadTogether(tasks);
        }
        queueSet.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the Timer and
     * the buttons are all handled on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startDownloadAll:
                {
                    // isDownloading lives in FApplication and outlasts this activity, so reopening
                    // the screen during a running batch does not queue the same tasks a second
                    // time. sendFinishNotify and stopDownloadAll reset it.
                    if(!FApplication.isDownloading){
                        FApplication.isDownloading = true;
                        startAll(true);
                    }
                    if(downloadListAdapter != null){
                        titleText.setText(getResources().getString
                                (R.string.downloadall_music_count, downloadListAdapter.getCount()));
                    }else{
                        titleText.setText(getResources().getString
                                (R.string.downloadall_music_count, 0));
                    }
                }
                break;
                case stopDownloadAll:
                {
                    // Pauses every FileDownloader task, then empties the shared queue so the list
                    // and the title both show zero items.
                    FileDownloader.getImpl().pauseAll();
                    FApplication.isDownloading = false;

                    FApplication.offlineDownloadMusicEntries.clear();
                    downloadListAdapter.notifyDataSetChanged();

                    if(downloadListAdapter != null){
                        titleText.setText(getResources().getString
                                (R.string.downloadall_music_count, downloadListAdapter.getCount()));
                    }else{
                        titleText.setText(getResources().getString
                                (R.string.downloadall_music_count, 0));
                    }
                }
                break;
                case updateProgress:
                {
                    // Only redraws; the listener has already written the progress values into the
                    // entries.
                    downloadListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }

    };

    /**
     * Builds the download listener once per process and keeps it in FApplication, so later visits
     * reuse it. Its callbacks call insertDownloadItem and sendFinishNotify on the activity
     * instance that first created it.
     */
    private void initDownloadListen(){
        if(FApplication.downloadListener == null){
            FApplication.downloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Tasks registered with another listener are ignored here and in every
                    // callback below except warn.
                    if(task.getListener() != FApplication.downloadListener) return;
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if(task.getListener() != FApplication.downloadListener) return;
                    // Finds the entry by task id and stores both byte counts; the list shows them
                    // on the next timer tick.
                    for(int i=0;i<FApplication.offlineDownloadMusicEntries.size();i++){
                        if(task.getId() == FApplication.offlineDownloadMusicEntries.get(i).taskId){
                            FApplication.offlineDownloadMusicEntries.get(i).totalBytes = totalBytes;
                            FApplication.offlineDownloadMusicEntries.get(i).soFarBytes = soFarBytes;
                            break;
                        }
                    }
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    if(task.getListener() != FApplication.downloadListener) return;
                    for(int i=0;i<FApplication.offlineDownloadMusicEntries.size();i++){
                        if(task.getId() == FApplication.offlineDownloadMusicEntries.get(i).taskId){
                            // Sets soFarBytes to totalBytes so the row shows a full bar and
                            // download_end, then saves the item and bumps its remote count.
                            FApplication.offlineDownloadMusicEntries.get(i).soFarBytes = FApplication.offlineDownloadMusicEntries.get(i).totalBytes;
                            FApplication.offlineDownloadMusicEntries.get(i).isFinished = true;
                            insertDownloadItem(FApplication.offlineDownloadMusicEntries.get(i).zipUrl);
                            break;
                        }
                    }
                    // FApplication.checkAllFinish decides whether the batch is over. A
                    // JSONException while building the notice is only printed.
                    if(FApplication.checkAllFinish()){
                        try {
                            sendFinishNotify();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if(task.getListener() != FApplication.downloadListener) return;
                    for(int i=0;i<FApplication.offlineDownloadMusicEntries.size();i++){
                        if(task.getId() == FApplication.offlineDownloadMusicEntries.get(i).taskId){
                            // A paused task, whether paused from the row button or by pauseAll,
                            // counts as finished with soFarBytes -1, so its row shows
                            // download_canceled.
                            FApplication.offlineDownloadMusicEntries.get(i).isFinished = true;
                            FApplication.offlineDownloadMusicEntries.get(i).soFarBytes = -1;
                            break;
                        }
                    }
                    if(FApplication.checkAllFinish()){
                        try {
                            sendFinishNotify();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    if(task.getListener() != FApplication.downloadListener) return;
                    for(int i=0;i<FApplication.offlineDownloadMusicEntries.size();i++){
                        if(task.getId() == FApplication.offlineDownloadMusicEntries.get(i).taskId){
                            // Errors are recorded the same way as a cancel: finished, with the -1
                            // marker.
                            FApplication.offlineDownloadMusicEntries.get(i).isFinished = true;
                            FApplication.offlineDownloadMusicEntries.get(i).soFarBytes = -1;
                            break;
                        }
                    }
                    if(FApplication.checkAllFinish()){
                        try {
                            sendFinishNotify();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };
        }
    }

    /**
     * Sends a payload of the form {"aps": {...}} to Notifier as a string. The url is empty and
     * isReward is "0". Called once every queued item has finished, so the next batch may start.
     */
    public void sendFinishNotify() throws JSONException {
        // Clears the flag so a later startDownloadAll message may start a new queue.
        FApplication.isDownloading = false;
        JSONObject json = new JSONObject();
        JSONObject content = new JSONObject();
        content.put("type", "text");
        content.put("title", "下载提示");
        content.put("url", "");
        content.put("message", "梵音下载完毕，可以进入我的梵音，点击播放界面左下角播放列表按钮进行查看");
        content.put("isReward", "0");
        // code carries the installed app's version code.
        content.put("code", Utils.getAppVersionCode(this));
        json.put("aps", content);

        Notifier notifier = new Notifier(this);
        notifier.notify(json.toString());
    }

    public void insertDownloadItem(String zipUrl){
        // Returns quietly for an empty URL or an empty queue. Any exception during the copy or the
        // insert is only printed.
        if(TextUtils.isEmpty(zipUrl)) return;
        try {
            DownloadMusicEntry addMusic = new DownloadMusicEntry();
            MyDownloadOfflineItem musicEntry = null;
            List<MyDownloadOfflineItem> musicEntries = FApplication.offlineDownloadMusicEntries;
            if (musicEntries == null || musicEntries.size() <= 0) return;
            // Takes the first entry whose zipUrl equals the argument.
            for (int i = 0; i < musicEntries.size(); i++) {
                if (musicEntries.get(i).zipUrl.equals(zipUrl)) {
                    musicEntry = musicEntries.get(i);
                    break;
                }
            }
            if(musicEntry!=null){
                addMusic.downloadCount = musicEntry.getDownloadCount();
                addMusic.firstTitle = musicEntry.getFirstTitle();
                addMusic.lrcFileName = musicEntry.getLrcFileName();
                addMusic.musicFileName = musicEntry.getMusicFileName();
                addMusic.musicTime = musicEntry.getMusicTime();
                addMusic.objectId = musicEntry.getObjectId();
                // Both URLs pass through Utils.Encode before they are stored, while the other
                // fields are copied unchanged. The row then goes to the app's dbManager, and the
                // remote count is incremented.
                addMusic.zipUrl = Utils.Encode(musicEntry.getZipUrl());
                addMusic.lrcUrl = Utils.Encode(musicEntry.getLrcUrl());
                ((FApplication) getApplicationContext()).dbManager.insertMusic(addMusic);

                updateIncrement(musicEntry.getObjectId());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks Bmob to add 1 to the downloadCount column of the CMusic object with this objectId. The
     * done callback is empty, so the outcome is not acted on.
     */
    private void updateIncrement(String objectId){
        if(TextUtils.isEmpty(objectId)) return;
        CMusic cSong = new CMusic();
        cSong.increment("downloadCount", 1);
        cSong.update(objectId, new UpdateListener() {

            @Override
            public void done(BmobException e) {
           }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Back calls backClick and is reported as handled; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
