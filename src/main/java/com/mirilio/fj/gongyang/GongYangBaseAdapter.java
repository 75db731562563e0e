/*
 * Builds one altar screen as a LinearLayout: it inflates R.layout.gongyang_item, shows the
 * offerings stored in a GongYangEntry and lets the user replace them. initView wires the views,
 * starts the looping halo and candle animations, and draws each offering slot. A slot shows the
 * stored choice, or a looping AnimationDrawable when the entry is null, empty or expired. Tapping
 * a slot fills labelLayout with a horizontal picker row; picking a cell writes the new value
 * through DBManager, then redraws that slot with the same code used at load. The hosting Activity
 * must be a GongYangActivity that also implements View.OnClickListener, since it is cast to both.
 */
package com.mirilio.fj.gongyang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.MaterialDialog;

/**
 * Only the three-argument constructor runs initView. The entry, activity and dbManager it receives
 * are shared by every click handler below, and those handlers write back into the same
 * GongYangEntry object.
 */
public class GongYangBaseAdapter extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Label added beside every picker cell in initFruit, initXiang, initHuaPing and initCupWater.
	 */
	private final String mianfeijieyuan = "免费结缘";
	/**
	 * One dialog instance is reused by showAlert, checkAll and every picker. Each use sets its
	 * title, message and buttons again before calling show.
	 */
	private MaterialDialog mMaterialDialog;

	/**
	 * Null means there is no offering record. In that case onClick answers taps on the offering
	 * slots with the gongqing alert instead of a picker, and initView draws only the default
	 * animations.
	 */
	private GongYangEntry gongYangEntry;
	private Activity activity;

	private LayoutInflater inflater;
	private View view;

	/**
	 * Slot views. All except the two candles and the halo receive this view as their click
	 * listener in initView.
	 */
	private ImageView xiuxing_guangquan, xiuxing_lazhu_1, xiuxing_lazhu_2,
			xiuxing_huaping_1, xiuxing_huaping_2, xiuxing_xiang, xiuxing_cup,
			xiuxing_fruit_panzi_1, xiuxing_fruit_panzi_2, xiuxing_foxiang;
	/**
	 * The guibai_dianzi button drives the guibai frame animation in onClick; guibai itself gets no
	 * listener.
	 */
	private ImageButton guibai_dianzi;
	private ImageView guibai;

	private RelativeLayout baseLayout;
	/**
	 * The two scale animations restart each other from their end callbacks, so the halo pulses
	 * without stopping.
	 */
	private Animation smallTobigAnim, bigTosmallAnim;

	/**
	 * Every update method and every expiry reset writes the whole shared entry through this
	 * manager before redrawing.
	 */
	private DBManager dbManager;

	/**
	 * Holds the drawable from the latest guibai tap. The delayed runnable in onClick reads this
	 * field when it fires, not when it was posted.
	 */
	private AnimationDrawable guibaiAnimationDrawable;

	/**
	 * Row inside horizontalScrollView that hosts the current picker. Each picker method clears it
	 * first, and a completed choice clears it again.
	 */
	private LinearLayout labelLayout;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Request code for FoxiangActivity. The result arrives at the hosting activity's
	 * onActivityResult, not at this view.
	 */
	private final int requestFoxiang = 1;

	public Dialog dialog;

	/**
	 * Stores the collaborators before initView runs, because initView reads activity, inflater,
	 * gongYangEntry and dbManager while drawing the slots.
	 */
	public GongYangBaseAdapter(Activity activity, GongYangEntry gongYangEntry,
			DBManager dbManager) {
		super(activity);
		this.activity = activity;
		this.gongYangEntry = gongYangEntry;
		this.inflater = LayoutInflater.from(activity);
		this.dbManager = dbManager;
		initView();
	}

	/**
	 * This constructor does not call initView, so activity, inflater, dbManager and all view
	 * fields stay null. onClick and the picker methods would throw on a view built this way.
	 */
	public GongYangBaseAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GongYangEntry getGongYangEntry() {
		return gongYangEntry;
	}

	/**
	 * Only the reference changes; nothing is redrawn. The slots keep showing the previous entry
	 * until a draw method runs, while later clicks already use the new entry.
	 */
	public void setGongYangEntry(GongYangEntry gongYangEntry) {
		this.gongYangEntry = gongYangEntry;
	}

	private void initView() {
		mMaterialDialog = new MaterialDialog(activity);
		// Inflating with a null root drops the XML root's layout parameters. addView then gives
		// the inflated tree this LinearLayout's default parameters.
		view = inflater.inflate(R.layout.gongyang_item, null);
		addView(view);
		xiuxing_guangquan = (ImageView) view
				.findViewById(R.id.xiuxing_guangquan);
		smallTobigAnim = AnimationUtils.loadAnimation(activity,
				R.anim.scalate_small_big);
		bigTosmallAnim = AnimationUtils.loadAnimation(activity,
				R.anim.scalate_big_small);
		// When the shrink ends, the grow starts again. Together with the listener on
		// smallTobigAnim this forms an endless two-step loop on xiuxing_guangquan.
		bigTosmallAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				xiuxing_guangquan.startAnimation(smallTobigAnim);
			}
		});

		// Only the grow step gets a linear interpolator; the shrink keeps whatever its animation
		// resource defines.
		LinearInterpolator lin = new LinearInterpolator();
		smallTobigAnim.setInterpolator(lin);
		smallTobigAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				xiuxing_guangquan.startAnimation(bigTosmallAnim);
			}
		});

		// Starts the loop with the grow step; from here on the two listeners keep it going.
		xiuxing_guangquan.startAnimation(smallTobigAnim);

		labelLayout = (LinearLayout) view.findViewById(R.id.labelLayout);
		horizontalScrollView = (HorizontalScrollView) view
				.findViewById(R.id.horizontalScrollView);

		xiuxing_foxiang = (ImageView) view.findViewById(R.id.xiuxing_foxiang);
		// Unlike the offering slots, the foxiang image opens FoxiangActivity even when
		// gongYangEntry is null.
		xiuxing_foxiang.setOnClickListener(this);

		xiuxing_lazhu_1 = (ImageView) view.findViewById(R.id.xiuxing_lazhu_1);
		xiuxing_lazhu_2 = (ImageView) view.findViewById(R.id.xiuxing_lazhu_2);

		xiuxing_huaping_1 = (ImageView) view
				.findViewById(R.id.xiuxing_huaping_1);
		xiuxing_huaping_1.setOnClickListener(this);
		xiuxing_huaping_2 = (ImageView) view
				.findViewById(R.id.xiuxing_huaping_2);
		xiuxing_huaping_2.setOnClickListener(this);

		xiuxing_xiang = (ImageView) view.findViewById(R.id.xiuxing_xiang);
		xiuxing_xiang.setOnClickListener(this);

		xiuxing_cup = (ImageView) view.findViewById(R.id.xiuxing_cup);
		xiuxing_cup.setOnClickListener(this);

		xiuxing_fruit_panzi_1 = (ImageView) view
				.findViewById(R.id.xiuxing_fruit_panzi_1);
		xiuxing_fruit_panzi_1.setOnClickListener(this);
		xiuxing_fruit_panzi_2 = (ImageView) view
				.findViewById(R.id.xiuxing_fruit_panzi_2);
		xiuxing_fruit_panzi_2.setOnClickListener(this);

		// The candle animations start in both branches below, because no entry field controls
		// them.
		initZhuTaiAnim();
		if (gongYangEntry != null) {
			setFoXiang(gongYangEntry);
			setHuaPing(gongYangEntry);
			// Passing true marks the load path. setXiangState then skips checkAll, so no dialog
			// appears when the screen opens.
			setXiang(gongYangEntry, true);
			setFruit(gongYangEntry);
			setCupWaterState(gongYangEntry);
		} else {
			// With no entry, every timed slot shows its looping animation and the cup falls back
			// to cupTypeShow[0].
			initHuaPingAnim();
			initXiangAnim();
			initFruitAnim();
			setCupWaterState(null);
		}

		// Found through this layout rather than through view; this works because view was added as
		// a child above.
		baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
		// A tap on the altar background goes to the shrine screen, which shows or hides its music
		// and prayer buttons (GongYangActivity.onClick, R.id.baseLayout).
		baseLayout.setOnClickListener((View.OnClickListener) activity);

		guibai_dianzi = (ImageButton) findViewById(R.id.guibai_dianzi);
		guibai_dianzi.setOnClickListener(this);
		guibai = (ImageView) findViewById(R.id.guibai);
	}

	/**
	 * Returns the inflated altar tree, which is also this view's child.
	 */
	public View getView() {
		return view;
	}

	/**
	 * Shows a one-button message dialog whose confirm button only dismisses it. The call does
	 * nothing when Utils.isFastDoubleClick reports a repeat tap.
	 */
	public void showAlert(String title, String message) {
		if (!Utils.isFastDoubleClick()) {
			mMaterialDialog
					.setTitle(title)
					.setMessage(message)
					.setCanceledOnTouchOutside(false)
					.setNegativeButton(getResources().getString(R.string.confirm),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							}).show();
		}
	}

	@Override
	public void onClick(View v) {
		// The offering slots share one rule: with a null gongYangEntry they show the gongqing
		// alert, otherwise they open the matching picker in labelLayout. Ids that are not listed
		// fall into default and are ignored.
		switch (v.getId()) {
		default:
			break;
		case R.id.xiuxing_foxiang:
			Intent intent = new Intent();
			intent.setClass(activity, FoxiangActivity.class);
			// Started from the activity, so the result goes to the activity's onActivityResult
			// with requestFoxiang as the code.
			activity.startActivityForResult(intent, requestFoxiang);
			break;
		case R.id.xiuxing_huaping_1:
		case R.id.xiuxing_huaping_2:
			if (gongYangEntry == null) {
				showAlert(getResources().getString(R.string.gongqing_title), getResources().getString(
						R.string.gongqing_message));
			} else {
				initHuaPing();
			}
			break;
		case R.id.xiuxing_xiang:
			if (gongYangEntry == null) {
				showAlert(getResources().getString(R.string.gongqing_title),
						getResources().getString(R.string.gongqing_message));
			} else {
				initXiang();
			}
			break;
		case R.id.guibai_dianzi:
			if (gongYangEntry == null) {
				showAlert(getResources().getString(R.string.gongqing_title),
						getResources().getString(R.string.gongqing_message));
			} else {
				// Each tap sets the animation resource on guibai again and keeps its drawable in
				// the field for the delayed stop below.
				guibai.setVisibility(View.VISIBLE);
				guibai.setImageResource(R.drawable.imageview_guibai_anim);
				guibaiAnimationDrawable = (AnimationDrawable) guibai
						.getDrawable();
				guibaiAnimationDrawable.start();

				// One pass of the animation is the sum of its frame durations. The delay below is
				// three passes, then mHandler hides the image 700 ms later. For example, 10
				// frames of 100 ms give 1000 ms per pass, so it stops at 3000 ms and hides at 3700
				// ms.
				int duration = 0;
				for (int i = 0; i < guibaiAnimationDrawable.getNumberOfFrames(); i++) {
					duration += guibaiAnimationDrawable.getDuration(i);
				}
				// A new Handler is created on every tap and is bound to the thread running
				// onClick. Two quick taps schedule two stops, and both act on whichever drawable
				// the field holds when they fire.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// Stopping freezes the current frame. The image stays visible until
						// mHandler hides it.
						guibaiAnimationDrawable.stop();
						Message m = mHandler.obtainMessage(0);
						mHandler.sendMessageDelayed(m, 700);
					}
				}, duration * 3);
			}
			break;
		case R.id.xiuxing_cup:
			if (gongYangEntry == null) {
				showAlert(getResources().getString(R.string.gongqing_title),
						getResources().getString(R.string.gongqing_message));
			} else {
				initCupWater();
			}
			break;
		case R.id.xiuxing_fruit_panzi_1:
		case R.id.xiuxing_fruit_panzi_2:
			if (gongYangEntry == null) {
				showAlert(getResources().getString(R.string.gongqing_title),
						getResources().getString(R.string.gongqing_message));
			} else {
				initFruit();
			}
			break;
		}
	}

	/**
	 * Maps the entry's foxiang string to one of fifteen drawables by comparing it, in order, with
	 * type_foxiang_name entries 0 to 14. A null entry, an empty string or a value matching none of
	 * them leaves the current image as it is, so on first load the layout's own image stays.
	 */
	public void setFoXiang(GongYangEntry gongYangEntry) {
		if (gongYangEntry != null) {
			String foxiang = gongYangEntry.foxiang;
			if (!TextUtils.isEmpty(foxiang)) {
				if (foxiang.equals(GongYangConstant.type_foxiang_name[0])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_shijiamoni);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[1])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_anituofo);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[2])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_yaoshi);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[3])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_guanyin);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[4])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_dizang);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[5])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_wensu);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[6])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_puxian);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[7])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_nile);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[8])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_budongzun);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[9])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_dashezhi);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[10])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_darirulai);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[11])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_xukongzang);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[12])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_zhunti);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[13])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_weituo);
				} else if (foxiang.equals(GongYangConstant.type_foxiang_name[14])) {
					xiuxing_foxiang
							.setImageResource(R.drawable.xiuxing_foxiang_qianshouguanyin);
				}
			}
		}
	}

	/**
	 * Both candles use the same animation resource. Each start is posted to the view's queue, so
	 * it runs after construction finishes rather than while the view is still being built.
	 */
	private void initZhuTaiAnim() {
		xiuxing_lazhu_1.setImageResource(R.drawable.imageview_lazhu_anim);
		final AnimationDrawable animationDrawable1 = (AnimationDrawable) xiuxing_lazhu_1
				.getDrawable();
		xiuxing_lazhu_1.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable1.start();
			}
		});

		xiuxing_lazhu_2.setImageResource(R.drawable.imageview_lazhu_anim);
		final AnimationDrawable animationDrawable2 = (AnimationDrawable) xiuxing_lazhu_2
				.getDrawable();
		xiuxing_lazhu_2.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable2.start();
			}
		});
	}

	/**
	 * Default look of the huaping pair: both views run the looping animation. It is used for a
	 * null entry, a missing or expired start time, and an unknown huaping value.
	 */
	private void initHuaPingAnim() {
		xiuxing_huaping_1.setImageResource(R.drawable.imageview_huaping_anim);
		final AnimationDrawable animationDrawable1 = (AnimationDrawable) xiuxing_huaping_1
				.getDrawable();
		xiuxing_huaping_1.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable1.start();
			}
		});

		xiuxing_huaping_2.setImageResource(R.drawable.imageview_huaping_anim);
		final AnimationDrawable animationDrawable2 = (AnimationDrawable) xiuxing_huaping_2
				.getDrawable();
		xiuxing_huaping_2.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable2.start();
			}
		});
	}

	/**
	 * Chooses between the stored huaping and the default animation. An empty huaping_startTime
	 * means nothing is offered. Otherwise GongYangActivity.isTimeOut judges the start time. When
	 * it reports expiry, the start time is blanked and saved, so the next load takes the empty
	 * branch without asking again. A null entry changes nothing.
	 */
	private void setHuaPing(GongYangEntry gongYangEntry) {
		if (gongYangEntry != null) {
			String startTime = gongYangEntry.huaping_startTime;
			if (TextUtils.isEmpty(startTime)) {
				initHuaPingAnim();
			} else {
				if (((GongYangActivity) activity).isTimeOut(startTime)) {
					gongYangEntry.huaping_startTime = "";
					dbManager.updateGongYangEntry(gongYangEntry);
					initHuaPingAnim();
				} else {
					setHuaPingState(gongYangEntry);
				}
			}
		}
	}

	/**
	 * Shows the same drawable in both huaping views, chosen by matching huaping against
	 * type_huaping_name entries 0 to 7. An empty or unmatched value falls back to initHuaPingAnim.
	 */
	private void setHuaPingState(GongYangEntry gongYangEntry) {
		String huaping = gongYangEntry.huaping;
		if (!TextUtils.isEmpty(huaping)) {
			if (huaping.equals(GongYangConstant.type_huaping_name[0])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_diyongjinlian);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_diyongjinlian);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[1])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_huangjiang);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_huangjiang);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[2])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_miangui);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_miangui);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[3])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_jidanhua);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_jidanhua);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[4])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_wenshu);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_wenshu);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[5])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_hehua);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_hehua);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[6])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_yulan);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_yulan);
			} else if (huaping.equals(GongYangConstant.type_huaping_name[7])) {
				xiuxing_huaping_1
						.setImageResource(R.drawable.xiuxing_huaping_mantuoluo);
				xiuxing_huaping_2
						.setImageResource(R.drawable.xiuxing_huaping_mantuoluo);
			} else {
				initHuaPingAnim();
			}
		} else {
			initHuaPingAnim();
		}
	}

	/**
	 * Default look of the xiang slot. checkAll relies on this drawable being an AnimationDrawable
	 * to tell an unfilled slot from a chosen one.
	 */
	private void initXiangAnim() {
		xiuxing_xiang.setImageResource(R.drawable.imageview_xiang_anim);
		final AnimationDrawable animationDrawable3 = (AnimationDrawable) xiuxing_xiang
				.getDrawable();
		xiuxing_xiang.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable3.start();
			}
		});
	}

	/**
	 * Applies the same expiry rule as setHuaPing to xiang_startTime. isfirst is passed through to
	 * setXiangState and only matters while the xiang is still within its time.
	 */
	private void setXiang(GongYangEntry gongYangEntry, boolean isfirst) {
		if (gongYangEntry != null) {
			String startTime = gongYangEntry.xiang_startTime;
			if (TextUtils.isEmpty(startTime)) {
				initXiangAnim();
			} else {
				if (((GongYangActivity) activity).isTimeOut(startTime)) {
					gongYangEntry.xiang_startTime = "";
					dbManager.updateGongYangEntry(gongYangEntry);
					initXiangAnim();
				} else {
					setXiangState(gongYangEntry, isfirst);
				}
			}
		}
	}

	/**
	 * Draws one of seven xiang drawables and then, outside the load path, calls checkAll. Example:
	 * updateXiang stores type_xiang_name[2]; if isTimeOut does not report expiry, this shows
	 * xiuxing_xiang_xiaozai, and because first is false checkAll opens its dialog. An unknown
	 * value shows the animation instead, so checkAll finds an AnimationDrawable and shows nothing.
	 */
	private void setXiangState(GongYangEntry gongYangEntry, boolean first) {
		String xiang = gongYangEntry.xiang;
		if (!TextUtils.isEmpty(xiang)) {
			if (xiang.equals(GongYangConstant.type_xiang_name[0])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_pingan);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[1])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_zhihui);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[2])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_xiaozai);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[3])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_zengyuan);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[4])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_zengfu);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[5])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_qiuzi);
			} else if (xiang.equals(GongYangConstant.type_xiang_name[6])) {
				xiuxing_xiang.setImageResource(R.drawable.xiuxing_xiang_zengcai);
			} else {
				initXiangAnim();
			}
			if (!first) {
				checkAll();
			}
		} else {
			initXiangAnim();
		}
	}

	/**
	 * Default look of both fruit plates, started through post like the other slot animations.
	 */
	private void initFruitAnim() {
		xiuxing_fruit_panzi_1.setImageResource(R.drawable.imageview_fruit_anim);
		final AnimationDrawable animationDrawable4 = (AnimationDrawable) xiuxing_fruit_panzi_1
				.getDrawable();
		xiuxing_fruit_panzi_1.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable4.start();
			}
		});

		xiuxing_fruit_panzi_2.setImageResource(R.drawable.imageview_fruit_anim);
		final AnimationDrawable animationDrawable5 = (AnimationDrawable) xiuxing_fruit_panzi_2
				.getDrawable();
		xiuxing_fruit_panzi_2.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable5.start();
			}
		});
	}

	/**
	 * Unlike the other slots, the cup has no start time or use count. Only the cup name is saved
	 * before redrawing.
	 */
	private void updateCupWaterState(String cupWaterName) {
		gongYangEntry.cup = cupWaterName;
		dbManager.updateGongYangEntry(gongYangEntry);
		setCupWaterState(gongYangEntry);
	}

	/**
	 * Matches cup against type_cup_name entries 0 to 6 and shows the cupTypeShow image at the same
	 * index. A null entry, an empty cup or an unknown name all show cupTypeShow[0], so index 0
	 * doubles as the default image.
	 */
	private void setCupWaterState(GongYangEntry gongYangEntry) {
		if (gongYangEntry != null) {
			String cup = gongYangEntry.cup;
			if (!TextUtils.isEmpty(cup)) {
				if (cup.equals(GongYangConstant.type_cup_name[0])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[0]);
				} else if (cup.equals(GongYangConstant.type_cup_name[1])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[1]);
				} else if (cup.equals(GongYangConstant.type_cup_name[2])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[2]);
				} else if (cup.equals(GongYangConstant.type_cup_name[3])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[3]);
				} else if (cup.equals(GongYangConstant.type_cup_name[4])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[4]);
				} else if (cup.equals(GongYangConstant.type_cup_name[5])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[5]);
				} else if (cup.equals(GongYangConstant.type_cup_name[6])) {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[6]);
				} else {
					xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[0]);
				}
			} else {
				xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[0]);
			}
		} else {
			xiuxing_cup.setImageResource(GongYangConstant.cupTypeShow[0]);
		}
	}

	/**
	 * Applies the same expiry rule as setHuaPing to fruit_startTime, ending in either
	 * setFruitState or initFruitAnim.
	 */
	private void setFruit(GongYangEntry gongYangEntry) {
		if (gongYangEntry != null) {
			String startTime = gongYangEntry.fruit_startTime;
			if (TextUtils.isEmpty(startTime)) {
				initFruitAnim();
			} else {
				if (((GongYangActivity) activity).isTimeOut(startTime)) {
					gongYangEntry.fruit_startTime = "";
					dbManager.updateGongYangEntry(gongYangEntry);
					initFruitAnim();
				} else {
					setFruitState(gongYangEntry);
				}
			}
		}
	}

	/**
	 * Shows one of nine fruit drawables on both plates by matching fruit against type_fruit_name
	 * entries 0 to 8. An empty or unmatched value shows the animation.
	 */
	private void setFruitState(GongYangEntry gongYangEntry) {
		String fruit = gongYangEntry.fruit;
		if (!TextUtils.isEmpty(fruit)) {
			if (fruit.equals(GongYangConstant.type_fruit_name[0])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_chengzi);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_chengzi);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[1])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_apple);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_apple);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[2])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_lizhi);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_lizhi);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[3])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_taozi);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_taozi);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[4])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_putao);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_putao);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[5])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_yintao);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_yintao);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[6])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_xueli);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_xueli);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[7])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_renshen);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_renshen);
			} else if (fruit.equals(GongYangConstant.type_fruit_name[8])) {
				xiuxing_fruit_panzi_1
						.setImageResource(R.drawable.xiuxing_fruit_fotou);
				xiuxing_fruit_panzi_2
						.setImageResource(R.drawable.xiuxing_fruit_fotou);
			} else {
				initFruitAnim();
			}
		} else {
			initFruitAnim();
		}
	}

	/**
	 * Opens the dedication dialog only when the xiang slot shows a still image, which happens
	 * after setXiangState matched a known xiang; the animated default means nothing was chosen.
	 * The left button dismisses the dialog and hands a share text built from the foxiang display
	 * name to GongYangActivity.openShare. The right button only dismisses.
	 */
	private void checkAll() {
		if (!(xiuxing_xiang.getDrawable() instanceof AnimationDrawable)) {
			mMaterialDialog
					.setTitle("合十,恭敬礼佛")
					.setMessage("\n愿此香花云，\n直达三宝所，\n恳求大慈悲，\n施与众生乐。\n")
					.setCanceledOnTouchOutside(false)
					.setNegativeButton("回向给朋友",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
									((GongYangActivity) activity).openShare(
											getResources().getString(
													R.string.gongyang_huixiang,
													getFoXiangName(gongYangEntry.foxiang)),
											getResources().getString(R.string.shareWx_shareContent),
											null, false);
								}
							})
					.setPositiveButton("默默回向",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Looks up the display name by index, treating type_foxiang_name and the xiuxing_fo_name
	 * resource array as parallel, so the resource array needs at least as many entries. For
	 * example, a foxiang equal to type_foxiang_name[3] returns foxiangName[3]. A null or unmatched
	 * value returns an empty string.
	 */
	private String getFoXiangName(String foxiangPinYinName) {
		String name = "";
		String[] foxiangName = getResources().getStringArray(
				R.array.xiuxing_fo_name);
		for (int i = 0; i < GongYangConstant.type_foxiang_name.length; i++) {
			if (GongYangConstant.type_foxiang_name[i].equals(foxiangPinYinName)) {
				name = foxiangName[i];
				break;
			}
		}
		return name;
	}

	/**
	 * Records a new fruit offering: the name, the current time in milliseconds as a decimal
	 * string, and a use count of "1". isTimeOut later judges that start time. After saving,
	 * setFruit redraws through the same expiry check used at load.
	 */
	public void updateFruit(String fruitType) {
		gongYangEntry.fruit = fruitType;
		gongYangEntry.fruit_startTime = String.valueOf(System
				.currentTimeMillis());
		gongYangEntry.fruit_useTime = 1 + "";
		dbManager.updateGongYangEntry(gongYangEntry);
		setFruit(gongYangEntry);
	}

	/**
	 * Fills labelLayout with one cell per fruitType entry, shown inside horizontalScrollView. Each
	 * cell stacks the fruit image over its name from the xiuxing_lifo_gongping_fruit array, which
	 * must be at least as long as fruitType. A separate label follows each cell, so labelLayout
	 * ends up with two children per fruit.
	 */
	public void initFruit() {
		if (labelLayout != null) {
			labelLayout.removeAllViews();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each cell is a quarter of the screen width, so about four show at once; on a 1080 px
		// wide display each cell is 270 px.
		int itemWidth = dm.widthPixels / 4;
		String[] arrayName = getResources().getStringArray(
				R.array.xiuxing_lifo_gongping_fruit);
		for (int j = 0; j < GongYangConstant.fruitType.length; j++) {

			final LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setId(10 + j);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			linearLayout.setLayoutParams(params);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final ImageView imageView = new ImageView(activity);

			TextView textView = new TextView(activity);
			textView.setGravity(Gravity.CENTER);
			textView.setText(arrayName[j]);
			textView.setTextSize(10);

			TextView textView2 = new TextView(activity);
			textView2.setGravity(Gravity.CENTER);
			textView2.setTextSize(10);
			// Index j selects fruitType[j] as the picture and type_fruit_name[j] as the tag. The
			// tag string is what the click handler later stores in the entry.
			if (j == 0) {
				imageView.setImageResource(GongYangConstant.fruitType[0]);
				imageView.setTag(GongYangConstant.type_fruit_name[0]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 1) {
				imageView.setImageResource(GongYangConstant.fruitType[1]);
				imageView.setTag(GongYangConstant.type_fruit_name[1]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 2) {
				imageView.setImageResource(GongYangConstant.fruitType[2]);
				imageView.setTag(GongYangConstant.type_fruit_name[2]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 3) {
				imageView.setImageResource(GongYangConstant.fruitType[3]);
				imageView.setTag(GongYangConstant.type_fruit_name[3]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 4) {
				imageView.setImageResource(GongYangConstant.fruitType[4]);
				imageView.setTag(GongYangConstant.type_fruit_name[4]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 5) {
				imageView.setImageResource(GongYangConstant.fruitType[5]);
				imageView.setTag(GongYangConstant.type_fruit_name[5]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 6) {
				imageView.setImageResource(GongYangConstant.fruitType[6]);
				imageView.setTag(GongYangConstant.type_fruit_name[6]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 7) {
				imageView.setImageResource(GongYangConstant.fruitType[7]);
				imageView.setTag(GongYangConstant.type_fruit_name[7]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 8) {
				imageView.setImageResource(GongYangConstant.fruitType[8]);
				imageView.setTag(GongYangConstant.type_fruit_name[8]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			}
			imageView.setBackgroundDrawable(null);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeat taps caught by Utils.isFastDoubleClick are ignored. When
					// xiuxing_huaping_1 holds a drawable, a confirmation dialog comes first and
					// the choice is applied only from its use button; otherwise the choice is
					// applied at once. Either way the picker row is then cleared.
					if (!Utils.isFastDoubleClick()) {
						if (xiuxing_huaping_1.getDrawable() != null) {
							mMaterialDialog
									.setTitle(
											getResources().getString(
													R.string.prompt))
									.setMessage(
											getResources()
													.getString(
															R.string.xiuxing_lifo_nopay_fruit))
									.setCanceledOnTouchOutside(false)
									.setNegativeButton(
											getResources().getString(
													R.string.use),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
													updateFruit(imageView
															.getTag()
															.toString());
													labelLayout
															.removeAllViews();
												}
											})
									.setPositiveButton(
											getResources().getString(
													R.string.cancel),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
												}
											}).show();
						} else {
							updateFruit(imageView.getTag().toString());
							labelLayout.removeAllViews();
						}
					}
				}
			});

			linearLayout.addView(imageView);
			linearLayout.addView(textView);

			// The cell and its label are added as siblings, so cell j sits at child index 2*j and
			// its label at 2*j+1.
			labelLayout.addView(linearLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			labelLayout.addView(textView2, lp);

			horizontalScrollView.smoothScrollTo(0, horizontalScrollView
					.getChildAt(0).getLeft());
		}
	}

	/**
	 * Does the same bookkeeping as updateFruit for the xiang fields. It redraws with isfirst
	 * false, so a known xiang leads on to checkAll's dialog.
	 */
	private void updateXiang(String xiangType) {
		gongYangEntry.xiang = xiangType;
		gongYangEntry.xiang_startTime = String.valueOf(System
				.currentTimeMillis());
		gongYangEntry.xiang_useTime = 1 + "";
		dbManager.updateGongYangEntry(gongYangEntry);
		setXiang(gongYangEntry, false);
	}

	/**
	 * Builds the xiang picker the same way as initFruit: one cell per xiangType entry, names from
	 * xiuxing_lifo_gongping_xiang, and clicks routed to updateXiang.
	 */
	public void initXiang() {
		if (labelLayout != null) {
			labelLayout.removeAllViews();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int itemWidth = dm.widthPixels / 4;
		String[] arrayName = getResources().getStringArray(
				R.array.xiuxing_lifo_gongping_xiang);
		for (int j = 0; j < GongYangConstant.xiangType.length; j++) {

			final LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setId(100 + j);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			linearLayout.setLayoutParams(params);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final ImageView imageView = new ImageView(activity);

			TextView textView = new TextView(activity);
			textView.setGravity(Gravity.CENTER);
			textView.setText(arrayName[j]);
			textView.setTextSize(10);

			TextView textView2 = new TextView(activity);
			textView2.setGravity(Gravity.CENTER);
			textView2.setTextSize(10);
			if (j == 0) {
				imageView.setImageResource(GongYangConstant.xiangType[0]);
				imageView.setTag(GongYangConstant.type_xiang_name[0]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 1) {
				imageView.setImageResource(GongYangConstant.xiangType[1]);
				imageView.setTag(GongYangConstant.type_xiang_name[1]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 2) {
				imageView.setImageResource(GongYangConstant.xiangType[2]);
				imageView.setTag(GongYangConstant.type_xiang_name[2]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 3) {
				imageView.setImageResource(GongYangConstant.xiangType[3]);
				imageView.setTag(GongYangConstant.type_xiang_name[3]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 4) {
				imageView.setImageResource(GongYangConstant.xiangType[4]);
				imageView.setTag(GongYangConstant.type_xiang_name[4]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 5) {
				imageView.setImageResource(GongYangConstant.xiangType[5]);
				imageView.setTag(GongYangConstant.type_xiang_name[5]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 6) {
				imageView.setImageResource(GongYangConstant.xiangType[6]);
				imageView.setTag(GongYangConstant.type_xiang_name[6]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			}
			imageView.setBackgroundDrawable(null);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						if (xiuxing_huaping_1.getDrawable() != null) {
							mMaterialDialog
									.setTitle(
											getResources().getString(
													R.string.prompt))
									.setMessage(
											getResources()
													.getString(
															R.string.xiuxing_lifo_nopay_fruit))
									.setCanceledOnTouchOutside(false)
									.setNegativeButton(
											getResources().getString(
													R.string.use),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
													updateXiang(imageView
															.getTag()
															.toString());
													labelLayout
															.removeAllViews();
												}
											})
									.setPositiveButton(
											getResources().getString(
													R.string.cancel),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
												}
											}).show();
						} else {
							updateXiang(imageView.getTag().toString());
							labelLayout.removeAllViews();
						}
					}
				}
			});

			linearLayout.addView(imageView);
			linearLayout.addView(textView);

			labelLayout.addView(linearLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			labelLayout.addView(textView2, lp);

			horizontalScrollView.smoothScrollTo(0, horizontalScrollView
					.getChildAt(0).getLeft());
		}
	}

	/**
	 * Does the same bookkeeping as updateFruit for the huaping fields, then redraws through
	 * setHuaPing.
	 */
	private void updateHuaPing(String huapingType) {
		gongYangEntry.huaping = huapingType;
		gongYangEntry.huaping_startTime = String.valueOf(System
				.currentTimeMillis());
		gongYangEntry.huaping_useTime = 1 + "";
		dbManager.updateGongYangEntry(gongYangEntry);
		setHuaPing(gongYangEntry);
	}

	/**
	 * Builds the huaping picker like initFruit, using huapingType, names from
	 * xiuxing_lifo_gongping_flower and slightly larger text. Choices go to updateHuaPing.
	 */
	public void initHuaPing() {
		if (labelLayout != null) {
			labelLayout.removeAllViews();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int itemWidth = dm.widthPixels / 4;
		String[] arrayName = getResources().getStringArray(
				R.array.xiuxing_lifo_gongping_flower);
		for (int j = 0; j < GongYangConstant.huapingType.length; j++) {

			final LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setId(100 + j);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			linearLayout.setLayoutParams(params);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final ImageView imageView = new ImageView(activity);

			TextView textView = new TextView(activity);
			textView.setGravity(Gravity.CENTER);
			textView.setText(arrayName[j]);
			textView.setTextSize(11);

			TextView textView2 = new TextView(activity);
			textView2.setGravity(Gravity.CENTER);
			textView2.setTextSize(14);
			if (j == 0) {
				imageView.setImageResource(GongYangConstant.huapingType[0]);
				imageView.setTag(GongYangConstant.type_huaping_name[0]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 1) {
				imageView.setImageResource(GongYangConstant.huapingType[1]);
				imageView.setTag(GongYangConstant.type_huaping_name[1]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 2) {
				imageView.setImageResource(GongYangConstant.huapingType[2]);
				imageView.setTag(GongYangConstant.type_huaping_name[2]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 3) {
				imageView.setImageResource(GongYangConstant.huapingType[3]);
				imageView.setTag(GongYangConstant.type_huaping_name[3]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 4) {
				imageView.setImageResource(GongYangConstant.huapingType[4]);
				imageView.setTag(GongYangConstant.type_huaping_name[4]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 5) {
				imageView.setImageResource(GongYangConstant.huapingType[5]);
				imageView.setTag(GongYangConstant.type_huaping_name[5]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 6) {
				imageView.setImageResource(GongYangConstant.huapingType[6]);
				imageView.setTag(GongYangConstant.type_huaping_name[6]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 7) {
				imageView.setImageResource(GongYangConstant.huapingType[7]);
				imageView.setTag(GongYangConstant.type_huaping_name[7]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			}
			imageView.setBackgroundDrawable(null);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						if (xiuxing_huaping_1.getDrawable() != null) {
							mMaterialDialog
									.setTitle(
											getResources().getString(
													R.string.prompt))
									.setMessage(
											getResources()
													.getString(
															R.string.xiuxing_lifo_nopay_fruit))
									.setCanceledOnTouchOutside(false)
									.setNegativeButton(
											getResources().getString(
													R.string.use),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
													updateHuaPing(imageView
															.getTag()
															.toString());
													labelLayout
															.removeAllViews();
												}
											})
									.setPositiveButton(
											getResources().getString(
													R.string.cancel),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
												}
											}).show();
						} else {
							updateHuaPing(imageView.getTag().toString());
							labelLayout.removeAllViews();
						}
					}
				}
			});

			linearLayout.addView(imageView);
			linearLayout.addView(textView);

			labelLayout.addView(linearLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			labelLayout.addView(textView2, lp);

			horizontalScrollView.smoothScrollTo(0, horizontalScrollView
					.getChildAt(0).getLeft());
		}
	}
	
	/**
	 * Builds the cup picker like initFruit: one cell per cupType entry, with choices passed to
	 * updateCupWaterState.
	 */
	public void initCupWater() {
		if (labelLayout != null) {
			labelLayout.removeAllViews();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Cup cells are a sixth of the screen width, so a 1080 px display gives 180 px cells with
		// about six visible.
		int itemWidth = dm.widthPixels / 6;
		String[] arrayName = getResources().getStringArray(R.array.xiuxing_lifo_gongping_tea);
		for (int j = 0; j < GongYangConstant.cupType.length; j++) {

			final LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setId(1000 + j);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			linearLayout.setLayoutParams(params);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final ImageView imageView = new ImageView(activity);

			TextView textView = new TextView(activity);
			textView.setGravity(Gravity.CENTER);
			textView.setText(arrayName[j]);
			textView.setTextSize(10);

			TextView textView2 = new TextView(activity);
			textView2.setGravity(Gravity.CENTER);
			textView2.setTextSize(10);
			if (j == 0) {
				imageView.setImageResource(GongYangConstant.cupType[0]);
				imageView.setTag(GongYangConstant.type_cup_name[0]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 1) {
				imageView.setImageResource(GongYangConstant.cupType[1]);
				imageView.setTag(GongYangConstant.type_cup_name[1]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 2) {
				imageView.setImageResource(GongYangConstant.cupType[2]);
				imageView.setTag(GongYangConstant.type_cup_name[2]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 3) {
				imageView.setImageResource(GongYangConstant.cupType[3]);
				imageView.setTag(GongYangConstant.type_cup_name[3]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 4) {
				imageView.setImageResource(GongYangConstant.cupType[4]);
				imageView.setTag(GongYangConstant.type_cup_name[4]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 5) {
				imageView.setImageResource(GongYangConstant.cupType[5]);
				imageView.setTag(GongYangConstant.type_cup_name[5]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			} else if (j == 6) {
				imageView.setImageResource(GongYangConstant.cupType[6]);
				imageView.setTag(GongYangConstant.type_cup_name[6]);
				textView2.setText(mianfeijieyuan);
				textView2.setTag(0);
			}
			imageView.setBackgroundDrawable(null);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						// Here the confirmation depends on xiuxing_cup holding a drawable, and the
						// dialog uses the xiuxing_lifo_nopay_tea message.
						if (xiuxing_cup.getDrawable() != null) {
							mMaterialDialog
									.setTitle(
											getResources().getString(
													R.string.prompt))
									.setMessage(
											getResources()
													.getString(
															R.string.xiuxing_lifo_nopay_tea))
									.setCanceledOnTouchOutside(false)
									.setNegativeButton(
											getResources().getString(
													R.string.use),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
													updateCupWaterState(imageView
															.getTag()
															.toString());
													labelLayout
															.removeAllViews();
												}
											})
									.setPositiveButton(
											getResources().getString(
													R.string.cancel),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													mMaterialDialog.dismiss();
												}
											}).show();
						} else {
							updateCupWaterState(imageView.getTag().toString());
							labelLayout.removeAllViews();
						}
					}
				}
			});

			linearLayout.addView(imageView);
			linearLayout.addView(textView);

			labelLayout.addView(linearLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			labelLayout.addView(textView2, lp);

			horizontalScrollView.smoothScrollTo(0, horizontalScrollView
					.getChildAt(0).getLeft());
		}
	}

	/**
	 * Created without a Looper, so it is bound to the thread that constructs this view; message 0
	 * from the guibai runnable lands here. Any message hides guibai and clears view animations on
	 * it. The frame animation itself was already stopped by the runnable.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (guibai != null) {
				guibai.setVisibility(View.GONE);
				guibai.clearAnimation();
			}
		}
	};

}
