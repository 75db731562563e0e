/*
 * Shows the cloud catalogue of downloadable music and lets the user fetch single tracks or queue a
 * checked batch. checkData queries the catalogue on a worker thread, parse turns the records into
 * DownloadMusicEntry items, and mHandler moves every result back to the UI, where entries are
 * sorted with undownloaded first and bound to the adapter. A single download runs here with a
 * progress dialog, stores the entry through dbManager and bumps the server-side download count. A
 * batch is copied into the shared FApplication.offlineDownloadMusicEntries queue and handed to the
 * download-list screen.
 */
package com.mirilio.fj.downloadmusic.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.offline.DownloadListActivityTest;
import com.mirilio.fj.downloadmusic.offline.MyDownloadOfflineItem;
import com.mirilio.fj.downloadmusic.offline.StorageUtils;
import com.mirilio.fj.search.SearchMusicActivity;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.MyProgressDialog;
import com.mirilio.fj.wxapi.WXShareActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadMusicActivity extends WXShareActivity implements View.OnClickListener {
	private LinearLayout btnLayout;
	private Button confirm;
	private Button cancel;
	private Button downloadAllMusic;
	private LinearLayout searchMusicLayout;
	private TextView titleText;
	private ListView listview;
	private ImageButton back;
	private DownloadMusicAdapter musicAdapter;
	/**
	 * Catalogue entries from the server, reordered in place by exchangeSort; adapter positions
	 * index into this list.
	 */
	private ArrayList<DownloadMusicEntry> onLineMusicList;
	/**
	 * Entries already stored locally, re-read from dbManager whenever the title count or adapter
	 * needs refreshing.
	 */
	private ArrayList<DownloadMusicEntry> offLineMusicList;
	/**
	 * Id of the running music-file task, kept so the progress dialog's cancel button can pause it.
	 */
	private int downloadId;
	private MyProgressDialog mDialog;
	private RelativeLayout load_fail_layout;
	private ViewFlipper viewFlipper;
	/**
	 * Handler "what" codes for download results, kept apart from code 1, which carries load states
	 * in arg1.
	 */
	private final int downloadSuccess = 8;
	private final int downloadFail = 9;
	
	/**
	 * Creates the cache directory and the offline storage folders; a failure in StorageUtils.mkdir
	 * is only printed, so later writes may still fail.
	 */
	private void makeFolders() {
		File destDir = new File(Constant.CACHE_PATH);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		try {
			StorageUtils.mkdir();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Folders are created only when external storage reports MEDIA_MOUNTED; otherwise the user
	 * sees a dialog whose only button closes the activity.
	 */
	private boolean checkSdCard(){
		 boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
		 if(sdCardExist){
			 makeFolders();
			 return true;
		 }else{
			 promptNoSd();
			 return false;
		 }
	}
	
	private void promptNoSd(){
		// The dialog cannot be dismissed by touching outside, so the confirm button, which
		// finishes the activity, is the way out.
		mMaterialDialog.setTitle("提示")
        .setMessage("非常抱歉！\n您不能正常使用该功能，可能是以下原因所导致。\n\u2488未检测到你手机里的存储卡设备。\n\u2489软件经过其他人所修改导致安装文件时出错。")
        .setCanceledOnTouchOutside(false)
        .setNegativeButton(getResources().getString(R.string.confirm), 
        		new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	mMaterialDialog.dismiss();
			    	finish();
			    }})
        .show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		// Views must be bound before checkData, because its handler messages write to viewFlipper,
		// titleText and listview.
		initView();
		checkSdCard();
		checkData();
	}
	/**
	 * The entry of the single download in progress; the completion callback writes it to the
	 * database and update() uses its objectId.
	 */
	private DownloadMusicEntry currentDownload;
	/**
	 * Adds 1 to the record's downloadCount on the server with an atomic increment, so concurrent
	 * clients do not overwrite each other; the result in done is ignored.
	 */
	private void update(){
		if(currentDownload != null){
			CMusic cSong = new CMusic();
			cSong.increment("downloadCount",1);//自增
			cSong.update(currentDownload.objectId,new UpdateListener() {
				
				@Override
				public void done(BmobException e) {
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on resume makes the title count, e.g. "(3/20)" for 3 local of 20 online,
		// reflect downloads finished on the download-list screen.
		offLineMusicList = dbManager.getAllMusic();
		if(onLineMusicList != null && onLineMusicList.size() > 0){
			titleText.setText(getResources().getString(R.string.DownloadMusicActivity)+"(" + offLineMusicList.size() + "/" + onLineMusicList.size() + ")");
		}
		// The adapter is null until the first catalogue load reaches case 4, so early resumes only
		// update the local list.
		if(musicAdapter != null){
			musicAdapter.refresh(onLineMusicList, offLineMusicList);
		}
	}
	private void initView() {
		btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
		btnLayout.setVisibility(View.GONE);
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		searchMusicLayout = (LinearLayout) findViewById(R.id.searchMusicLayout);
		searchMusicLayout.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		load_fail_layout = (RelativeLayout) findViewById(R.id.load_fail_layout);
		// Touching the failure view switches to child 0 and runs the query again; returning false
		// leaves the event to other handlers.
		load_fail_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				viewFlipper.setDisplayedChild(0);
				checkData();
				return false;
			}
		});
		titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText(getResources().getString(R.string.DownloadMusicActivity));
		downloadAllMusic = (Button) findViewById(R.id.downloadAllMusic);
		downloadAllMusic.setOnClickListener(this);
		// Gives the title-bar button a pressed colour on ACTION_DOWN and clears it on ACTION_UP;
		// returning false lets the click listener still fire.
		downloadAllMusic.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		back = (ImageButton) findViewById(R.id.back);
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backClick();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Leaves checkbox mode without queuing anything.
		case R.id.cancel:
			btnLayout.setVisibility(View.GONE);
			musicAdapter.isOpenCheckBox(false);
			break;
		case R.id.confirm:
			if(musicAdapter != null){
				// A new batch is built only when the shared queue is empty; if it still holds
				// items, the selection bar is simply closed.
				if(FApplication.offlineDownloadMusicEntries.size() == 0){
					Map<String, Boolean> checkList = musicAdapter.getIsCheckMap();
					if(checkList != null && checkList.size() > 0){
						Set<String> keySet = checkList.keySet();
						List<DownloadMusicEntry> unDownloadEntries = musicAdapter.getUnDownloadMusicEntries();
						if(keySet != null && keySet.size() > 0 && unDownloadEntries != null && unDownloadEntries.size() > 0){
							Iterator<String> key = keySet.iterator();
							// Each checked objectId is matched against the entries not yet
							// downloaded, and its fields are copied into a queue item; e.g.
							// checked {A, C} against undownloaded [A, B, C] adds two items. An id
							// with no match adds nothing.
							while(key.hasNext()){
								String checkedId = key.next();
								for (int j = 0; j < unDownloadEntries.size(); j++) {
									if(checkedId.equals(unDownloadEntries.get(j).objectId)){
										MyDownloadOfflineItem offlineItem = new MyDownloadOfflineItem();
										DownloadMusicEntry downloadMusicEntry = unDownloadEntries.get(j);
										offlineItem.downloadCount = downloadMusicEntry.downloadCount;
										offlineItem.firstTitle = downloadMusicEntry.firstTitle;
										offlineItem.lrcFileName = downloadMusicEntry.lrcFileName;
										offlineItem.lrcUrl = downloadMusicEntry.lrcUrl;
										offlineItem.musicFileName = downloadMusicEntry.musicFileName;
										offlineItem.musicTime = downloadMusicEntry.musicTime;
										offlineItem.objectId = downloadMusicEntry.objectId;
										offlineItem.zipUrl = downloadMusicEntry.zipUrl;
										FApplication.offlineDownloadMusicEntries.add(offlineItem);
										break;
									}
								}
							}
						}
						// If every queued task is already finished, the queue is emptied, so the
						// count below only reflects newly queued work.
						if(FApplication.checkAllFinish()){
							FApplication.offlineDownloadMusicEntries.clear();
						}
						if(FApplication.offlineDownloadMusicEntries.size() > 0){
							gotoDownloadList();
							showToast(FApplication.offlineDownloadMusicEntries.size() + "首梵音已经加入下载列表!");
						}else{
							showToast("请先选择要下载的梵音!");
							// Breaking here skips hiding the bar, so checkbox mode stays open for
							// the user to pick tracks.
							break;
						}
					}else{
						showToast("请先选择要下载的梵音!");
						break;
					}
				}
			}else{
				showToast("正在努力加载中，请稍后...");
			}
			btnLayout.setVisibility(View.GONE);
			musicAdapter.isOpenCheckBox(false);
			break;
		case R.id.downloadAllMusic:
			if(musicAdapter != null){
				// A queue whose tasks are all finished is cleared first; a queue with pending work
				// sends the user to the download list instead of starting a new selection.
				if(FApplication.checkAllFinish()){
					FApplication.offlineDownloadMusicEntries.clear();
				}
				if(FApplication.offlineDownloadMusicEntries.size() > 0){
					gotoDownloadList();
				}else{
					btnLayout.setVisibility(View.VISIBLE);
					musicAdapter.isOpenCheckBox(true);
				}
			}else{
				showToast("正在努力加载中，请稍后...");
			}
			break;
		case R.id.searchMusicLayout:
			Intent intent = new Intent();
			intent.setClass(this, SearchMusicActivity.class);
			// The extra is null if the catalogue has not finished loading.
			intent.putParcelableArrayListExtra("onLineMusicList", onLineMusicList);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is routed through backClick and reported as handled, so the default finish does
			// not also run.
			backClick();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * All load states go through mHandler, so view changes run on the thread that created the
	 * handler even when called from the query callback.
	 */
	private void sendCheckDataMessage(int arg){
		Message message = mHandler.obtainMessage(1);
		message.arg1 = arg;
		mHandler.sendMessage(message);
	}
	/**
	 * Null list means failure (2), empty means no data (3), otherwise the list is rebuilt and
	 * shown (4). Entries whose zip file has no URL are dropped; e.g. 5 records with one missing
	 * its zip give 4 entries.
	 */
	private void parse(List<CMusic> musicList){
		if(musicList != null){
			if(musicList.size() == 0){
				sendCheckDataMessage(3);
			}else{
				// The existing list object is cleared rather than replaced, so anything holding a
				// reference to it sees the new contents.
				if(onLineMusicList == null){
					onLineMusicList = new ArrayList<DownloadMusicEntry>();
				}else{
					onLineMusicList.clear();
				}
				for(CMusic cmusic : musicList){
					DownloadMusicEntry downloadEntry = new DownloadMusicEntry();
					downloadEntry.firstTitle = cmusic.getFirstTitle();
					BmobFile musicBmobFile = cmusic.getZip();
					if(musicBmobFile != null){
						downloadEntry.musicFileName = musicBmobFile.getFilename();
						downloadEntry.zipUrl = musicBmobFile.getFileUrl();
					}
					BmobFile lrcBmobFile = cmusic.getLrc();
					if(lrcBmobFile != null){
						downloadEntry.lrcFileName = lrcBmobFile.getFilename();
						downloadEntry.lrcUrl = lrcBmobFile.getFileUrl();
					}
					downloadEntry.objectId = cmusic.getObjectId();
					downloadEntry.downloadCount = cmusic.getDownloadCount();
					downloadEntry.musicTime = cmusic.getMusicTime();
					if(!TextUtils.isEmpty(downloadEntry.zipUrl)){
						onLineMusicList.add(downloadEntry);
					}
				}
				sendCheckDataMessage(4);
			}
		}else{
			sendCheckDataMessage(2);
		}
	}
	/**
	 * Without a network connection it shows the failure view at once; otherwise it fetches up to
	 * 1000 catalogue records off the UI thread and passes them to parse.
	 */
	private void checkData(){
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
			sendCheckDataMessage(2);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					BmobQuery<CMusic> bmobQuery = new BmobQuery<>();
					bmobQuery.setLimit(1000);
					bmobQuery.findObjects(new FindListener<CMusic>() {
						@Override
						public void done(List<CMusic> list, BmobException e) {
							if(e==null){
								parse(list);
							}else{
								sendCheckDataMessage(2);
							}
						}
					});
				}
			}).start();
		}
	}
	
	// arg1 of what 1: 2 = load failed, 3 = no data, 4 = show the list
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				switch (msg.arg1) {
				case 2:
					viewFlipper.setDisplayedChild(1);
					break;
				case 3:
					viewFlipper.setDisplayedChild(2);
					break;
				case 4:
					// The local list is read before sorting, since exchangeSort needs it to decide
					// which entries are already downloaded.
					offLineMusicList = dbManager.getAllMusic();
					if(onLineMusicList != null && onLineMusicList.size() > 0){
						titleText.setText(getResources().getString(R.string.DownloadMusicActivity)+"(" + offLineMusicList.size() + "/" + onLineMusicList.size() + ")");
					}
					exchangeSort(onLineMusicList,offLineMusicList);
					// A new adapter is built on each successful load, after sorting, so its
					// positions match onLineMusicList.
					musicAdapter = new DownloadMusicAdapter(DownloadMusicActivity.this, onLineMusicList, offLineMusicList);
					listview.setAdapter(musicAdapter);
					musicAdapter.setOnItemClickListener(onItemClickListener);
					musicAdapter.notifyDataSetChanged();
					viewFlipper.setDisplayedChild(3);
					break;
				default:
					break;
				}
			}else if(msg.what == downloadSuccess){
				if (mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				showToast(getResources().getString(R.string.download_success));
				offLineMusicList = dbManager.getAllMusic();
				if(onLineMusicList != null && onLineMusicList.size() > 0){
					titleText.setText(getResources().getString(R.string.DownloadMusicActivity)+"(" + offLineMusicList.size() + "/" + onLineMusicList.size() + ")");
				}
				musicAdapter.refresh(onLineMusicList, offLineMusicList);
				update();
			}else if(msg.what == downloadFail){
				if (mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				// obj carries the error text built in the download error callback; without it a
				// generic failure toast is shown.
				if(msg.obj != null){
					Toast.makeText(DownloadMusicActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(DownloadMusicActivity.this, "下载失败!", Toast.LENGTH_LONG).show();
				}
			}
		};
	};
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_donation:
				String checkValue = menuWindow.getRadioGroupSelectValue();
				menuWindow.dismiss();
				gotoDonation(checkValue, "pay_downloadmusic");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still on screen so it does not outlive the activity's window.
		if (mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	private DownloadMusicAdapter.OnItemClickListener onItemClickListener = new DownloadMusicAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position, String clickType) {
			// Rapid repeated taps are ignored, so one tap starts at most one download or share.
			if(!Utils.isFastDoubleClick()){
				if(DownloadMusicAdapter.clickType_download.equals(clickType)){
					if(!Utils.isNetConnected(DownloadMusicActivity.this)){
						Toast.makeText(DownloadMusicActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					}else{
						// Finished batches are cleared first; an unfinished batch takes priority,
						// and the user is sent to its list instead of starting a single download.
						if(FApplication.checkAllFinish()){
							FApplication.offlineDownloadMusicEntries.clear();
						}
						if(FApplication.offlineDownloadMusicEntries.size() > 0){
							gotoDownloadList();
						}else{
							download(position);
						}
					}
				}else if(DownloadMusicAdapter.clickType_share.equals(clickType)){
					showWxShare(position);
				}
			}
		}
		
		@Override
		public int getCheckCount(int checkCount) {
			if(checkCount > 0){
				confirm.setText(getResources().getString(R.string.confirm)+"("+ checkCount +")");
			}else{
				confirm.setText(getResources().getString(R.string.confirm));
			}
			return checkCount;
		}
	};
	
	private void showWxShare(int position){
		// The position comes from the adapter, which was built over this same sorted list, so it
		// indexes the right entry.
		DownloadMusicEntry downloadMusicEntry = onLineMusicList.get(position);
		openShare(downloadMusicEntry.firstTitle, getResources().getString(R.string.shareWx_shareContent), downloadMusicEntry.zipUrl, true);
	}
	
	private void gotoDownloadList(){
		Intent intent = new Intent();
		intent.setClass(this, DownloadListActivityTest.class);
		startActivity(intent);
	}
	
	/**
	 * Starts the music file download with a progress dialog and, when a lyrics URL exists, a
	 * parallel lyrics download whose callbacks do nothing. Only the music task is tracked by
	 * downloadId and reports completion.
	 */
	private void download(int position){
		currentDownload = onLineMusicList.get(position);
		String musicUrl = currentDownload.zipUrl;
		String lrcUrl = currentDownload.lrcUrl;
		String musicFileName = currentDownload.musicFileName;
		String lrcFileName = currentDownload.lrcFileName;
		try{
			// The dialog is created before the task starts, so the first progress callback already
			// finds mDialog showing.
			showDownloadProgress();
			// Force re-download fetches the file again even if one is already at the path;
			// progress is reported at most 300 times with speed updated every 400 ms.
			downloadId = FileDownloader.getImpl().create(musicUrl)
				    .setPath(Constant.MUSIC_PATH + musicFileName)
				    .setForceReDownload(true)
				    .setCallbackProgressTimes(300)
				    .setMinIntervalUpdateSpeed(400)
				    .setListener(new FileDownloadListener() {
				        @Override
				        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

				        }

				        @Override
				        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				        	if (mDialog != null && mDialog.isShowing()){
				        		// The maximum is reset on each callback, because totalBytes may
				        		// only become known once the transfer is under way.
				        		mDialog.setMax(totalBytes);
				        		mDialog.updateProgressBar(soFarBytes);
				        	}
				        }

				        @Override
				        protected void completed(BaseDownloadTask task) {
				        	if (mDialog != null && mDialog.isShowing()){
				        		mDialog.dismiss();
				        	}
				        	try {
								// The stored URLs are replaced by their Utils.Encode form before
								// insertion; if encoding throws, the plain URLs are stored.
								currentDownload.zipUrl = Utils.Encode(currentDownload.zipUrl);
								currentDownload.lrcUrl = Utils.Encode(currentDownload.lrcUrl);
							} catch (Exception e) {
								e.printStackTrace();
							}
				        	dbManager.insertMusic(currentDownload);
				        	// The database insert happens before the message is posted, so the
				        	// handler's re-read of the local list already includes this entry.
				        	Message message = mHandler.obtainMessage(downloadSuccess);
				        	message.obj = currentDownload;
				        	mHandler.sendMessage(message);
				        }

				        @Override
				        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

				        }

				        @Override
				        protected void error(BaseDownloadTask task, Throwable e) {
				        	if (mDialog != null && mDialog.isShowing()){
				        		mDialog.dismiss();
				        	}
				        	Message message = mHandler.obtainMessage(downloadFail);
				        	// The message text joins the localized failure string and the
				        	// exception message with a colon.
				        	message.obj = getResources().getString(R.string.download_fail) + ":" + e.getMessage();
				        	mHandler.sendMessage(message);
				        }

				        @Override
				        protected void warn(BaseDownloadTask task) {

				        }
				    }).start();
			// An empty or null lyrics URL skips the lyrics task; a lyrics failure is not reported
			// and does not affect the success message.
			if(!TextUtils.isEmpty(lrcUrl)){
				FileDownloader.getImpl().create(lrcUrl)
			    .setPath(Constant.MUSIC_PATH + lrcFileName)
			    .setCallbackProgressTimes(300)
			    .setMinIntervalUpdateSpeed(400)
			    .setListener(new FileDownloadListener() {
			        @Override
			        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

			        }

			        @Override
			        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

			        }

			        @Override
			        protected void completed(BaseDownloadTask task) {

			        }

			        @Override
			        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

			        }

			        @Override
			        protected void error(BaseDownloadTask task, Throwable e) {

			        }

			        @Override
			        protected void warn(BaseDownloadTask task) {

			        }
			    }).start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reorders onLineMusicList so entries not found in localList by objectId come first and
	 * downloaded ones last, each group keeping its order; e.g. source [A, B, C] with local [B]
	 * becomes [A, C, B]. Nothing changes if either list is null or empty.
	 */
	private void exchangeSort(List<DownloadMusicEntry> sourceList,List<DownloadMusicEntry> localList){
		if(sourceList != null && sourceList.size() > 0 && localList != null && localList.size() > 0){
			List<DownloadMusicEntry> tempUnDownloadList = new ArrayList<>();
			List<DownloadMusicEntry> tempDownloadList = new ArrayList<>();
			for(int i=0;i<sourceList.size();i++){
				boolean isDownload = false;
				for(int j=0;j<localList.size();j++){
					if(sourceList.get(i).objectId.equals(localList.get(j).objectId)){
						isDownload = true;
						break;
					}
				}
				if(isDownload){
					tempDownloadList.add(sourceList.get(i));
				}else{
					tempUnDownloadList.add(sourceList.get(i));
				}
			}
			// Both groups are collected before the clear, so clearing is correct even when
			// sourceList is onLineMusicList itself, as in the only call shown.
			onLineMusicList.clear();
			onLineMusicList.addAll(tempUnDownloadList);
			onLineMusicList.addAll(tempDownloadList);
		}
	}

	/**
	 * Builds a new progress dialog per download and stores it in mDialog, which the download
	 * callbacks and onDestroy dismiss.
	 */
	private void showDownloadProgress(){
		MyProgressDialog.Builder customBuilder = new MyProgressDialog.Builder(DownloadMusicActivity.this);
		customBuilder.setTitle("下载进度提示")
		.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			// Cancel pauses the music task by its id.
			FileDownloader.getImpl().pause(downloadId);
		        dialog.dismiss();
		}});
		mDialog = customBuilder.create();
		mDialog.show();
	}
}
