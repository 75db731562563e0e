/*
 * Runs the home screen: a grid of feature tiles, an optional ad carousel and a set of start-up
 * checks. onCreate wires the title buttons, builds the ad bar and the tiles, and registers a
 * receiver for countdown-finish and login broadcasts. It then starts two chains. The first is
 * checkUpdate, then checkGongYang, then chechGD, and each later step runs only if the one before
 * showed no dialog. The second is delayed mHandler messages that run checkAd, checkFanYin and
 * checkJingWen in turn, each only after the previous query returned rows. Results come back as
 * handler messages that rebuild the ad bar or refresh a tile badge through updateNewCount.
 */
package com.mirilio.fj;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.adapter.GrideViewAdapter;
import com.mirilio.fj.answer.AnswerActivity;
import com.mirilio.fj.bowen.BoWenActivity;
import com.mirilio.fj.confession.ConfessionListActivity;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.db.entry.CategoryEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.download.CLection;
import com.mirilio.fj.download.DownloadActivity;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicActivity;
import com.mirilio.fj.downloadmusic.offline.MyDownloadOfflineItem;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.itemmanipulationexamples.CollectionListItemActivity;
import com.mirilio.fj.itemmanipulationexamples.JingWenActivity;
import com.mirilio.fj.jyg.JygListActivity;
import com.mirilio.fj.play.PlayerMainActivity;
import com.mirilio.fj.push.MessageListActivity;
import com.mirilio.fj.push.RLWebviewActivity;
import com.mirilio.fj.search.SearchActivity;
import com.mirilio.fj.set.CountDownHelper;
import com.mirilio.fj.set.EditUserInfoActivity;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.ManageAllActivity;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.video.VideoListActivity;
import com.mirilio.fj.wallpaper.WallpaperActivity;
import com.mirilio.fj.widget.MyGridView;
import com.mirilio.fj.widget.autoscrollviewpager.AutoScrollViewPage;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.ChatMainActivity;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.wanpu.pay.PayConnect;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity {
	
	/**
	 * The receiver acts on this action after the QZ tile starts a login; it reads the int extra
	 * loginState and compares it with loginState_success.
	 */
	public static final String loginBroadcastAction = "cn.login.broadcast.action";
	public static final int loginState_error = 0;
	public static final int loginState_success = 1;
	
	private LinearLayout adLayout;
	private AutoScrollViewPage autoScrollViewPage;
	private MyGridView gridview;
	private ImageButton set;
	private ScrollView scrollView;
	private ArrayList<CategoryEntry> categoryEntryList;
	private GrideViewAdapter grideViewAdapter;
	private Dialog dialog;
	private ImageButton search;
	private ReceiverTimeFinish receiverTimeFinish;
	/**
	 * Cached by checkRegister, which fetches the current user only while this is still null; the
	 * QZ branch uses it only after checkRegister returned true, which requires it to be non-null.
	 */
	private SpecialUser specialUser;
	/**
	 * These names are both tile labels and routing keys: getCategoryEntryList stores them in the
	 * entries, and the click listener matches an entry's categoryName against them with equals, so
	 * the grid order does not affect routing.
	 */
	private final String addCategory = "佛经梵音";
	private final String addCategoryGY = "我的佛堂";
	private final String addCategoryFY = "梵音下载";
	private final String addCategoryJW = "经文下载";
	private final String addCategoryQZ = "佛友圈";
	private final String addCategorySP = "佛学视频";
	private final String addCategoryXX = "消息中心";
	private final String addCategorySC = "我的收藏";
	private final String addCategoryCHS = "忏悔室";
	private final String addCategorySH = "佛友社区";
	private final String addCategoryBZ = "佛像馆";
	private final String addCategoryBW = "博文常识";
	private final String addCategoryFL = "佛教日历";
	private final String addCategoryFJJW = "佛教经文";
	private final String addCategoryJYG = "结缘馆";
	
	/**
	 * Handler message codes. They are private final ints set from literals, so they are
	 * compile-time constants, which the switch in mHandler needs for its case labels; each value
	 * must stay distinct.
	 */
	private final int refreshFanyinNewCount = 1;
	private final int refreshJingwenNewCount = 2;
	private final int checkFanyinNewData = 3;
	private final int checkJingWenNewData = 4;
	private final int checkADNewData = 5;
	private final int refreshAd = 6;
	private final int refreshQZ = 7;
	private LinearLayout mainFrame;
	/**
	 * Ads last read from the local database by initAd; null or empty hides the ad bar.
	 */
	private List<AdEntry> listAdEntries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		
		//初始化BmobSDK
		Bmob.initialize(this, "YOUR_BMOB_APP_ID");
        PushManager.getInstance().initialize(this.getApplicationContext());
        
        //程序已经开启多少次
        int count = preferenceUtil.getStartCount(CategoryActivity.this);
        preferenceUtil.setStartCount(this, count + 1);
        
        set = (ImageButton) findViewById(R.id.set);
        // Highlights the button while pressed and clears it on release; returning false leaves the
        // event unconsumed, so the click listener below still fires.
        set.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(CategoryActivity.this.getResources().getColor(R.color.titleBarBtnSelectColor));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(CategoryActivity.this.getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
        set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoSetActivity();
			}
		});
        
        search = (ImageButton) findViewById(R.id.search);
        // Same press highlight as the settings button; returning false keeps the click working.
        search.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(CategoryActivity.this.getResources().getColor(R.color.titleBarBtnSelectColor));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(CategoryActivity.this.getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
        search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(CategoryActivity.this, SearchActivity.class);
				startActivity(i);
				CategoryActivity.this.enterActivityAnim();
			}
		});
        
        mainFrame = (LinearLayout) findViewById(R.id.mainFrame);
        // initAd shows the ads already saved in the local database at once; checkAd replaces them
        // later only if the server has a newer set.
        initAd();
        initGridView();
        
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        //获取焦点
		final View view = findViewById(R.id.focusView);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
		// Registered for the whole life of the activity and removed in onDestroy; it reacts to the
		// countdown-finish action and to login results.
		receiverTimeFinish = new ReceiverTimeFinish();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CountDownHelper.CountDownFinishAction);
        intentFilter.addAction(loginBroadcastAction);
        registerReceiver(receiverTimeFinish, intentFilter);
        // initgdCoin must run before checkUpdate, because the prompt chain may end in chechGD,
        // which reads gdCoin.
        initgdCoin();
        checkUpdate();
        // Starts the network chain one second later: checkAd, then checkFanYin, then checkJingWen,
        // each queued by the one before.
        sendMessageAd();
        FApplication.getInstance().iscloseCheatLayoutShow=true;
		FApplication.getInstance().isclosePromptLayoutShow=true;
	      //统计活跃度
        saveActiviNum();
	}
	
	/*
	 * 初始化广告栏
	 */
	private void initAd(){
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		listAdEntries = dbManager.getAllAd();
		// With no ads the bar is hidden and no pager is created, which is why onPause and onResume
		// check autoScrollViewPage for null.
		if(listAdEntries == null || listAdEntries.size() == 0){
			adLayout.setVisibility(View.GONE);
		}else{
			adLayout.setVisibility(View.VISIBLE);
			// Called from onCreate and again on each refreshAd message; removing the old views
			// keeps repeated calls from stacking carousels.
			adLayout.removeAllViews();
			autoScrollViewPage = new AutoScrollViewPage(this, listAdEntries);
			adLayout.addView(autoScrollViewPage.getView());
		}
	}
	
	/**
	 * Without a connection nothing is queried and the rest of the network chain does not start.
	 */
	private void checkAd(){
		if(Utils.isNetConnected(this)){
			BmobQuery<AdEntry> bmobQuery = new BmobQuery<AdEntry>();
			bmobQuery.setLimit(5);
			// Asks for at most five ads whose isShow is "1", newest first.
			bmobQuery.addWhereEqualTo("isShow", "1");
			bmobQuery.order("-createdAt");
			bmobQuery.findObjects(new FindListener<AdEntry>() {
				
				@Override
				public void done(List<AdEntry> list, BmobException e) {
					if(e == null && list != null && list.size() > 0){
						String lastCreatTime = preferenceUtil.getadLastCreatTime();
						// Only the newest row's createdAt is compared with the stored value, so
						// the local ads are replaced only when the newest server ad differs; a
						// change to an older row alone is not picked up.
						if(!lastCreatTime.equals(list.get(0).getCreatedAt())){
							preferenceUtil.setadLastCreatTime(list.get(0).getCreatedAt());
							// Each server row is copied field by field into a plain AdEntry for
							// the local database; the image file is turned into its URL and the
							// server object id becomes id.
							List<AdEntry> newAd = new ArrayList<AdEntry>();
							for (int i = 0; i < list.size(); i++) {
								AdEntry adEntry = new AdEntry();
								adEntry.adClickCount = list.get(i).adClickCount;
								adEntry.adClickUrl = list.get(i).adClickUrl;
								adEntry.adImageUrl = list.get(i).adImage.getFileUrl();
								adEntry.adTitle = list.get(i).adTitle;
								adEntry.createdTime = list.get(i).getCreatedAt();
								adEntry.isReward = list.get(i).isReward;
								adEntry.isShow = list.get(i).isShow;
								adEntry.id = list.get(i).getObjectId();
								newAd.add(adEntry);
								}
								// Delete then insert replaces the whole local table, so it holds
								// exactly the rows of this query.
								dbManager.deleteAllAd();
								dbManager.insertAd(newAd);
								//更新数据
								Message message = mHandler.obtainMessage(CategoryActivity.this.refreshAd);
								mHandler.sendMessage(message);
							}
							// The fan-yin check is queued whether or not the ads changed, but only
							// when this query succeeded with at least one row; an error or an
							// empty result ends the chain here.
							sendMessageForFanyin();
					}
				}
			});
		}
	}
	
	private void initGridView(){
		gridview = (MyGridView) findViewById(R.id.gridview);
		// A transparent selector removes the default press highlight of the grid items.
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// getCategoryEntryList also fills the categoryEntryList field that the click listener and
		// updateNewCount read.
		grideViewAdapter = new GrideViewAdapter(this, getCategoryEntryList());
		gridview.setAdapter(grideViewAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				 // Compares the clicked entry's name with each constant in turn; a name that
				 // matches none does nothing. The analytics event id is the constant's field name
				 // and its label is the tile name.
				 if(addCategory.equals(categoryEntryList.get(position).categoryName)){
						Intent i = new Intent();
						i.setClass(CategoryActivity.this, PlayerMainActivity.class);
						startActivity(i);
						enterActivityAnim();
						MobclickAgent.onEvent(getApplicationContext(), "addCategory",
								categoryEntryList.get(position).categoryName);
					}else if(addCategoryGY.equals(categoryEntryList.get(position).categoryName)){
						gotoGongYangActivity();
						MobclickAgent.onEvent(getApplicationContext(), "addCategoryGY",
								categoryEntryList.get(position).categoryName);
					}else if(addCategoryFY.equals(categoryEntryList.get(position).categoryName)){
						// Download tiles need a connection; opening one also zeroes the stored
						// new-item count and the tile's badge, which checkFanYin or checkJingWen
						// had raised.
						if(Utils.isNetConnected(CategoryActivity.this)){
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, DownloadMusicActivity.class);
							startActivity(i);
							enterActivityAnim();
							preferenceUtil.setFanyinNewCount(0);
							updateNewCount(addCategoryFY, 0);
							MobclickAgent.onEvent(getApplicationContext(), "addCategoryFY",
									categoryEntryList.get(position).categoryName);
						}else{
							showToast(R.string.network_isnot_available);
							}
					}else if(addCategoryJW.equals(categoryEntryList.get(position).categoryName)){
						if(Utils.isNetConnected(CategoryActivity.this)){
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, DownloadActivity.class);
							startActivity(i);
							enterActivityAnim();
							preferenceUtil.setJingwenNewCount(0);
							updateNewCount(addCategoryJW, 0);
							MobclickAgent.onEvent(getApplicationContext(), "addCategoryJW",
									categoryEntryList.get(position).categoryName);
						}else{
							showToast(R.string.network_isnot_available);
							}
					}else if(addCategorySP.equals(categoryEntryList.get(position).categoryName)){
						if(Utils.isNetConnected(CategoryActivity.this)){
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, VideoListActivity.class);
							i.putExtra("categoryName", "佛学视频");
							startActivity(i);
							enterActivityAnim();
							MobclickAgent.onEvent(getApplicationContext(), "addCategorySP",
									categoryEntryList.get(position).categoryName);
						}else{
							showToast(R.string.network_isnot_available);
							}
					}else if(addCategoryQZ.equals(categoryEntryList.get(position).categoryName)){
						 // Four outcomes. With no connection, a toast appears. With an IM session
						 // already logged in, the user goes once to EditUserInfoActivity if there
						 // is no head icon, and otherwise to ChatMainActivity. With no session, a
						 // bound and active account starts a login and waits for the broadcast.
						 // Any other account gets a phone-binding dialog.
						 if(Utils.isNetConnected(CategoryActivity.this)){
							 if (DemoHelper.getInstance().isLoggedIn()) {
								 if(isGotoUploadHeader()){
										preferenceUtil.setIsPromptUploadHeader(true);
										Intent intent = new Intent();
										intent.setClass(CategoryActivity.this, EditUserInfoActivity.class);
										startActivity(intent);
										enterActivityAnim();
									}else{
										EMClient.getInstance().chatManager().loadAllConversations();
										EMClient.getInstance().groupManager().loadAllGroups();
										Intent intent = new Intent();
										intent.setClass(CategoryActivity.this, ChatMainActivity.class);
										startActivity(intent);
										enterActivityAnim();
										MobclickAgent.onEvent(getApplicationContext(), "addCategoryQZ",
												categoryEntryList.get(position).categoryName);
										//发送消息，去除最新消息指示
										Message message = mHandler.obtainMessage(refreshQZ);
										message.arg1 = 0;
										mHandler.sendMessageDelayed(message, 1000);
									}
		            	}else{
		            		if(checkRegister()){
		            			// Set before the login starts so that ReceiverTimeFinish acts on
		            			// the next login broadcast; the receiver resets it after one
		            			// result.
		            			isShowLoginState =true;
                        	showLoading("正在登录加载中...", true);
                        	// When getRegisterHX returns "1", loginIm runs on a new background
                        	// thread; otherwise registerToHx is called directly on this thread.
                        	if("1".equals(specialUser.getRegisterHX())){
		                        new Thread(new Runnable() {
		                            public void run() {
		                            	FApplication.getInstance().loginIm(specialUser);
		                            }
		                        }).start();
                        	}else{
                        		FApplication.getInstance().registerToHx(specialUser);
                        	}
                        	}else{
                        		// The negative button opens LoginActivity with fromSet and
                        		// isHidenSkip set; the positive one only closes the dialog.
                        		mMaterialDialog.setTitle("手机绑定提示")
		                    	.setMessage("请先进入设置中绑定手机号才可以进入佛友圈!").setCanceledOnTouchOutside(false)
		                    	.setNegativeButton("去绑定", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										Intent i = new Intent();
										i.setClass(CategoryActivity.this, LoginActivity.class);
										i.putExtra("fromSet", true);
										i.putExtra("isHidenSkip", true);
										startActivity(i);
										enterActivityAnim();
									}
								})
								.setPositiveButton(getResources().getString(R.string.cancel),  new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								})
		                    	.show();
                        	}
		            	  }
		            }else{
						showToast(R.string.network_isnot_available);
		            }
							
					}else if(addCategoryXX.equals(categoryEntryList.get(position).categoryName)){
						Intent i = new Intent();
						// The head-icon prompt can divert this tile too; because the prompt flag
						// is then set, the next click opens MessageListActivity.
						if(isGotoUploadHeader()){
							preferenceUtil.setIsPromptUploadHeader(true);
							i.setClass(CategoryActivity.this, EditUserInfoActivity.class);
						}else{
							i.setClass(CategoryActivity.this, MessageListActivity.class);
							i.putExtra("categoryName", getString(R.string.message_push));
							i.putExtra("isFromChatMessage", true);
						}
						startActivity(i);
						enterActivityAnim();
						MobclickAgent.onEvent(getApplicationContext(), "addCategoryXX",
								categoryEntryList.get(position).categoryName);
					}else if(addCategorySC.equals(categoryEntryList.get(position).categoryName)){
						Intent i = new Intent();
						i.setClass(CategoryActivity.this, CollectionListItemActivity.class);
						startActivity(i);
						enterActivityAnim();
						MobclickAgent.onEvent(getApplicationContext(), "addCategorySC",
								categoryEntryList.get(position).categoryName);
					}else if(addCategoryCHS.equals(categoryEntryList.get(position).categoryName)){
						 // This tile checks the connection at click time and shows the network
						 // toast instead of opening.
						 if(Utils.isNetConnected(CategoryActivity.this)){
							 Intent i = new Intent();
								i.setClass(CategoryActivity.this, ConfessionListActivity.class);
								i.putExtra("categoryName", "忏悔室");
								startActivity(i);
								enterActivityAnim();
								MobclickAgent.onEvent(getApplicationContext(), "addCategoryCHS",
										categoryEntryList.get(position).categoryName);
		            }else{
						showToast(R.string.network_isnot_available);
		            }
					}else if(addCategorySH.equals(categoryEntryList.get(position).categoryName)){
						Intent i = new Intent();
						i.setClass(CategoryActivity.this, AnswerActivity.class);
						i.putExtra("categoryName", "佛友社区");
						startActivity(i);
						enterActivityAnim();
						MobclickAgent.onEvent(getApplicationContext(), "addCategorySH",
								categoryEntryList.get(position).categoryName);
					}else if(addCategoryBZ.equals(categoryEntryList.get(position).categoryName)){
						if(Utils.isNetConnected(CategoryActivity.this)){
						Intent i = new Intent();
						i.setClass(CategoryActivity.this, WallpaperActivity.class);
						i.putExtra("title", "佛像馆");
						startActivity(i);
						enterActivityAnim();
						MobclickAgent.onEvent(getApplicationContext(), "addCategoryBZ",
								categoryEntryList.get(position).categoryName);
						}else{
							showToast(R.string.network_isnot_available);
			            }
					}else if(addCategoryBW.equals(categoryEntryList.get(position).categoryName)){
						
						if(Utils.isNetConnected(CategoryActivity.this)){
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, BoWenActivity.class);
							i.putExtra("categoryName", "博文常识");
							startActivity(i);
							enterActivityAnim();
							MobclickAgent.onEvent(getApplicationContext(), "addCategoryBW",
									categoryEntryList.get(position).categoryName);
						}else{
							showToast(R.string.network_isnot_available);
	            }
						
					}else if(addCategoryFL.equals(categoryEntryList.get(position).categoryName)){
	        				// Opens RLWebviewActivity without checking the connection first.
	        				Intent i = new Intent();
	        				i.setClass(CategoryActivity.this, RLWebviewActivity.class);
	        				i.putExtra("title", "佛教日历");
	        				startActivity(i);
	        				enterActivityAnim();
	        				MobclickAgent.onEvent(getApplicationContext(), "addCategoryFL",
	        						categoryEntryList.get(position).categoryName);
	        			}else if(addCategoryFJJW.equals(categoryEntryList.get(position).categoryName)){
	        				
	        				Intent i = new Intent();
	        				i.setClass(CategoryActivity.this, JingWenActivity.class);
	        				i.putExtra("categoryName", "佛教经文");
	        				
	        				// The names are read from the local database at click time, so
	        				// JingWenActivity receives its current contents.
	        				ArrayList<String> categoryNameArray = dbManager.getAllFjCategory();
	        				i.putStringArrayListExtra("categoryNameArray", categoryNameArray);
	        				startActivity(i);
	        				enterActivityAnim();
	        				MobclickAgent.onEvent(getApplicationContext(), "addCategoryFJJW",
	        						categoryEntryList.get(position).categoryName);
	        				
	        			}else if(addCategoryJYG.equals(categoryEntryList.get(position).categoryName)){
							if(Utils.isNetConnected(CategoryActivity.this)){
								Intent i = new Intent();
								i.setClass(CategoryActivity.this, JygListActivity.class);
								i.putExtra("categoryName", "结缘馆");
								startActivity(i);
								enterActivityAnim();
								MobclickAgent.onEvent(getApplicationContext(), "addCategoryJYG",
										categoryEntryList.get(position).categoryName);
							}else{
								showToast(R.string.network_isnot_available);
							}
						}
				 
			}

		});
	}
	
	/**
	 * Returns true only when the head-icon prompt has not yet been marked as shown, a current user
	 * exists, and its head icon URL is null or empty; a toast is shown in that case. Callers that
	 * get true set the flag, so later calls return false while the flag stays set.
	 */
	private boolean isGotoUploadHeader(){
		if(!preferenceUtil.getIsPromptUploadHeader()){
			SpecialUser currentUser = getCurrentUser(this);
			if(currentUser != null){
				if(TextUtils.isEmpty(currentUser.getHeadIconUrl())){
					 showToast("请先设置头像和昵称!");
					 return true;
				}else{
					 return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * 提示登录去领取功德
	 */
	private void chechGD(){
		// Runs only while the largeGD preference is empty. The dialog appears only when gdCoin is
		// between 1000 and 50000 inclusive and no user is logged in, and the flag is written only
		// then. For example, a gdCoin of 800 leaves the flag empty, so the check repeats on the
		// next launch, while a dialog once shown never repeats.
		if(TextUtils.isEmpty(preferenceUtil.getlargeGD())){
			if(gdCoin >= 1000 && gdCoin <= 50000){
				final SpecialUser specialUser = getCurrentUser(this);
				if(specialUser == null){
					mMaterialDialog.setTitle("功德值安全提示")
			       	.setMessage(getResources().getString(R.string.large_gd))
			       	.setCanceledOnTouchOutside(false)
			       	.setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, LoginActivity.class);
							i.putExtra("isHidenSkip", true);
							startActivity(i);
							enterActivityAnim();
						}
					})
					.setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
						}
					})
			       	.show();	
				preferenceUtil.setlargeGD("1");
				}
			}
			
		}
	}
	
	/**
	 * 检查供养是否到期
	 */
	private void checkGongYang(){
		// Walks the local entries until one has a huaping, fruit or xiang start time that
		// isTimeOut reports as expired. That entry triggers one dialog, has its expired times
		// cleared and is saved. The next iteration then breaks, so each call prompts for and
		// clears at most one entry. Only when no entry expired does the chain continue to chechGD.
		boolean isPrompt = false;
		List<GongYangEntry> gongYangEntries = dbManager.getAllGongYangEntry();
		if(gongYangEntries != null && gongYangEntries.size() > 0){
			for (int i = 0; i < gongYangEntries.size(); i++) {
				GongYangEntry gongYangEntry = gongYangEntries.get(i);
				String huaping_startTime = gongYangEntry.huaping_startTime;
				String fruit_startTime = gongYangEntry.fruit_startTime;
				String xiang_startTime = gongYangEntry.xiang_startTime;
				if(isPrompt){
					break;
				}
				if(!(isTimeOut(huaping_startTime) || isTimeOut(fruit_startTime) || isTimeOut(xiang_startTime))){
					continue;
				}
				isPrompt = true;
				mMaterialDialog.setTitle("恭敬礼佛")
		       	.setMessage(getResources().getString(R.string.xiuxing_lifo_expire))
		       	.setCanceledOnTouchOutside(false)
		       	.setNegativeButton("我的佛堂", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
						gotoGongYangActivity();
					}
				})
				.setPositiveButton("阿弥陀佛", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
					}
				})
		       	.show();
				
				// Only the timed-out fields are set to an empty string; fields still within time
				// keep their start times.
				if(isTimeOut(huaping_startTime)){
					gongYangEntry.huaping_startTime = "";
				}
				if(isTimeOut(fruit_startTime)){
					gongYangEntry.fruit_startTime = "";
				}
				if(isTimeOut(xiang_startTime)){
					gongYangEntry.xiang_startTime = "";
				}
				dbManager.updateGongYangEntry(gongYangEntry);
				
			}
		}
		if(!isPrompt){
			chechGD();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back is always consumed, with true returned, and replaced by the exit flow; other
	        // keys keep their default handling.
	        boolean flag = true;
			if(keyCode == KeyEvent.KEYCODE_BACK){
				showExit();
			}else{
				flag=super.onKeyDown(keyCode, event);
			}
			
			return flag;
	}
	
	private void showExit() {
		// While FApplication lists offline music downloads, the user is warned first. A confirmed
		// exit finishes this activity, stops playback and exits all tracked activities. With
		// nothing downloading, exit runs instead.
		List<MyDownloadOfflineItem> offlineDownloadingItems = FApplication.offlineDownloadMusicEntries;
		if(offlineDownloadingItems != null && offlineDownloadingItems.size() >0){
			mMaterialDialog.setTitle("提示")
			.setMessage("梵音正在后台下载中,退出应用将停止下载!").setCanceledOnTouchOutside(true)
			.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
					CategoryActivity.this.finish();
					mediaPlayerManager.stop();
					ManageAllActivity.getManageAllActivityInstance().exitAllActivity(CategoryActivity.this, false);
				}
			})
			.setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
				}
			})
			.show();
		}else{
			exit();
		}
	}
	
	/**
     * 退出
     */
    private void exit() {
	    	// Confirm opens a chooser for the market details page of this package; exit finishes
	    	// this activity and stops playback. Unlike the download warning in showExit, this path
	    	// does not call exitAllActivity.
	    	mMaterialDialog.setTitle("提示")
			.setMessage("如果您喜欢我们的应用,请您给我们评价一个支持一下吧!").setCanceledOnTouchOutside(true)
			.setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
					String marketUrl = "market://details?id=" + getPackageName();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse(marketUrl));
					startActivity(Intent.createChooser(marketIntent, "请选择应用市场"));
				}
			})
			.setPositiveButton(getResources().getString(R.string.exit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
					CategoryActivity.this.finish();
					mediaPlayerManager.stop();
				}
			})
			.show();

    }
    
    private void xiaomiExit(){
    	mMaterialDialog.setTitle("提示")
		.setMessage("确定退出?").setCanceledOnTouchOutside(true)
		.setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMaterialDialog.dismiss();
				CategoryActivity.this.finish();
				mediaPlayerManager.stop();
			}
		})
		.setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMaterialDialog.dismiss();
			}
		})
		.show();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		 // autoScrollViewPage is null when no ads were loaded; otherwise its pager is paused here
		 // and resumed in onResume.
		 if(autoScrollViewPage != null){
			autoScrollViewPage.getViewPager().onPause();
		 }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets mainFrame's background back to white each time the screen returns to the
		// foreground.
		mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
		 if(autoScrollViewPage != null){
			autoScrollViewPage.getViewPager().onResume();
		 }
	}
	
	/**
	 * 检查软件更新
	 */
	private void checkUpdate(){
		boolean isUpdate =false;
		// With a stored version code of 0 or an empty update URL, no update prompt is shown.
		if(preferenceUtil.getLastVersionCode() != 0 && !TextUtils.isEmpty(preferenceUtil.getUpdateUrl())){
			if(preferenceUtil.getLastVersionCode() > Utils.getAppVersionCode(this)){
				// The prompt repeats at most once per 24 hours (1000 * 60 * 60 * 24 = 86,400,000
				// ms), unless the stored version is five or more ahead. The time is stored before
				// the prompt is shown, so a dismissed prompt still waits a full day.
				if((System.currentTimeMillis() - preferenceUtil.getLastShowUpdate()) > 1000 * 60 * 60 * 24){
					preferenceUtil.setLastShowUpdate(System.currentTimeMillis());
					isUpdate = true;
					showUpdate();
				}else if((preferenceUtil.getLastVersionCode() - Utils.getAppVersionCode(this)) >= 5){
					isUpdate = true;
					showUpdate();
				}
			}
		}
		//检查供养是否到期
		if(!isUpdate){
			checkGongYang();
		}
	}
	
    /**
     * True only between starting a QZ login and receiving its broadcast; a login broadcast that
     * arrives while it is false closes the loading view but opens nothing.
     */
    private boolean isShowLoginState = false;
    
	/**
	 * Returns true when a user name is stored in preferences and the cached or freshly fetched
	 * current user exists with a userState other than "0"; a null userState counts as active,
	 * because "0".equals(null) is false.
	 */
	private boolean checkRegister(){
		boolean isDisplay =false;
		if(!TextUtils.isEmpty(FApplication.getInstance().preferenceUtil.getUserName(CategoryActivity.this))){
			if(specialUser == null){
				specialUser = getCurrentUser(CategoryActivity.this);
			}
			if(specialUser != null && !"0".equals(specialUser.getUserState())){
				isDisplay =true;
			}
		}
		return isDisplay;
	}
	
	/**
	 * 统计用户活跃
	 */
	private void saveActiviNum() {
		try {
			// getCurrentUser gives the logged-in user or null. increment adds 1 to activiNum on
			// the update sent next, and the empty listener ignores the result. Any exception is
			// printed and swallowed, so a failure here does not stop the screen from starting.
			SpecialUser userObject = BmobUser.getCurrentUser(SpecialUser.class);
			if (userObject != null) {
				userObject.increment("activiNum", 1);
				userObject.update(new UpdateListener() {

					@Override
					public void done(BmobException e) {
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 初始化数据
	 */
	protected ArrayList<CategoryEntry> getCategoryEntryList(){
		// Builds a new list on each call and stores it in categoryEntryList; list order is grid
		// order. QZ is included only for a current user whose registerHX is "1", giving 15 tiles
		// with it and 14 without.
		categoryEntryList = new ArrayList<CategoryEntry>();
		List<String> categoryName = new ArrayList<String>();
		
		categoryName.add(addCategoryFJJW);
		categoryName.add(addCategory);
		categoryName.add(addCategoryGY);
		categoryName.add(addCategoryFY);
		categoryName.add(addCategoryJW);
		SpecialUser specialUser = getCurrentUser(CategoryActivity.this);
		if(specialUser != null && "1".equals(specialUser.getRegisterHX())){
			categoryName.add(addCategoryQZ);
		}
		categoryName.add(addCategorySP);
		categoryName.add(addCategoryCHS);
		categoryName.add(addCategorySH);
		categoryName.add(addCategoryJYG);
		categoryName.add(addCategoryBZ);
		categoryName.add(addCategoryBW);
		categoryName.add(addCategoryXX);
		categoryName.add(addCategorySC);
		categoryName.add(addCategoryFL);
		
		
		// Each name gets its icon. Only FY and JW read a stored new-item count; the others keep
		// the CategoryEntry default. A name added above needs an icon branch here and a route in
		// the click listener.
		for(int i=0;i<categoryName.size();i++){
			CategoryEntry categoryEntry = new CategoryEntry();
			categoryEntry.categoryName = categoryName.get(i);
			if(categoryName.get(i).equals(addCategory)){
				categoryEntry.resourceId = R.drawable.fjfy;
			}else if(categoryName.get(i).equals(addCategoryGY)){
				categoryEntry.resourceId = R.drawable.gjlf;
			}else if(categoryName.get(i).equals(addCategoryFJJW)){
				categoryEntry.resourceId = R.drawable.fj;
			}else if(categoryName.get(i).equals(addCategoryFY)){
				categoryEntry.resourceId = R.drawable.fyxz;
				categoryEntry.newCount = preferenceUtil.getFanyinNewCount();
			}else if(categoryName.get(i).equals(addCategoryJW)){
				categoryEntry.resourceId = R.drawable.jwxz;
				categoryEntry.newCount = preferenceUtil.getJingwenNewCount();
			}else if(categoryName.get(i).equals(addCategoryQZ)){
				categoryEntry.resourceId = R.drawable.fyq;
			}else if(categoryName.get(i).equals(addCategorySP)){
				categoryEntry.resourceId = R.drawable.sp;
			}else if(categoryName.get(i).equals(addCategoryCHS)){
				categoryEntry.resourceId = R.drawable.chs;
			}else if(categoryName.get(i).equals(addCategorySH)){
				categoryEntry.resourceId = R.drawable.sh;
			}else if(categoryName.get(i).equals(addCategoryJYG)){
				categoryEntry.resourceId = R.drawable.jyg;
			}else if(categoryName.get(i).equals(addCategoryBZ)){
				categoryEntry.resourceId = R.drawable.bz;
			}else if(categoryName.get(i).equals(addCategoryBW)){
				categoryEntry.resourceId = R.drawable.bw;
			}else if(categoryName.get(i).equals(addCategoryXX)){
				categoryEntry.resourceId = R.drawable.message;
			}else if(categoryName.get(i).equals(addCategorySC)){
				categoryEntry.resourceId = R.drawable.wdsc;
			}else if(categoryName.get(i).equals(addCategoryFL)){
				categoryEntry.resourceId = R.drawable.fjrl;
			}
			categoryEntryList.add(categoryEntry);
		}
		return categoryEntryList;
	}
	
	/**
	 * Counts the CLection rows on the server, capped at 1000 by the query limit, and compares the
	 * count with the stored total. Only growth counts. For example, a stored total of 40, a server
	 * count of 45 and a pending badge of 3 give newCount 5 and totalNewCount 8; both totals are
	 * stored and the tile is refreshed via mHandler. An equal or smaller count changes nothing.
	 * This is the last step of the network chain.
	 */
	private void checkJingWen(){
		if(Utils.isNetConnected(CategoryActivity.this)){
			
			BmobQuery<CLection> bmobQuery = new BmobQuery<CLection>();
			bmobQuery.setLimit(1000);
			bmobQuery.findObjects(new FindListener<CLection>() {
				
				@Override
				public void done(List<CLection> list, BmobException e) {
					if(e == null && list != null && list.size() > 0){
						int count = list.size();
						int lastJingWenCountAll = preferenceUtil.getJingwenCountAll();
						if(count > lastJingWenCountAll){
							preferenceUtil.setJingwenCountAll(count);
							
							int newCount = count - lastJingWenCountAll;
							int totalNewCount = newCount + preferenceUtil.getJingwenNewCount();
							preferenceUtil.setJingwenNewCount(totalNewCount);
							Message message = mHandler.obtainMessage(CategoryActivity.this.refreshJingwenNewCount);
							message.arg1 = totalNewCount;
							mHandler.sendMessage(message);
						}

					}
				}
			});
		}
	}
	
	/**
	 * Same counting as checkJingWen, over CMusic rows. After any successful, non-empty result,
	 * even one whose count did not grow, it queues the jing-wen check.
	 */
	private void checkFanYin(){
		if(Utils.isNetConnected(CategoryActivity.this)){
			BmobQuery<CMusic> bmobQuery = new BmobQuery<CMusic>();
			bmobQuery.setLimit(1000);
			bmobQuery.findObjects(new FindListener<CMusic>() {
				
				@Override
				public void done(List<CMusic> list, BmobException e) {
					if(e == null && list != null && list.size() > 0){
						int count = list.size();
						int lastFanyinCountAll = preferenceUtil.getFanyinCountAll();
						//佛经梵音更新数量
						if(count > lastFanyinCountAll){
							preferenceUtil.setFanyinCountAll(count);
							
							int newCount = count - lastFanyinCountAll;
							int totalNewCount = newCount + preferenceUtil.getFanyinNewCount();
							preferenceUtil.setFanyinNewCount(totalNewCount);
							Message message = mHandler.obtainMessage(CategoryActivity.this.refreshFanyinNewCount);
							message.arg1 = totalNewCount;
							mHandler.sendMessage(message);
						}
						sendMessageForJingwen();
					}
				}
			});
		}
	}
	
	/**
	 * Each sender posts its check code with a one-second delay; mHandler then runs the matching
	 * check method.
	 */
	private void sendMessageForFanyin(){
		Message message = mHandler.obtainMessage(CategoryActivity.this.checkFanyinNewData);
		mHandler.sendMessageDelayed(message, 1000);
	}
	
	private void sendMessageAd(){
		Message message = mHandler.obtainMessage(CategoryActivity.this.checkADNewData);
		mHandler.sendMessageDelayed(message, 1000);
	}
	
	private void sendMessageForJingwen(){
			Message message = mHandler.obtainMessage(CategoryActivity.this.checkJingWenNewData);
			mHandler.sendMessageDelayed(message, 1000);
	}
	
	/*
	 * 更新新数据
	 */
	protected void updateNewCount(String categoryName,int newCount){
		boolean isNewCount = false;
		if(categoryEntryList != null && categoryEntryList.size() > 0){
			for (int i = 0; i < categoryEntryList.size(); i++) {
				if(categoryEntryList.get(i).categoryName.equals(categoryName)){
					categoryEntryList.get(i).newCount = newCount;
					isNewCount = true;
					break;
				}
			}
		}
		if(isNewCount){
			grideViewAdapter = new GrideViewAdapter(CategoryActivity.this, categoryEntryList);
			gridview.setAdapter(grideViewAdapter);
			grideViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Created without a Looper argument while the activity is being constructed, so it is bound to
	 * that thread's looper and every case runs there; arg1 carries the new count for the three
	 * refresh codes.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case refreshFanyinNewCount:
				updateNewCount(addCategoryFY, msg.arg1);
				break;
				
			case refreshJingwenNewCount:
				updateNewCount(addCategoryJW, msg.arg1);
				break;
				
				//检查佛经梵音
			case checkFanyinNewData:
				checkFanYin();
				break;
			//检查经文
			case checkJingWenNewData:
				checkJingWen();
				break;
				//检查广告
			case checkADNewData:
				checkAd();
				break;
				//刷新广告
			case refreshAd:
				initAd();
				break;
				//刷新佛友圈新消息数
			case refreshQZ:
				updateNewCount(addCategoryQZ, msg.arg1);
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes PayConnect for this context, then unregisters the receiver that onCreate
		// registered.
		PayConnect.getInstance(this).close();
		if(receiverTimeFinish != null){
			unregisterReceiver(receiverTimeFinish);
		}
	}
	
	private class ReceiverTimeFinish extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Countdown finish stops playback and exits all tracked activities, this one included.
			if(CountDownHelper.CountDownFinishAction.equals(action)){
				mediaPlayerManager.stop();
				ManageAllActivity.getManageAllActivityInstance().exitAllActivity(CategoryActivity.this, false);
			}else if(loginBroadcastAction.equals(action)){
				// A login broadcast always closes the loading view, even when this screen did not
				// start the login.
				closeLoading();
				if(isShowLoginState){
					if(intent != null){
						// A missing loginState extra defaults to loginState_error, so only an
						// explicit success opens the chat; anything else shows a failure toast.
						if(intent.getIntExtra("loginState", CategoryActivity.loginState_error) == CategoryActivity.loginState_success){
							Intent i = new Intent();
							i.setClass(CategoryActivity.this, ChatMainActivity.class);
							startActivity(i);
						}else{
							showToast("数据加载失败!");
						}
					}
					isShowLoginState = false;
				}
			}
		}
    }
	
	private void gotoSetActivity(){
		Intent set = new Intent();
		set.setClass(this, Settings.class);
		startActivity(set);
		enterActivityAnim();
	}
	
	/**
	 * 进入我的佛堂界面
	 */
	private void gotoGongYangActivity(){
		// Shared by the GY tile and the dialog in checkGongYang.
		Intent intent = new Intent();
		intent.setClass(CategoryActivity.this, GongYangActivity.class);
		startActivity(intent);
		enterActivityAnim();
	}
	
}
