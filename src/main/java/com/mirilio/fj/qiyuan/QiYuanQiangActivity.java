/*
 * Hosts two tab pages built from one fragment class, the public wall at index 0 and the user's own
 * prayers at index 1, and acts on their clicks through onImageViewClick. A pin request refreshes
 * the merit balance, asks for confirmation, writes the pin flag and start time to the server, and
 * charges the coins only when that write succeeds. When the balance is short, it offers the
 * donation picker instead. Cancelling a pin clears both fields, and a blessing click increments
 * browseCount on the server. gdCoin, mMaterialDialog, menuWindow and the dialog helpers are
 * inherited.
 */
package com.mirilio.fj.qiyuan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.PagerSlidingTabStrip;
import com.mirilio.fj.wxapi.WXShareBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 祈愿墙: 大众祈愿和我的祈愿两个标签页; 处理置顶(花费功德)、置顶到期取消和加持计数
 */
public class QiYuanQiangActivity extends WXShareBaseFragmentActivity implements QiYuanQiangFragment.OnImageViewClickListener {

    /**
     * Cost in merit coins to pin a prayer, checked, shown and charged alike.
     */
    public static final int toTopIncrease = 300;

    private ArrayList<String> categoryNameArray;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private List<QiYuanQiangFragment> fragments;

    /**
     * The handler for the donation popup reads the chosen amount before dismissing the window,
     * then starts a donation tagged as a prayer payment.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_donation:
                    String value = menuWindow.getRadioGroupSelectValue();
                    menuWindow.dismiss();
                    gotoDonation(value, PayActivity.pay_qiyuan);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qiyuanqiang);
        // Index 0 is the public wall, index 1 the signed-in user's own prayers (see QiYuanQiangFragment).
        categoryNameArray = new ArrayList<String>() {{
            add("大众祈愿");
            add("我的祈愿");
        }};
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        fragments = new ArrayList<QiYuanQiangFragment>();
        for (int i = 0; i < categoryNameArray.size(); i++) {
            // Each fragment gets its tab index, which it uses to tell the public wall from the
            // user's own list.
            fragments.add(QiYuanQiangFragment.newInstance(i, categoryNameArray.get(i)));
        }
        // Both pages are kept alive, so switching tabs does not rebuild either fragment.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(0);
        // 4 dp is converted to pixels for this screen; at a density of 3.0 that is 12 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                // Returning false lets the click listener still receive the tap; this listener
                // only tints the button on press and release.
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
    public void onImageViewClick(String clickType, QiYuanEntry qiYuanEntry) {
        // Click types are matched against the fragment's constants, and an unknown type is
        // ignored.
        if (QiYuanQiangFragment.clickType_cancelTop.equals(clickType)) {
            cancelToTop(qiYuanEntry);
        } else if (QiYuanQiangFragment.clickType_showTop.equals(clickType)) {
            showToTop(qiYuanEntry);
        } else if (QiYuanQiangFragment.clickType_jiaChi.equals(clickType)) {
            // The fragment has already counted the blessing on screen; the row is updated here.
            uploadBrowseCount(qiYuanEntry.getObjectId());
        }
    }

    private void showToTop(final QiYuanEntry qiYuanEntry) {
        // The double-click guard stops a fast second tap from opening a second dialog or starting
        // a second pin.
        if (!Utils.isFastDoubleClick()) {
            // The balance is refreshed just before the check; for example, 250 is below 300 and
            // leads to showGetGongde(300).
            initgdCoin();
            if (gdCoin >= toTopIncrease) {
                // The negative button carries the confirm label and starts the pin, while the
                // positive button carries the cancel label and only closes the dialog.
                mMaterialDialog.setTitle("置顶提示")
                        .setMessage("如需置顶,需要花费" + toTopIncrease + "功德")
                        .setCanceledOnTouchOutside(false)
                        .setNegativeButton(getResources().getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                        // The loading indicator is closed in the update callback
                                        // on both the success and the failure path.
                                        showLoading("正在执行置顶中...", true);
                                        uploadToTop(toTopIncrease, qiYuanEntry);
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                    }
                                }).show();
            } else {
                showGetGongde(toTopIncrease);
            }
        }
    }

    private void showGetGongde(int needGd) {
        // The title shows the current balance, and the message is filled with the amount needed.
        // Confirming opens the donation picker anchored on mainFrame, whose button goes to
        // itemsOnClick.
        mMaterialDialog.setTitle("您当前功德值:" + gdCoin)
                .setMessage(getResources().getString(R.string.totop_pay_less, needGd))
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(getResources().getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                showDonationSelect(findViewById(R.id.mainFrame), itemsOnClick);
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Coins are charged only when the update succeeds. The public wall is then reloaded and shown,
     * with the pinned prayer on top.
     */
    public void uploadToTop(final int toTopCoin, QiYuanEntry qiYuanEntry) {
        // Both fields are set on the passed entry itself, so the object on screen carries the pin
        // right away.
        qiYuanEntry.setIsToTop("1");
        qiYuanEntry.setToTopStartTime(String.valueOf(System.currentTimeMillis()));
        qiYuanEntry.update(qiYuanEntry.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
                closeLoading();
                if (e == null) {
                    // The charge happens after the server has accepted the pin, so a failed update
                    // costs nothing.
                    payGdCoin(toTopCoin, "3");
                    showAlert("置顶提示", "置顶成功,有效时长为36小时");
                    pager.setCurrentItem(0);
                    QiYuanQiangFragment publicWall = fragments.get(0);
                    // The refresh is skipped while the public page has no view yet.
                    if (publicWall.getView() != null) {
                        publicWall.onRefresh();
                    }
                } else {
                    showToast("置顶失败!");
                }
            }
        });
    }

    /**
     * The pin has run out: the flag and start time are cleared on the row (and on the shown entry).
     */
    public void cancelToTop(QiYuanEntry qiYuanEntry) {
        // Empty strings mark the entry as not pinned; the callback ignores the result, so a failed
        // clear goes unreported.
        qiYuanEntry.setIsToTop("");
        qiYuanEntry.setToTopStartTime("");
        qiYuanEntry.update(qiYuanEntry.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    public void uploadBrowseCount(String objectId) {
        // A fresh object with only the increment is sent, so only browseCount changes on that row
        // and other columns are not overwritten; the result is ignored.
        QiYuanEntry qiYuanEntry = new QiYuanEntry();
        qiYuanEntry.increment("browseCount", 1);
        qiYuanEntry.update(objectId, new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    /**
     * Returns the prebuilt fragments by position and takes the titles from categoryNameArray, so
     * the two lists must stay the same length.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categoryNameArray.get(position);
        }

        @Override
        public int getCount() {
            return categoryNameArray.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
