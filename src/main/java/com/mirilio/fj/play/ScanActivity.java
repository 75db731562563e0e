/*
 * Lets the user scan the device for songs, pick some and import them into the local music
 * database. Tapping the scan button posts startScan to mHandler, which shows a cancelable loading
 * dialog and starts a worker thread that queries songs and posts endScan back to the main thread.
 * The endScan branch drops songs whose name matches a stored entry's firstTitle, then flips to the
 * list page and builds the adapter. Checked rows in the multiple-choice ListView drive the
 * selection counter and the select-all toggle. Confirming writes the checked songs through
 * dbManager and saves a summary record to the Bmob backend.
 */
package com.mirilio.fj.play;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.ScanMusicListAdapter;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.play.entry.ImportMusic;
import com.mirilio.fj.play.entry.Song;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.MusicUtils;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanActivity extends BaseActivity implements View.OnClickListener {
	private ViewFlipper viewFlipper;
	private ListView mListView = null;
	private ScanMusicListAdapter mAdapter;
	private Button start_scan_music;
	private Button select;
	private Button selectConfirm;
	private RelativeLayout selectC;
	private TextView selectCount;
	private TextView selectPrompt;

	/**
	 * Message codes for mHandler: startScan opens the dialog and spawns the scan, and endScan
	 * carries the song list back.
	 */
	private final int startScan = 1;
	private final int endScan = 2;

	/**
	 * Loaded from dbManager only on the first non-empty scan result, then reused on later scans.
	 */
	private List<DownloadMusicEntry> listDownloadMusicEntries;
	/**
	 * Songs left after filtering; insertSelect relies on ListView row i matching element i of this
	 * list.
	 */
	private List<Song> scanListSong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		init();
		mListView = (ListView) findViewById(R.id.list);
		// Multiple choice mode keeps the checked state inside the ListView, and that state is the
		// only selection record the counters and insertSelect read.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Redraws rows so the adapter can show check marks from the ListView's new checked
				// state.
				mAdapter.notifyDataSetChanged();
				// getCheckedItemCount exists only from API 11, so older devices skip the counter
				// and toggle updates here.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					updateSelectedCount(mListView.getCheckedItemCount());
					// With every row checked, for example 5 of 5, the label becomes "cancel all";
					// otherwise it is "select all", so the next tap on select does the opposite.
					if (mListView.getCheckedItemCount() == mAdapter.getCount()) {
						select.setText(getResources().getString(
								R.string.select_all_cancel));
					} else {
						select.setText(getResources().getString(
								R.string.select_all));
					}
					// This only shows the confirm bar; unchecking down to zero leaves it visible.
					if (mListView.getCheckedItemCount() > 0) {
						selectC.setVisibility(View.VISIBLE);
						selectPrompt.setVisibility(View.GONE);
					}
				}
			}
		});

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Child 0 is the scan start page; child 1 holds the song list once songs are found.
		viewFlipper.setDisplayedChild(0);
		start_scan_music = (Button) findViewById(R.id.start_scan_music);
		start_scan_music.setOnClickListener(this);
		select = (Button) findViewById(R.id.select);
		// Stays hidden until a scan yields songs, so mAdapter exists whenever select can be
		// tapped.
		select.setVisibility(View.GONE);
		select.setOnClickListener(this);
		select.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the colour feedback.
				return false;
			}
		});
		selectPrompt = (TextView) findViewById(R.id.selectPrompt);
		selectPrompt.setVisibility(View.GONE);
		selectC = (RelativeLayout) findViewById(R.id.selectC);
		selectC.setVisibility(View.GONE);
		selectCount = (TextView) findViewById(R.id.selectCount);
		selectConfirm = (Button) findViewById(R.id.selectConfirm);
		selectConfirm.setOnClickListener(this);
	}

	/**
	 * The counter is set from the adapter size instead of the ListView's checked count, so it also
	 * works below API 11.
	 */
	public void selectedAll() {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListView.setItemChecked(i, true);
		}
		updateSelectedCount(mAdapter.getCount());
	}

	public void unSelectedAll() {
		mListView.clearChoices();
		updateSelectedCount(0);
	}

	public void updateSelectedCount(int count) {
		selectCount.setText(getResources().getString(R.string.selectCount,
				count));
	}

	/**
	 * Bound to the main looper, so the UI changes made for scan results run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case startScan:
				showScanLoading(new MyLoadingDialog(), "正在搜索中...", true);
				startScan();
				break;
			case endScan:
				if (msg.obj != null) {
					// The scan thread sets obj only for a non-empty list, so a null obj means
					// nothing was found.
					scanListSong = (List<Song>) msg.obj;
					if (scanListSong != null && scanListSong.size() > 0) {
						if (listDownloadMusicEntries == null) {
							listDownloadMusicEntries = dbManager
									.getAllMusic();
						}
						// drop scanned songs that are already in the local music list
						if (listDownloadMusicEntries != null
								&& listDownloadMusicEntries.size() > 0) {
							// Each stored entry gets a fresh iterator that removes every matching
							// song; removing through the iterator avoids a
							// ConcurrentModificationException. With stored titles A, B and scanned
							// songs A, C, B, only C remains.
							for (int i = 0; i < listDownloadMusicEntries.size(); i++) {
								Iterator<Song> iter = scanListSong
										.iterator();
								while (iter.hasNext()) {
									Song song = iter.next();
									if (listDownloadMusicEntries.get(i).firstTitle
											.equals(song.getMusicName())) {
										iter.remove();
									}
								}
							}
						}
						if (scanListSong.size() > 0) {
							viewFlipper.setDisplayedChild(1);
							select.setText(getResources().getString(
									R.string.select_all));
							select.setVisibility(View.VISIBLE);
							selectPrompt.setVisibility(View.VISIBLE);
							// A new adapter is built for each scan result and bound to the same
							// mListView.
							mAdapter = new ScanMusicListAdapter(
									ScanActivity.this, mListView,
									scanListSong);
							mListView.setAdapter(mAdapter);
						} else {
							showToast(R.string.load_nodata_music);
						}
					} else {
						showToast(R.string.load_nodata_music);
					}
				} else {
					showToast(R.string.load_nodata_music);
				}
				// Runs after every endScan outcome, so the dialog closes whether or not songs were
				// found.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Cancel callback handed to the loading dialog; it cancels the dialog only while it is
	 * showing.
	 */
	private class MyLoadingDialog implements LoadingProgressDialog.DialodCancel {

		@Override
		public void canceled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * Each call builds a new dialog and stores it in progressDialog, which the handler and the
	 * cancel callbacks read.
	 */
	private void showScanLoading(LoadingProgressDialog.DialodCancel dialodCancel, String message,
			boolean cancelable) {
		progressDialog = new LoadingProgressDialog(this,
				R.style.CustomProgressDialog, dialodCancel);
		progressDialog.setMsg(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * The query runs off the main thread; its result returns through mHandler 100 ms later.
	 */
	private void startScan() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Song> scanList = MusicUtils.queryMusic(ScanActivity.this,
						null, null);
				Message message = mHandler.obtainMessage(endScan);
				if (scanList != null && scanList.size() > 0) {
					message.obj = scanList;
				}
				mHandler.sendMessageDelayed(message, 100);
			}
		}).start();
	}

	@SuppressLint("NewApi")
	private void insertSelect(List<Song> importList) {
		if (importList != null && importList.size() > 0) {
			List<DownloadMusicEntry> list = new ArrayList<DownloadMusicEntry>();
			DownloadMusicEntry downloadMusicEntry;
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < importList.size(); i++) {
				if (mListView.isItemChecked(i)) {
					downloadMusicEntry = new DownloadMusicEntry();
					// Song id joined with the current millis, so song 42 at millis 1000 gives
					// "421000".
					downloadMusicEntry.objectId = String.valueOf(importList
							.get(i).getSongId())
							+ String.valueOf(System.currentTimeMillis());
					downloadMusicEntry.firstTitle = importList.get(i)
							.getMusicName();
					downloadMusicEntry.musicFileName = importList.get(i)
							.getData();
					downloadMusicEntry.musicTime = Utils
							.formatSecondTime(importList.get(i).getDuration());
					// Adds one "title_musicTime;" entry per checked song for the uploaded summary.
					stringBuilder.append(downloadMusicEntry.firstTitle + "_"
							+ downloadMusicEntry.musicTime).append(";");
					list.add(downloadMusicEntry);
				}
			}
			// All checked entries go in one call; on failure nothing is uploaded and the screen
			// stays open.
			boolean success = dbManager.insertMusicList(list);
			if (success) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					showToast("成功导入" + mListView.getCheckedItemCount() + "首!");
				} else {
					showToast("导入成功!");
				}
				SpecialUser userInfo = getCurrentUser(this);
				// A missing user is uploaded with an empty name.
				if (userInfo == null) {
					uploadImport("", stringBuilder.toString());
				} else {
					uploadImport(userInfo.getUsername(),
							stringBuilder.toString());
				}
				// Leaves the screen only after a successful insert.
				backClick();
			} else {
				showToast("导入失败!");
			}
		}
	}

	private void uploadImport(String importUserName, String content) {
		final ImportMusic importMusic = new ImportMusic();
		importMusic.setMusicInfo(content);
		importMusic.setUserName(importUserName);
		// The save result is ignored, so an upload failure does not affect the local import.
		importMusic.save(new SaveListener<String>() {
			@Override
			public void done(String objectId, BmobException e) {

			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.start_scan_music:
			// Goes through mHandler so the dialog and the scan start on the main thread.
			Message message = mHandler.obtainMessage(startScan);
			mHandler.sendMessageDelayed(message, 100);
			break;
		case R.id.select:
			// Decides by the current label text, so the label must stay in step with the checked
			// state.
			if (select.getText().equals(
					getResources().getString(R.string.select_all))) {
				selectedAll();
				select.setText(getResources().getString(
						R.string.select_all_cancel));
				selectC.setVisibility(View.VISIBLE);
				selectPrompt.setVisibility(View.GONE);
			} else {
				unSelectedAll();
				select.setText(getResources().getString(R.string.select_all));
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.selectConfirm:
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (mListView.getCheckedItemCount() > 0) {
					insertSelect(scanListSong);
				} else {
					showToast("请先选择要导入的梵音!");
				}
			} else {
				// Below API 11 the checked count cannot be read, so insertSelect runs without the
				// empty check.
				insertSelect(scanListSong);
			}
			break;
		default:
			break;
		}
	}
}
