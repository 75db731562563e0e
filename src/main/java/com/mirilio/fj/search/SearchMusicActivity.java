/*
 * Lets the user search a music list passed in by the calling screen, then download or share a
 * result. Each search rebuilds searchMusicList from onLineMusicList and hands it, with the locally
 * stored tracks from dbManager, to DownloadMusicAdapter, whose item clicks drive download or share
 * by position in searchMusicList. A download stores the chosen entry in currentDownload and shows
 * a progress dialog. FileDownloader callbacks post a message to mHandler, which updates the UI,
 * the stored list and the remote download counter on the main thread.
 */
package com.mirilio.fj.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicAdapter;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.downloadmusic.offline.DownloadListActivityTest;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.MyProgressDialog;
import com.mirilio.fj.wxapi.WXShareActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class SearchMusicActivity extends WXShareActivity implements View.OnClickListener{

	private ListView musicList;
	/**
	 * Reloaded from dbManager before each adapter build or refresh, so the adapter can tell which
	 * results are already stored locally.
	 */
	private ArrayList<DownloadMusicEntry> offLineMusicList;
	private List<DownloadMusicEntry> onLineMusicList;
	/**
	 * Filtered results for the current keyword; adapter positions index into this list, not into
	 * onLineMusicList.
	 */
	private List<DownloadMusicEntry> searchMusicList;
	private DownloadMusicAdapter musicAdapter;
	private EditText search_text;

	/**
	 * Set by download() and read later by the completion callback, the handler and update(), so it
	 * always refers to the most recently started download.
	 */
	private DownloadMusicEntry currentDownload;
	/**
	 * Id of the music task only; the dialog's cancel button pauses this one, not the lyric task.
	 */
	private int downloadId;
	private MyProgressDialog mDialog;

	/**
	 * Message codes sent by the download callbacks and checked in handleMessage.
	 */
	private final int downloadSuccess = 8;
	private final int downloadFail = 9;

	/**
	 * Download callbacks post here so toasts, database reads and adapter refreshes happen on the
	 * handler's thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == downloadSuccess) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				showToast(getResources().getString(R.string.download_success));
				dbManager.insertMusic(currentDownload);
				offLineMusicList = dbManager.getAllMusic();
				musicAdapter.refresh(searchMusicList, offLineMusicList);
				update();
			} else if (msg.what == downloadFail) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// On failure, obj holds the text built in error(), "download_fail resource:
				// exception message"; the fixed text is used only when no obj was sent.
				if (msg.obj != null) {
					Toast.makeText(SearchMusicActivity.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SearchMusicActivity.this,
							"下载失败!", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_music);
		offLineMusicList = dbManager.getAllMusic();
		Intent intent = getIntent();
		onLineMusicList = intent.getParcelableArrayListExtra("onLineMusicList");
		// finish() does not return from onCreate, so the lines below still run and initialise the
		// screen.
		if(onLineMusicList==null||onLineMusicList.size()==0)finish();
		searchMusicList = new ArrayList<>();
		initView();
	}
	/**
	 * Adds 1 to the remote downloadCount of the record whose id is currentDownload.objectId; the
	 * result of the update is ignored.
	 */
	private void update() {
		if (currentDownload != null) {
			CMusic cSong = new CMusic();
			cSong.increment("downloadCount", 1);
			cSong.update(currentDownload.objectId, new UpdateListener() {
				@Override
				public void done(BmobException e) {

				}
			});
		}
	}
	private void initView() {
		musicList = (ListView) findViewById(R.id.musicList);
		Button search = (Button)findViewById(R.id.search);
		search_text = (EditText)findViewById(R.id.search_text);
		search.setOnClickListener(this);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		// Returns false so the touch is not consumed and the click listener below still fires
		// after the highlight is reset.
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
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
		switch (id){
			case R.id.search:
				// An empty field only shows a prompt; the list and adapter stay as they were.
				if (!TextUtils.isEmpty(search_text.getText().toString())){
					// Clears old results first, so a new search replaces the list instead of
					// appending to it.
					if(searchMusicList!=null&&searchMusicList.size()>0){
						searchMusicList.clear();
						musicAdapter.notifyDataSetChanged();
					}
					// Plain case-sensitive substring match on firstTitle, for example the keyword
					// "光" keeps every title that contains that character anywhere.
					for (int i =0; i < onLineMusicList.size(); i++) {
						// 如果标题包含搜索关键字，则加入searchMusicList
						if (onLineMusicList.get(i).firstTitle.contains(search_text.getText().toString())) {
							searchMusicList.add(onLineMusicList.get(i));
						}
					}
					offLineMusicList = dbManager.getAllMusic();
					// The adapter is created lazily on the first successful search, so
					// musicAdapter is null until then.
					if (musicAdapter == null) {
						musicAdapter = new DownloadMusicAdapter(this,searchMusicList, offLineMusicList);
						musicList.setAdapter(musicAdapter);
						musicAdapter.setOnItemClickListener(onItemClickListener);
						musicAdapter.notifyDataSetChanged();
					} else {
						musicAdapter.refresh(searchMusicList,
								offLineMusicList);
					}
				}else {
					showToast("请输入搜索梵音关键字");
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go through backClick() like the title-bar button and are always consumed
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity when it closes
		// mid-download.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	private DownloadMusicAdapter.OnItemClickListener onItemClickListener = new DownloadMusicAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(View v,int position, String clickType) {
			// Ignores a rapid repeat tap so a second download or share is not started.
			if (Utils.isFastDoubleClick()) {
				return;
			}
			if (DownloadMusicAdapter.clickType_download.equals(clickType)) {
				if (!Utils.isNetConnected(SearchMusicActivity.this)) {
					Toast.makeText(SearchMusicActivity.this, "请检查网络!",
							Toast.LENGTH_LONG).show();
					return;
				}
				// A shared offline queue whose tasks have all finished is emptied first; if any
				// entry is still queued, the user is sent to the download list instead of starting
				// a single download.
				if (FApplication.checkAllFinish()) {
					FApplication.offlineDownloadMusicEntries.clear();
				}
				if (FApplication.offlineDownloadMusicEntries.size() > 0) {
					gotoDownloadList();
				} else {
					download(position);
				}
			} else if (DownloadMusicAdapter.clickType_share.equals(clickType)) {
				showWxShare(position);
			}
		}

		@Override
		public int getCheckCount(int count) {
			return count;
		}
	};

	private void showWxShare(int position) {
		// position comes from the adapter built on searchMusicList, so it indexes that list.
		DownloadMusicEntry music = searchMusicList.get(position);
		openShare(music.firstTitle, getResources().getString(R.string.shareWx_shareContent), music.zipUrl,true);
	}

	private void gotoDownloadList() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadListActivityTest.class);
		startActivity(intent);
	}

	private void download(int position) {
		// currentDownload is overwritten on each call; a later download replaces the entry the
		// earlier callbacks will use.
		currentDownload = searchMusicList.get(position);
		String musicUrl = currentDownload.zipUrl;
		String lrcUrl = currentDownload.lrcUrl;
		String musicFileName = currentDownload.musicFileName;
		String lrcFileName = currentDownload.lrcFileName;
			try {
				// The dialog is shown before the task starts so that the first progress callbacks
				// find mDialog showing.
				showDownloadProgress();
				downloadId = FileDownloader.getImpl()
						.create(musicUrl)
						.setPath(Constant.MUSIC_PATH + musicFileName)
						.setForceReDownload(true)
						// 不走复用逻辑
						.setCallbackProgressTimes(300)
						// 设置进度回调次数
						.setMinIntervalUpdateSpeed(400)
						// 设置下载率显示最小间隔
						.setListener(new FileDownloadListener() {

							@Override
							protected void pending(BaseDownloadTask task,
									int soFarBytes, int totalBytes) {

							}

							@Override
							protected void progress(BaseDownloadTask task,
									int soFarBytes, int totalBytes) {
								if (mDialog != null && mDialog.isShowing()) {
									// The maximum is reset on every callback because totalBytes
									// may only be known once the transfer is under way.
									mDialog.setMax(totalBytes);
									mDialog.updateProgressBar(soFarBytes);
								}
							}

							@Override
							protected void completed(BaseDownloadTask task) {
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
								try {
									// The stored entry keeps encoded URLs; if encoding throws, the
									// trace is printed and insertion still goes ahead.
									currentDownload.zipUrl = Utils
											.Encode(currentDownload.zipUrl);
									currentDownload.lrcUrl = Utils
											.Encode(currentDownload.lrcUrl);
								} catch (Exception e) {

									e.printStackTrace();

								}
								dbManager.insertMusic(currentDownload);
								Message m = mHandler
										.obtainMessage(downloadSuccess);
								m.obj = currentDownload;
								mHandler.sendMessage(m);
							}

							@Override
							protected void paused(BaseDownloadTask task,
									int soFarBytes, int totalBytes) {

							}

							@Override
							protected void error(BaseDownloadTask task,
									Throwable e) {
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
								Message m = mHandler.obtainMessage(downloadFail);
								m.obj = getResources().getString(
										R.string.download_fail)
										+ ":" + e.getMessage();
								mHandler.sendMessage(m);
							}

							@Override
							protected void warn(BaseDownloadTask task) {

							}
						}).start();
				// Lyrics are fetched only when lrcUrl is non-empty, in parallel and without forced
				// re-download; its listener does nothing, so the music task alone decides success
				// or failure.
				if (!TextUtils.isEmpty(lrcUrl)) {
					FileDownloader.getImpl().create(lrcUrl)
							.setPath(Constant.MUSIC_PATH + lrcFileName)
							.setCallbackProgressTimes(300)
							// 设置进度回调次数
							.setMinIntervalUpdateSpeed(400)
							// 设置下载率显示最小间隔
							.setListener(new FileDownloadListener() {

								@Override
								protected void pending(BaseDownloadTask task,
										int soFarBytes, int totalBytes) {

								}

								@Override
								protected void progress(BaseDownloadTask task,
										int soFarBytes, int totalBytes) {

								}

								@Override
								protected void completed(BaseDownloadTask task) {

								}

								@Override
								protected void paused(BaseDownloadTask task,
										int soFarBytes, int totalBytes) {

								}

								@Override
								protected void error(BaseDownloadTask task,
										Throwable e) {

								}

								@Override
								protected void warn(BaseDownloadTask task) {

								}
							}).start();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	private void showDownloadProgress() {
		MyProgressDialog.Builder customBuilder = new MyProgressDialog.Builder(
				this);
		customBuilder
				.setTitle("下载进度提示")
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Pausing uses the id saved when the music task started.
								FileDownloader.getImpl().pause(downloadId);
								dialog.dismiss();
							}
						});
		mDialog = customBuilder.create();
		mDialog.show();
	}
}
