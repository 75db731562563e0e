/*
 * Lists downloadable archives fetched by a Bmob query, downloads the chosen zip with
 * FileDownloader into Constant.CACHE_PATH, extracts it with ZipExtractorTask, then finds a file
 * whose name contains "fj.text" under the extracted data folder, parses its records and inserts
 * them into the database. Library callbacks and worker threads never touch views directly: they
 * post messages to mHandler, which switches the ViewFlipper page, rebinds the list or shows
 * toasts. Clicking an item stores currentDownload and objectId, which zipState, update and the
 * scan thread read later. The category flags are set on the scan thread and read and cleared when
 * the handler shows the success toast.
 */
package com.mirilio.fj.download;

import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.GetHtmlText;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.AlwaysMarqueeTextView;
import com.mirilio.fj.widget.MyProgressDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能： 下载
 */
public class DownloadActivity extends BaseActivity implements OnClickListener,ZipExtractorTask.ZipState{

	
	/**
	 * Filled by parse from the query result; a later query clears and refills the same list
	 * instead of replacing it.
	 */
	private List<DownloadEntry> downloadList;
	private DownloadAdapter downloadAdapter;
	private RelativeLayout musicLayout;

	// 通用部分
	private ListView listview;
	/**
	 * Page 0 is shown before a retried query, 1 on failure, 2 when the query returns no rows, 3
	 * for the list.
	 */
	private ViewFlipper viewFlipper;

	/**
	 * The values without "_" below are message what codes; the fail, nodata, success and
	 * parseZip_* values travel in arg1, so they may repeat numbers used as what codes without
	 * clashing.
	 */
	private final int checkData = 1;
	private final int checkData_fail = 2;
	private final int checkData_nodata = 3;
	private final int checkData_success = 4;
	public final int parseZip = 5;
	public final static int parseZip_fail = 6;
	public final static int parseZip_success = 7;
	private final int showDownloadSuccess = 8;
	private final int download_fail = 9;
	/**
	 * When several flags are set, the handler names only the first in the order Yuanwen, Qita,
	 * Yanjiu, Yiwen, Zhouyu.
	 */
	private boolean isYuanwen = false;//是否要显示原文目录提示
	private boolean isYanjiu = false;
	private boolean isYiwen = false;
	private boolean isQita = false;
	private boolean isZhouyu = false;

	// 出错部分
	private RelativeLayout load_fail_layout;

	private PreferenceUtil preferenceUtil;

	/**
	 * Runs on the thread that created the activity, so the download callbacks, extraction result
	 * and scan thread all reach the views through here.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == checkData) {
				switch (msg.arg1) {
				case checkData_fail:
					viewFlipper.setDisplayedChild(1);
					break;
				case checkData_nodata:
					viewFlipper.setDisplayedChild(2);
					break;
				case checkData_success:
					// A new adapter is built on every success, so a second success after a scan
					// rebinds the current downloadList.
					downloadAdapter = new DownloadAdapter(DownloadActivity.this, downloadList);
					listview.setAdapter(downloadAdapter);
					downloadAdapter.setOnItemClickListener(onItemClickListener);
					downloadAdapter.notifyDataSetChanged();
					viewFlipper.setDisplayedChild(3);
					break;

				default:
					break;
				}
			}else if(msg.what == parseZip){
				if(msg.arg1 == parseZip_success){
					// The download count is bumped first; the scan then runs on its own thread
					// with msg.obj, which zipState sets to CACHE_PATH plus the objectId.
					update();
					scannerDataToDb((String) msg.obj);
				}else{
					Toast.makeText(DownloadActivity.this, "数据解析失败!", Toast.LENGTH_LONG).show();
				}
			}else if(msg.what == showDownloadSuccess){
				String txt = "下载成功";
				if(isYuanwen){
					txt = txt+",进入佛教经文中的原文目录末尾可查看";
				}else if(isQita){
					txt = txt+",进入佛教经文中的其他目录末尾可查看";
				}else if(isYanjiu){
					txt = txt+",进入佛教经文中的研究目录末尾可查看";
				}else if(isYiwen){
					txt = txt+",进入佛教经文中的译文目录末尾可查看";
				}else if(isZhouyu){
					txt = txt+",进入佛教经文中的咒语目录末尾可查看";
				}
				// Cleared so the next download's toast does not reuse categories from this one.
				isYuanwen = isQita = isYanjiu = isYiwen = isZhouyu =false;
				Toast.makeText(DownloadActivity.this, txt, Toast.LENGTH_LONG).show();
			}else if(msg.what == download_fail){
				// The error callback may already have dismissed the dialog; the isShowing check
				// makes a second dismiss a no-op.
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				if(msg.obj != null){
					Toast.makeText(DownloadActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(DownloadActivity.this, "下载失败!", Toast.LENGTH_LONG).show();
				}
				
			}
		};
	};

	public void showUnzipDialog(String filename) {
		doZipExtractorWork(filename);
	}
	
	private MyProgressDialog mDialog;// 进度条对话框
		
	//文件解压缩
	private String downloadfileZipDir;//存放解压缩后的文件名称
	/**
	 * Example: "abc.zip" extracts from CACHE_PATH + "abc.zip" into CACHE_PATH + "abc". The result
	 * comes back through zipState, because this activity is passed as the ZipState listener.
	 */
	public void doZipExtractorWork(String filename) {
		downloadfileZipDir = filename.replace(".zip","");//文件解压缩后的文件名称
		ZipExtractorTask task = new ZipExtractorTask(this, Constant.CACHE_PATH+ filename, Constant.CACHE_PATH + downloadfileZipDir, this, true);
		task.execute();
	}
	
	//显示下载进度
	private int downloadId;

	/**
	 * Built before the download starts, so downloadId is assigned only after this returns;
	 * cancelling pauses the task with that id.
	 */
	private void showDownloadProgress() {
		MyProgressDialog.Builder customBuilder = new MyProgressDialog.Builder(this);
		customBuilder.setTitle("下载进度提示")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FileDownloader.getImpl().pause(downloadId);
						dialog.dismiss();
					}
				});
		mDialog = customBuilder.create();
		mDialog.show();

	}

	private void doDownLoadWork(String downUrl, final String filename) {
		showDownloadProgress();
		// Force re-download fetches the file again even if the same path already holds one. The
		// tag carries the objectId of the clicked entry.
		downloadId = FileDownloader.getImpl().create(downUrl).setPath(Constant.CACHE_PATH +filename)
				.setForceReDownload(true)
				.setCallbackProgressTimes(300)
				// the minimum interval for refreshing the speed shown on the
				// notification bar or other place where show the download
				// information, unit ms.
				.setMinIntervalUpdateSpeed(400).setTag(objectId).setListener(new FileDownloadListener() {

					@Override
					protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

					}

					@Override
					protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						if (mDialog != null && mDialog.isShowing()) {
							// The maximum is reset on every progress callback, so the bar follows
							// totalBytes as the library reports it.
							mDialog.setMax(totalBytes);
							mDialog.updateProgressBar(soFarBytes);
						}
					}

					@Override
					protected void completed(BaseDownloadTask task) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						// Extraction starts directly here with no dialog of its own.
						showUnzipDialog(filename);
					}

					@Override
					protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

					}

					@Override
					protected void error(BaseDownloadTask task, Throwable e) {
						// Pauses and dismisses here, then hands the error text to the handler so
						// the toast is shown on the handler's thread.
						FileDownloader.getImpl().pause(downloadId);
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						Message message = mHandler.obtainMessage(download_fail);
						message.obj = "下载失败:"+e.getMessage();
						mHandler.sendMessage(message);
					}

					@Override
					protected void warn(BaseDownloadTask task) {
						
					}
				}).start();
	}

	// 解析解压后的数据并写入数据库
	private void scannerDataToDb(final String destFile) {
		// Reading, parsing and the database insert run off the handler's thread; results return
		// only through mHandler.
		Thread scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(destFile+"/data");
				// Reset before the search so a path left over from an earlier download is never
				// reused.
				dataFilePath = "";
				getDataFilePath(file);
				if(!TextUtils.isEmpty(dataFilePath)){
					File dataFile = new File(dataFilePath);
					String content = GetHtmlText.readFromFile(dataFile);
					if (!TextUtils.isEmpty(content)) {
						// The text is split on "level". Each chunk, including any text before the
						// first "level", must hold at least four "::"-separated fields (name,
						// author, relative path, category); fewer throws and ends this thread
						// before anything is inserted.
						String[] contentList = content.split("level");
						List<FjEntry> list = new ArrayList<>();
						if (contentList != null && contentList.length > 0) {
							for (int i = 0; i < contentList.length; i++) {
								String[] content_item = contentList[i].split("::");
								FjEntry fj= new FjEntry();
								fj.name = content_item[0];
								fj.author = content_item[1];
								// Keeps dataFilePath up to one character past the first "data",
								// the separator. Example: "/c/abc/data/fj.text" with field
								// "x/y.txt" gives "/c/abc/data/x/y.txt".
								fj.url = dataFilePath.substring(0, dataFilePath.indexOf("data")+"data".length()+1)+content_item[2];
								fj.categoryName = content_item[3];
								// Only these five exact category strings set a flag; any other
								// category is stored without one.
								if(!TextUtils.isEmpty(fj.categoryName)){
									if(fj.categoryName.equals("原文")){
										isYuanwen = true;
									}else if(fj.categoryName.equals("研究")){
										isYanjiu = true;
									}else if(fj.categoryName.equals("译文")){
										isYiwen = true;
									}else if(fj.categoryName.equals("其它")){
										isQita = true;
									}else if(fj.categoryName.equals("咒语")){
										isZhouyu = true;
									}
								}
								list.add(fj);
							}
						}
						
						DBManager dbm = new DBManager(DownloadActivity.this);
						dbm.insertFjList(list);
						
						if(preferenceUtil == null){
							preferenceUtil = new PreferenceUtil(DownloadActivity.this);
						}
						// Only with a known objectId is the entry marked as downloaded in
						// preferences and the list rebuilt so the adapter can reflect it.
						if(!TextUtils.isEmpty(objectId)){
							//更新已下载过的数据 objectid等
							preferenceUtil.setDownloadIdiomId(objectId, true);
							sendCheckDataMessage(checkData_success);
						}
						
					} 
				}
				
				// Posted even when no data file was found or it was empty, so the success toast
				// appears in those cases too.
				Message message = mHandler.obtainMessage(showDownloadSuccess);
				mHandler.sendMessage(message);
			}
		});

		scanThread.start();

	}
	
	private String dataFilePath = "";
	//递归遍历文件夹
	private void getDataFilePath(File file){
		if(file.exists()){
			if (file.isFile()) { 
				if(file.getName().contains("fj.text")){
					dataFilePath = file.getPath();
				}
	        }else if(file.isDirectory()){
	        	File[] files = file.listFiles();
	        	if(files != null){
	        		for (int i = 0; i < files.length; i++) {  
	        			getDataFilePath(files[i]);
	                }  
	        	}
	        }
		}
		
	}

	
	private DownloadEntry currentDownload;
	private String objectId;
	private void makeCacheDir() {
		File file = new File(Constant.CACHE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * When storage is mounted, returns true after the cache directory exists; otherwise a dialog
	 * opens whose confirm button closes the activity.
	 */
	private boolean checkSdCard() {
		boolean flag;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			makeCacheDir();
			flag = true;
		} else {
			promptNoSd();
			flag = false;
		}

		return flag;
	}

	private void promptNoSd() {
		mMaterialDialog.setTitle("提示")
				.setMessage(
						"非常抱歉！\n您不能正常使用该功能，可能是以下原因所导致。\n⑴未检测到你手机里的存储卡设备。\n⑵软件经过其他人所修改导致安装文件时出错。")
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(getResources().getString(R.string.confirm), new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
						finish();
					}
				}).show();
	}

	/**
	 * Views must exist before checkData, because its result messages touch viewFlipper and
	 * listview.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_lection);
		preferenceUtil = new PreferenceUtil(this);
		initView();
		checkSdCard();
		checkData();
	}
	
	/**
	 * Adds one to the entry's count and sends it to the server as a string (12 becomes "13"); the
	 * server's answer is ignored. A count that cannot be read as a number throws on this thread.
	 */
	private void update(){
		if (currentDownload != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String downloadCount = String.valueOf(Integer.valueOf(currentDownload.downloadCount) + 1);
					CLection clection = new CLection();
					clection.setDownloadCount(downloadCount);
					clection.update(currentDownload.objectId, new UpdateListener() {

						@Override
						public void done(BmobException e) {
						}
					});
				}
			}).start();
		}
	}

	private void initView() {
		// 通用部分
		findViewById(R.id.downloadAllMusic).setVisibility(View.GONE);
		AlwaysMarqueeTextView alm = (AlwaysMarqueeTextView) findViewById(R.id.download_jingwen_prompt);
		// Alpha 100 of 255 leaves the prompt background partly transparent.
		alm.getBackground().setAlpha(100);
		musicLayout = (RelativeLayout) findViewById(R.id.musicLayout);
		preferenceUtil = new PreferenceUtil(this);
		listview = (ListView) findViewById(R.id.listview);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);


		// 出错部分
		load_fail_layout = (RelativeLayout) findViewById(R.id.load_fail_layout);
		// Any touch on the error page goes back to page 0 and repeats the query; returning false
		// leaves the event to the view.
		load_fail_layout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				viewFlipper.setDisplayedChild(0);
				checkData();
				return false;
			}
		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getResources().getString(R.string.DownloadActivity));
		back = (ImageButton) findViewById(R.id.back);
		// Only changes the button's highlight on press and release; the click listener below does
		// the navigation.
		back.setOnTouchListener(new OnTouchListener() {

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
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backClick();
			}
		});

	}


	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * The back key is consumed here and routed to backClick; all other keys keep the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClick();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Wraps a checkData message with the given outcome code in arg1.
	 */
	private void sendCheckDataMessage(int arg1) {
		Message message = mHandler.obtainMessage(checkData);
		message.arg1 = arg1;
		mHandler.sendMessage(message);
	}

	/**
	 * A null list means failure and an empty one means no data. Rows without a title or zip URL
	 * are skipped, so a non-empty result can still show an empty list on page 3.
	 */
	private void parse(List<CLection> clections) {
		if (clections != null) {
			if (clections.size() == 0) {
				sendCheckDataMessage(checkData_nodata);
			} else {
				if(downloadList == null){
					downloadList = new ArrayList<>();
				}else{
					downloadList.clear();
				}
				for (CLection clection : clections) {

					DownloadEntry downloadEntry = new DownloadEntry();
					downloadEntry.firstTitle = clection.getFirstTitle();
					downloadEntry.descript = clection.getDescript();
					if (clection.getZip() != null) {
						downloadEntry.zipUrl = clection.getZip().getFileUrl();
					}
					if (clection.getPic() != null) {
						downloadEntry.picUrl = clection.getPic().getFileUrl();
					}
					downloadEntry.objectId = clection.getObjectId();
					downloadEntry.downloadCount = clection.getDownloadCount();
					if(!TextUtils.isEmpty(downloadEntry.firstTitle) && !TextUtils.isEmpty(downloadEntry.zipUrl)){					
						downloadList.add(downloadEntry);
					}
				}
				sendCheckDataMessage(checkData_success);
			}
		} else {
			sendCheckDataMessage(checkData_fail);
		}
	}
	
	/**
	 * Without a network connection it fails at once without querying. Otherwise it asks for up to
	 * 1000 rows whose isShow is not "0"; any Bmob error is shown as failure.
	 */
	private void checkData() {
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
			sendCheckDataMessage(checkData_fail);
		} else {
				BmobQuery<CLection> bmobQuery = new BmobQuery<>();
				bmobQuery.setLimit(1000);
				bmobQuery.addWhereNotEqualTo("isShow", "0");
				bmobQuery.findObjects(new FindListener<CLection>() {
				  @Override
				  public void done(List<CLection> list, BmobException e) {
				    if(e==null){
				    	parse(list);
				    }else{
						sendCheckDataMessage(checkData_fail);
				    }
				  }
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		musicLayout.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	
	@Override
	public void zipState(boolean result) {
		Message message = mHandler.obtainMessage(parseZip);
		if(result){
			message.arg1 = parseZip_success;
			message.obj = Constant.CACHE_PATH + currentDownload.objectId;
		}else{
			message.arg1 = parseZip_fail;
		}
		mHandler.sendMessage(message);
	}
	
	private final DownloadAdapter.OnItemClickListener onItemClickListener = new DownloadAdapter.OnItemClickListener() {
		
		@Override
		public void onItemClick(View v,int pos) {
			// A missing network or a fast second tap ignores the click before any state changes.
			if(!Utils.isNetConnected(DownloadActivity.this)){
				Toast.makeText(DownloadActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				return;
			}
			if(Utils.isFastDoubleClick()){
				return;
			}
			// The selected entry is stored after the double-click check and is later read by
			// zipState and update.
			currentDownload = downloadList.get(pos);
			String downloadUrl = currentDownload.zipUrl;
			String filename = currentDownload.objectId+".zip";
			objectId = currentDownload.objectId;
			doDownLoadWork(downloadUrl,filename);
		}
	};
	
	/**
	 * Handles the donation button of the inherited menuWindow: it reads the selected payment
	 * option before closing the window and passes it to gotoDonation.
	 */
	private final OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_donation:
				String passageway = menuWindow.getRadioGroupSelectValue();
				menuWindow.dismiss();
				gotoDonation(passageway, "pay_others");
				break;
			}

		}

	};
}
