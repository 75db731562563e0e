/*
 * Runs the player screen: it wires the transport buttons, seek bar and lyric view to the inherited
 * mediaPlayerManager, and shows playback state from broadcasts. onCreate finds the views and
 * registers MediaPlayerBroadcastReceiver for the player and playlist actions. It then starts and
 * binds the player service; once connected, the song info is set up and setLyric loads lyrics.
 * Progress broadcasts drive the time labels, seek bar and lyric scroll, and isSeekDrag lets a
 * user's drag take priority over them. Lyrics are read from a local file named by the song's
 * database entry; when that file is absent, queryData fetches the record from Bmob, downloads the
 * lyric file and calls setLyric again.
 */
package com.mirilio.fj.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.lyric.DefaultLrcBuilder;
import com.mirilio.fj.lyric.ILrcBuilder;
import com.mirilio.fj.lyric.LrcRow;
import com.mirilio.fj.lyric.LrcView;
import com.mirilio.fj.play.FlingGalleryView.OnCustomTouchListener;
import com.mirilio.fj.play.MediaPlayerManager.ServiceConnectionListener;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.wxapi.WXShareActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PlayerMainActivity extends WXShareActivity {
	private TextView tv_player_playering_duration;
	private ImageButton ibtn_player_control_mode;
	private ImageButton ibtn_player_control_next;
	private ImageButton ibtn_player_control_play;
	private ImageButton ibtn_player_control_pre;
	private ImageButton ibtn_player_control_menu;
	private ImageButton back;
	private ImageButton music_share;

	private ViewGroup player_main_album;
	private TextView tv_player_playing_time;
	private TextView tv_player_song_info;
	private SeekBar sb_player_playprogress;
	private MediaPlayerBroadcastReceiver mediaPlayerBroadcastReceiver;
	private LrcView mLrcView;
	private FlingGalleryView fgv_player_main;

	private ImageView iv_player_ablum;

	/**
	 * Indexed by player mode 0 to 3. The same index also picks an entry of player_modeStr, so the
	 * order here must match the mode numbers the manager returns.
	 */
	private static final int MODE_DRAWABLE_ID[] = new int[] {
			R.drawable.player_btn_player_mode_sequence,
			R.drawable.player_btn_player_mode_random,
			R.drawable.player_btn_player_mode_circleone,
			R.drawable.player_btn_player_mode_circlelist };
	/**
	 * Request code for PlayListActivity; onActivityResult acts only on results carrying this code.
	 */
	private final int requestCode_play_list = 0x00000000;
	/**
	 * Message code posted from onActivityResult after a song is picked; mHandler reacts to it by
	 * showing the pause icon.
	 */
	private final int playStat_play = 0x00000001;
	private String player_modeStr[];
	/**
	 * True from onStartTrackingTouch to onStopTrackingTouch. While it is set, flag 0 broadcasts
	 * are ignored, so they cannot move the thumb or time label away from where the user is
	 * dragging.
	 */
	private boolean isSeekDrag = false;

	/**
	 * Created with no looper argument, so it uses the looper of the thread building the activity
	 * and may touch views. Any message code other than playStat_play is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case playStat_play: {
				ibtn_player_control_play
						.setBackgroundResource(R.drawable.player_btn_player_pause);
			}
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		back = (ImageButton) findViewById(R.id.back);
		ibtn_player_control_menu = (ImageButton) findViewById(R.id.ibtn_player_control_menu);
		ibtn_player_control_mode = (ImageButton) findViewById(R.id.ibtn_player_control_mode);
		ibtn_player_control_pre = (ImageButton) findViewById(R.id.ibtn_player_control_pre);
		ibtn_player_control_play = (ImageButton) findViewById(R.id.ibtn_player_control_play);
		ibtn_player_control_next = (ImageButton) findViewById(R.id.ibtn_player_control_next);
		back.setOnClickListener(listener);
		// Highlights the back button while pressed and clears it on release. Returning false
		// leaves the event unconsumed, so the click listener still gets the click.
		back.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		music_share = (ImageButton) findViewById(R.id.music_share);
		music_share.setOnClickListener(listener);
		ibtn_player_control_menu.setOnClickListener(listener);
		ibtn_player_control_mode.setOnClickListener(listener);
		ibtn_player_control_pre.setOnClickListener(listener);
		ibtn_player_control_play.setOnClickListener(listener);
		ibtn_player_control_next.setOnClickListener(listener);

		mLrcView = (LrcView) findViewById(R.id.lyric_view);
		tv_player_playing_time = (TextView) findViewById(R.id.tv_player_playing_time);
		tv_player_playering_duration = (TextView) findViewById(R.id.tv_player_playering_duration);
		tv_player_song_info = (TextView) findViewById(R.id.tv_player_song_info);
		sb_player_playprogress = (SeekBar) findViewById(R.id.sb_player_playprogress);
		sb_player_playprogress.setOnSeekBarChangeListener(seekBarChangeListener);
		// Placeholder maximum only: every progress broadcast replaces it with the song duration,
		// so progress and max end up in the broadcast's position units.
		sb_player_playprogress.setMax(100);

		player_main_album = (ViewGroup) findViewById(R.id.player_main_album);
		iv_player_ablum = (ImageView) player_main_album
				.findViewById(R.id.iv_player_ablum);
		fgv_player_main = (FlingGalleryView) findViewById(R.id.fgv_player_main);
		fgv_player_main.setOnCustomTouchListener(customTouchListener);
		player_modeStr = getResources().getStringArray(R.array.player_mode);
		mediaPlayerBroadcastReceiver = new MediaPlayerBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.xfdream.music.player.brocast");
		filter.addAction("com.delete.action.playlist");
		// The receiver is unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mediaPlayerBroadcastReceiver, filter);
		// The listener is set before the service is started and bound, so it is in place when the
		// connection is reported.
		mediaPlayerManager.setConnectionListener(mConnectionListener);
		mediaPlayerManager.startAndBindService();
	}

	private ServiceConnectionListener mConnectionListener = new ServiceConnectionListener() {

		@Override
		public void onServiceDisconnected() {

		}

		@Override
		public void onServiceConnected() {
			// Song info is set up before the lyrics are loaded, because setLyric reads the current
			// song id and state from the manager.
			mediaPlayerManager.initPlayerMain_SongInfo();
			setLyric();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Lyrics are reloaded every time the screen returns, because the playing song may have
		// changed while it was hidden, for example after the playlist screen.
		setLyric();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Undoes the binding and receiver registration made in onCreate.
		mediaPlayerManager.unbindService();
		unregisterReceiver(mediaPlayerBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Touch-down coordinates saved by customTouchListener and compared on release.
	 */
	private float lastX = 0, lastY = 0;

	private OnCustomTouchListener customTouchListener = new OnCustomTouchListener() {
		@Override
		public void operation(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (lastX == (event.getX()) && lastY == (event.getY())) {

				}
				break;
			}
		}
	};

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back: // 返回
				backClick();
				break;
			case R.id.ibtn_player_control_menu: {

				Intent intent = new Intent();
				intent.setClass(PlayerMainActivity.this,
						PlayListActivity.class);
				// The playing song's id is passed as currentPlaySongId. The chosen result comes
				// back through onActivityResult with requestCode_play_list.
				String songId = mediaPlayerManager.getSongId();
				intent.putExtra("currentPlaySongId", songId);
				startActivityForResult(intent, requestCode_play_list);
				enterActivityAnim();
				break;
			}
			case R.id.ibtn_player_control_mode: {
				// Cycles modes 0→1→2→3→0. For example, mode 3 wraps to 0, and mode 1 becomes 2.
				// The new mode picks both the button image and the toast text.
				int player_mode = mediaPlayerManager.getPlayerMode();
				if (player_mode == 3) {
					player_mode = 0;
				} else {
					player_mode++;
				}
				mediaPlayerManager.setPlayerMode(player_mode);
				ibtn_player_control_mode
						.setBackgroundResource(MODE_DRAWABLE_ID[player_mode]);
				showToast(player_modeStr[player_mode]);
				break;
			}
			case R.id.ibtn_player_control_pre: { // 上一首
				// When dbManager is null this check is skipped and the switch goes ahead.
				if (dbManager != null && dbManager.getAllMusic().size() == 0) {
					showToast("请先下载音频...");
					break;
				}
				// State 5 is the state whose toast says the list has finished playing in order;
				// skipping is blocked there.
				if (mediaPlayerManager.getPlayerState() == 5) {
					showToast("播放列表已经按顺序播放完毕!");
					break;
				}
				// The pause icon is set before the switch and lyrics are reloaded after it, so the
				// lyric view follows the new song id.
				ibtn_player_control_play
						.setBackgroundResource(R.drawable.player_btn_player_pause);
				mediaPlayerManager.previousPlayer();
				setLyric();
				break;
			}
			case R.id.ibtn_player_control_play: { // 播放、暂停
				// State 0 gets the "download audio first" toast and state 5 the "list finished"
				// toast; neither toggles playback.
				if (mediaPlayerManager.getPlayerState() == 0) {
					showToast("请先下载音频...");
					break;
				}
				if (mediaPlayerManager.getPlayerState() == 5) {
					showToast("播放列表已经按顺序播放完毕!");
					break;
				}
				mediaPlayerManager.pauseOrPlayer();
				// The icon follows the state read after toggling: 3 or 4 shows pause, 2 shows
				// play, and any other state leaves the icon unchanged.
				int state = mediaPlayerManager.getPlayerState();
				if (state == 3 || state == 4) {
					ibtn_player_control_play
							.setBackgroundResource(R.drawable.player_btn_player_pause);
				} else if (state == 2) {
					ibtn_player_control_play
							.setBackgroundResource(R.drawable.player_btn_player_play);
				}
				setLyric();
				break;
			}
			case R.id.ibtn_player_control_next: { // 下一首
				if (dbManager != null && dbManager.getAllMusic().size() == 0) {
					showToast("请先下载音频...");
					break;
				}
				if (mediaPlayerManager.getPlayerState() == 5) {
					showToast("播放列表已经按顺序播放完毕!");
					break;
				}
				ibtn_player_control_play
						.setBackgroundResource(R.drawable.player_btn_player_pause);
				mediaPlayerManager.nextPlayer();
				setLyric();
				break;
			}
			case R.id.music_share: { // 分享
				String songId = mediaPlayerManager.getSongId();
				// Sharing needs a current song id; with none, a toast asks the user to play
				// something first.
				if(TextUtils.isEmpty(songId)) {
					showToast("请先播放梵音,再分享当前播放的梵音!");
					break;
				}
				DownloadMusicEntry entry = dbManager.getMusicBySongId(songId);
				if(entry != null) {
					try {
						// zipUrl is stored encoded (see queryData) and decoded here. An empty
						// result means the song has no remote URL, so the toast reports it as
						// local and unshareable.
						String musicUrl = Utils.Decode(entry.zipUrl);
						if(TextUtils.isEmpty(musicUrl)){
							showToast("当前播放梵音为本地梵音,无法分享!");
							break;
						}
						openShare(entry.firstTitle, 
								getResources().getString(R.string.shareWx_shareContent), musicUrl, true);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				break;
			}
			}
		}
	};

	@Override
	public void backClick() {
		this.finish();
		exitActivityAnim();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through backClick so the exit animation runs, and the event is consumed.
		// Every other key goes to the superclass.
		boolean back_flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			backClick();
			back_flag = true;
			break;
		}
		}
		if (!back_flag) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the playlist is handled. The playlist is refreshed even when no
		// song was chosen, and a missing or empty songId stops there.
		if (requestCode == requestCode_play_list) {
			if (resultCode == RESULT_OK) {
				mediaPlayerManager.refreshPlayList();
				if (data != null) {
					String songId = data.getStringExtra("songId");
					if (TextUtils.isEmpty(songId))
						return;
					mediaPlayerManager.player(songId, 1, null);
					// The icon change is posted through mHandler rather than set directly; it
					// shows the pause icon after playback of the chosen song starts.
					Message message = mHandler.obtainMessage(playStat_play);
					mHandler.sendMessage(message);

				}
			}
		}
	}

	/**
	 * Points the lyric view at the current song's lyrics, or clears it. A null passed to setLrc is
	 * used throughout to mean no lyrics.
	 */
	private void setLyric() {
		int state = mediaPlayerManager.getPlayerState();
		// States 5, 6 and -1 clear the lyrics without looking up the song.
		if (state == 5
				|| state == 6
				|| state == -1) {
			mLrcView.setLrc(null);
			return;
		}
		String songId = mediaPlayerManager.getSongId();
		if (TextUtils.isEmpty(songId)) {
			mLrcView.setLrc(null);
			return;
		}
		DownloadMusicEntry entry = dbManager.getMusicBySongId(songId);
		if (entry != null) {
			// With no lyric file name, the server is asked only if the music file name is set and
			// does not contain the external storage path.
			if (TextUtils.isEmpty(entry.lrcFileName)) {
				mLrcView.setLrc(null);
				if(!TextUtils.isEmpty(entry.musicFileName) && 
						!entry.musicFileName.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					queryData(entry.objectId);
				}
				return;
			}
			// Lyric files are looked up under Constant.MUSIC_PATH, the same folder queryData
			// downloads them into.
			String lrcPath = Constant.MUSIC_PATH + entry.lrcFileName;
			File file = new File(lrcPath);
			if (!file.exists()) {
				mLrcView.setLrc(null);
				// The file is named but missing locally, so it is fetched again. The download's
				// completion calls setLyric, which then finds the file.
				queryData(entry.objectId);
				return;
			} else {
				String lrcStr = getFromLrcFile(lrcPath);
				ILrcBuilder builder = new DefaultLrcBuilder();
				// The whole file text is parsed into timed rows by DefaultLrcBuilder before being
				// handed to the view.
				List<LrcRow> rows = builder.getLrcRows(lrcStr);
				mLrcView.setLrc(rows);

			}
		} else {
			mLrcView.setLrc(null);
		}

	}

	/**
	 * Fetches one CMusic record by objectId and rebuilds a DownloadMusicEntry from it. Nothing
	 * happens if the id is empty or the query fails.
	 */
	private void queryData(String objectId) {
		if (TextUtils.isEmpty(objectId)) {
			return;
		}
		BmobQuery<CMusic> query = new BmobQuery<CMusic>();
		query.getObject(objectId, new QueryListener<CMusic>() {
			@Override
			public void done(CMusic music, BmobException e) {
				if (e == null) {
					DownloadMusicEntry entry = new DownloadMusicEntry();
					entry.objectId = music.getObjectId();
					entry.firstTitle = music.getFirstTitle();
					entry.descript = music.getDescriptString();
					BmobFile zipFile = music.getZip();
					if (zipFile != null) {
						entry.musicFileName = (zipFile.getFilename());
						// The zip URL is stored encoded with Utils.Encode; the share button
						// reverses this with Utils.Decode.
						entry.zipUrl = Utils.Encode(zipFile.getFileUrl());
					}
					entry.objectId = music.getObjectId();
					entry.downloadCount = music.getDownloadCount();
					entry.musicTime = music.getMusicTime();
					BmobFile lrcFile = music.getLrc();
					if (lrcFile != null) {
						entry.lrcFileName = lrcFile.getFilename();
						entry.lrcUrl = lrcFile.getFileUrl();
						if (!TextUtils.isEmpty(entry.lrcUrl)) {
							try {
								// The lyric file is saved to MUSIC_PATH plus its file name, the
								// exact path setLyric checks.
								FileDownloader
										.getImpl()
										.create(entry.lrcUrl)
										.setPath(
												com.mirilio.fj.utils.Constant.MUSIC_PATH
														+ entry.lrcFileName)
										.setCallbackProgressTimes(300)
										.setMinIntervalUpdateSpeed(400)
										.setListener(new FileDownloadListener() {

											@Override
											protected void warn(
													BaseDownloadTask task) {
											}

											@Override
											protected void pending(
													BaseDownloadTask task,
													int soFarBytes,
													int totalBytes) {
											}

											@Override
											protected void paused(
													BaseDownloadTask task,
													int soFarBytes,
													int totalBytes) {
											}

											@Override
											protected void completed(BaseDownloadTask task) {
												// On success the database entry gets the lyric
												// details, then setLyric reloads so the new file
												// shows without user action.
												dbManager
														.updateMusicLrcUrl(entry);
												setLyric();
											}

											// Download errors are ignored; the lyric view stays
											// cleared until setLyric runs again.
											@Override
											protected void error(
													BaseDownloadTask task,
													Throwable e) {
											}

											@Override
											protected void progress(
													BaseDownloadTask task,
													int soFarBytes,
													int totalBytes) {
											}
										}).start();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Called with seek bar progress and broadcast positions, so those values must be in the time
	 * units the lyric view expects.
	 */
	private void setLrcToTime(long time) {
		mLrcView.seekLrcToTime(time);
	}

	/**
	 * Reads the file as UTF-8, drops blank and whitespace-only lines, and joins the rest with
	 * CRLF. For example, "[00:01]a", "", "[00:02]b" gives "[00:01]a\r\n[00:02]b\r\n". Any failure
	 * returns an empty string.
	 */
	private String getFromLrcFile(String fileName) {
		String s = "";
		try (InputStreamReader inputReader = new InputStreamReader(
					new FileInputStream(fileName), "utf-8")) {
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				if (!line.trim().equals("")) {
					s += line + "\r\n";
				}
			}
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Playback seeks only on release, using the thumb position in the duration units set
			// by the broadcasts.
			if (seekBar.getId() == R.id.sb_player_playprogress) {
				isSeekDrag = false;
				mediaPlayerManager.seekTo(seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.sb_player_playprogress) {
				// Shows the time under the thumb as soon as dragging starts, before any move.
				isSeekDrag = true;
				tv_player_playing_time.setText(Utils
						.formatSecondTime(seekBar.getProgress()));
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar.getId() == R.id.sb_player_playprogress) {
				// The label follows the thumb only while dragging; otherwise broadcasts set it.
				if (isSeekDrag)
					tv_player_playing_time.setText(Utils
							.formatSecondTime(progress));
			}
			// Runs for every change, including setProgress calls from the receiver, so lyrics also
			// follow playback broadcasts.
			setLrcToTime(progress);
		}
	};

	/**
	 * 接收播放服务进度信息的广播
	 */
	private class MediaPlayerBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The flag extra selects the update. 0 is periodic progress, 1 sets title and times, 2 is
		 * a full refresh including mode and play state, 3 re-reads state from the manager, and 4
		 * is a buffer percentage.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.xfdream.music.player.brocast")) {
				// A missing flag reads as -1, which matches no branch, so the intent is ignored.
				int flag = intent.getIntExtra("flag", -1);
				if (flag == 0) {
					// Skipped while dragging so the thumb and label stay where the user put them.
					if (!isSeekDrag) {
						int currentPosition = intent.getIntExtra(
								"currentPosition", 0);
						int duration = intent.getIntExtra("duration", 0);
						tv_player_playing_time.setText(Utils
								.formatSecondTime(currentPosition));
						tv_player_playering_duration.setText(Utils
								.formatSecondTime(duration));
						sb_player_playprogress.setProgress(currentPosition);
						sb_player_playprogress.setMax(duration);
						setLrcToTime(currentPosition);
					}
				} else if (flag == 1) {
					String title = intent.getStringExtra("title");
					tv_player_song_info.setText(title);
					int duration = intent.getIntExtra("duration", 0);
					int currentPosition = intent.getIntExtra(
							"currentPosition", 0);
					setLrcToTime(currentPosition);
					tv_player_playing_time.setText(Utils
							.formatSecondTime(currentPosition));
					tv_player_playering_duration.setText(Utils
							.formatSecondTime(duration));
					sb_player_playprogress.setMax(duration);
					sb_player_playprogress.setProgress(currentPosition);
					// Buffer progress is reset to zero, since the previous song's buffering no
					// longer applies.
					sb_player_playprogress.setSecondaryProgress(0);
				} else if (flag == 2) {
					
					int currentPosition = intent.getIntExtra(
							"currentPosition", 0);
					int duration = intent.getIntExtra("duration", 0);
					int playerMode = intent.getIntExtra("playerMode", 0);
					int playerState = intent.getIntExtra("playerState", 0);
					// States 3 and 4 show the pause icon; any other state shows play.
					if(playerState == 3 || 
							playerState == 4) {
						ibtn_player_control_play.setBackgroundResource(R.drawable.player_btn_player_pause);
					} else {
						ibtn_player_control_play.setBackgroundResource(R.drawable.player_btn_player_play);
					}
					// playerMode indexes MODE_DRAWABLE_ID, so it must be 0 to 3.
					ibtn_player_control_mode
							.setBackgroundResource(MODE_DRAWABLE_ID[playerMode]);
					sb_player_playprogress.setMax(duration);
					sb_player_playprogress.setProgress(currentPosition);
					setLrcToTime(currentPosition);
					tv_player_playing_time.setText(Utils
							.formatSecondTime(currentPosition));
					tv_player_playering_duration.setText(Utils
							.formatSecondTime(duration));
					String title = intent.getStringExtra("title");
					tv_player_song_info.setText(title);
				} else if (flag == 4) { // 缓存
					int percent = intent.getIntExtra("percent", 0);
					// Scales a 0–100 percentage to the bar's current max. For example, max 240 and
					// 50 percent gives 50 × 2.4 = 120.
					percent = (int) (percent * (sb_player_playprogress.getMax() / 100.0f));
					sb_player_playprogress.setSecondaryProgress(percent);

				} else if(flag == 3){
					// Takes no state from the intent; it asks the manager and updates the play
					// button the same way as flag 2.
					int state = mediaPlayerManager.getPlayerState();
					if(state == 3 || state == 4) {
						ibtn_player_control_play
						.setBackgroundResource(R.drawable.player_btn_player_pause);
					} else {
						ibtn_player_control_play.setBackgroundResource(R.drawable.player_btn_player_play);
					}
				
				}
			} else if(intent.getAction().equals(
					"com.delete.action.playlist")) {
				// Sent when playlist entries are deleted; the manager reloads its list.
				mediaPlayerManager.refreshPlayList();
			}
		}
	}
}
