/*
 * Shows three tabbed lists of article categories in a ViewPager with a sliding tab strip. The
 * title bar takes the category name from the launching intent. Each BoWenFragment reports button
 * taps through onImageViewClick. The activity then bumps a counter on the backend row of that
 * entry and opens the comment screen or a share dialog. The on-screen back button and the hardware
 * Back key both go through backClick.
 */
package com.mirilio.fj.bowen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.widget.PagerSlidingTabStrip;
import com.mirilio.fj.wxapi.WXShareBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BoWenActivity extends WXShareBaseFragmentActivity implements BoWenFragment.OnImageViewClickListener {
    
    private PagerSlidingTabStrip tabs ;    
    private ViewPager pager ;
    private MyPagerAdapter adapter ;
    private String categoryName;
    private ArrayList<String> categoryNameArray;
    private TextView titleText; // 标题
    private ImageButton back; // 返回
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowen);
        // May be absent, and then init leaves the layout's own title text unchanged.
        categoryName = getIntent().getStringExtra("categoryName");
        
        // The order of this list sets the tab order, the tab labels and the index handed to each
        // fragment.
        categoryNameArray = new ArrayList<String>() {
            {
                this.add("佛教博文");
                this.add("佛学常识");
                this.add("一日禅");
            }
        };
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        List<Fragment> fragments = new ArrayList<>();
        
        for(int i = 0; i < categoryNameArray.size(); i++){
            // One fragment per category, created with its position so that index i matches tab i.
            fragments.add(BoWenFragment.newInstance(i,categoryNameArray.get(i)));
        }

        adapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        
        // With only three pages, a limit of 3 keeps every fragment alive instead of rebuilding it
        // when it scrolls off screen.
        pager.setOffscreenPageLimit( 3) ;
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        


        // Converts 4dp to pixels for the current screen. For example, a density of 2.0 gives 8.0,
        // cast to 8 px. The cast drops any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);
        
        init();
    }
    
    
    private void init() {
        
        titleText = (TextView) findViewById(R.id.titleText);
        if(!TextUtils.isEmpty(categoryName)){
            titleText.setText(categoryName);
        }
        
        back = (ImageButton) findViewById(R.id.back);
        back.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Same press highlight as the shared title bar: tinted on down and cleared on
                    // up. Returning false lets the click still fire.
                    v.setBackgroundColor(BoWenActivity.this.getResources().getColor(R.color.titleBarBtnSelectColor));
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setBackgroundColor(BoWenActivity.this.getResources().getColor(R.color.transparent));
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

    /**
     * Page count and titles come from categoryNameArray, but pages come from mFragments. The two
     * lists must stay the same length, or getItem throws IndexOutOfBoundsException.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;
        
        public MyPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
            super(fm);
            this.mFragments = fragments;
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
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only delegates to the superclass. It adds no behaviour.
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return this.mFragments.get(position);
        }
        
      

    }
    
    @Override
    public void onImageViewClick(String type,AdEntry adEntry) {
        // Counts the tap first. For "discuss", uploadBrowseCount finds no matching branch and
        // returns without an update, so only "share" bumps a counter here.
        uploadBrowseCount(type, adEntry.getObjectId());
        if ("discuss".equals(type)) {
            Intent intent = new Intent();
            intent.setClass(this, BoWenCommentActivity.class);
            // The whole entry goes along as an extra, so the comment screen has the ad's data
            // without fetching it again.
            intent.putExtra("adEntry", adEntry);
            startActivity(intent);
            enterActivityAnim();
        } else if ("share".equals(type)) {
            // Shares the entry's title and click URL with fixed text from resources.
            openShare(adEntry.adTitle,
                    getResources().getString(R.string.shareWx_shareContent),
                    adEntry.adClickUrl, false);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isActionComplete = false;
        // Back is consumed and reported as handled, so the default finish does not run and
        // backClick decides what happens. Other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            isActionComplete = true;
        } else {
            isActionComplete = super.onKeyDown(keyCode, event);
        }
        return isActionComplete;
    }
    
    
    /**
     * share分享;emtf点赞;clickDetail点击详情
     * 
     * @param type
     *            按钮点击类型：share、emtf、clickDetail，其他类型不上传
     * @param objectId
     *            当前点击item的id
     */
    public void uploadBrowseCount(String type, String objectId) {
        
        // A fresh AdEntry carries only the counter change. The update by objectId then changes
        // just that field on the stored row.
        AdEntry adEntry = new AdEntry();
        if ("share".equals(type)) {
            adEntry.increment("shareCount", 1);
        } else if ("emtf".equals(type)) {
            // Ids in FApplication.confessionLike were liked before, so a repeat like shows a toast
            // and sends nothing. This method never adds ids to that set itself.
            if (FApplication.confessionLike.contains(objectId)) { // 已经赞过此条目
                showToast(R.string.no_repeat_operation);
                return;
            } 
            adEntry.increment("likeCount", 1);
        } else if("clickDetail".equals(type)) {
            adEntry.increment("adClickCount", 1);
        } else {
            // Any other type, "discuss" included, only prints a stack trace and returns, so no
            // update is sent.
            try {
                throw new Exception("未知类型");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // The result is ignored: the callback is empty, so a failed update goes unnoticed and the
        // screen is not refreshed.
        adEntry.update(objectId, new UpdateListener() {
            
            @Override
            public void done(BmobException e) {
            }
        });
    }
    
}
