/*
 * Shows one tab per scripture category in a ViewPager and keeps the title bar text in step with
 * the visible page. onCreate builds one SuperAwesomeCardFragment per name in categoryNameArray, in
 * the same order as the tab titles, and hands them to MyPagerAdapter. Whenever a page is selected,
 * and once after the first layout, refreshTitle asks that page's fragment to refresh with its
 * category name. The text to show then arrives through the fragment listener callback onRefresh.
 */
package com.mirilio.fj.itemmanipulationexamples;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.widget.PagerSlidingTabStrip;
import com.mirilio.fj.wxapi.WXShareBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 经文分类: 每个分类一个标签页(SuperAwesomeCardFragment), 标题显示当前分类的篇数
 */
public class JingWenActivity extends WXShareBaseFragmentActivity implements SuperAwesomeCardFragment.OnTitleRefreshListener {

    private String categoryName;
    private ArrayList<String> categoryNameArray;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Fragments are created up front, one per category index, and the adapter returns these
     * instances rather than making new ones, so index i here is always page i.
     */
    private List<SuperAwesomeCardFragment> fragments;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jingwen);
        categoryName = getIntent().getStringExtra("categoryName");
        // CategoryActivity passes every category name stored in the scripture table.
        categoryNameArray = getIntent().getStringArrayListExtra("categoryNameArray");

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        fragments = new ArrayList<SuperAwesomeCardFragment>();
        // categoryNameArray must be non-null here; its size fixes the number of pages and
        // fragments.
        for (int i = 0; i < categoryNameArray.size(); i++) {
            fragments.add(SuperAwesomeCardFragment.newInstance(i, categoryNameArray.get(i)));
        }
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // Gap between pages: 4dp converted to pixels, for example 8 px on a screen of density 2.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitle(position);
            }
        });
        // The first page's list is loaded during the first layout, so its title is asked for after it.
        pager.post(new Runnable() {
            @Override
            public void run() {
                refreshTitle(pager.getCurrentItem());
            }
        });

        // init sets titleText, which onRefresh writes to; the posted refresh runs only after
        // onCreate returns, so titleText is set by then.
        init();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.titleText);
        // Without a categoryName the title keeps the layout's text.
        if (!TextUtils.isEmpty(categoryName)) {
            titleText.setText(categoryName);
        }
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                // Returning false lets the click listener below still receive the tap; this
                // listener only tints the button while it is pressed.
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

    private void refreshTitle(int position) {
        // The range check covers an empty category list, where the posted refresh for position 0
        // has no fragment to call.
        if (position >= 0 && position < fragments.size()) {
            fragments.get(position).refreshTab(categoryNameArray.get(position));
        }
    }

    /**
     * An empty title (category without entries, or page not loaded yet) shows the screen name.
     */
    @Override
    public void onRefresh(String title) {
        if (TextUtils.isEmpty(title)) {
            // For example, an empty title with categoryName "Sutra" shows "Sutra"; with no
            // categoryName the bar shows an empty string.
            titleText.setText(TextUtils.isEmpty(categoryName) ? "" : categoryName);
        } else {
            titleText.setText(title);
        }
    }

    /**
     * Reads titles and count from categoryNameArray and pages from fragments, so both lists must
     * stay the same length.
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
