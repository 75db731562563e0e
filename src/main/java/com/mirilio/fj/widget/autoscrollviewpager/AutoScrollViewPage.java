/*
 * Builds an auto-scrolling ad banner from a list of AdEntry, with one page per ad showing its
 * image and title and a row of dot indicators. The constructor inflates the container, and init
 * wires the adapter, the dots and a page listener, then starts scrolling at a 2000 ms interval.
 * Tapping a page with a click URL opens WebviewActivity when the network is up. It then counts the
 * click once per objectId by incrementing adClickCount through Bmob, tracking counted ids in the
 * shared FApplication.adClick set. Callers take the container from getView and reach the pager
 * through getViewPager.
 */
package com.mirilio.fj.widget.autoscrollviewpager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollViewPage {
    private Context context;

    private View view;
    private AutoScrollViewPager viewPager;
    /**
     * Number of real ads as the adapter reports it; page positions are reduced modulo this value
     * to pick a dot.
     */
    private int realPageCount;

    private List<AdEntry> adList;
    private ImageView[] images;
    private AutoScrollViewPagerAdapter pagerAdapter;
    private LayoutInflater layoutInflater;
    private LinearLayout group;

    public AutoScrollViewPage(Context context, List<AdEntry> adList) {
        this.context = context;
        this.adList = adList;
        layoutInflater = LayoutInflater.from(context);
        view = layoutInflater.inflate(R.layout.auto_scroll_viewpage, null);
        init();
    }

    public View getView() {
        return view;
    }

    public AutoScrollViewPager getViewPager() {
        return viewPager;
    }

    private void init() {
        viewPager = (AutoScrollViewPager) view.findViewById(R.id.viewPager);
        pagerAdapter = new AutoScrollViewPagerAdapter(context) {
            @Override
            public List<View> buildViews() {
                return addView();
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Must run before any page is selected, because onPageSelected reads group and only
        // addIndicate assigns it.
        addIndicate();
        realPageCount = pagerAdapter.getRealPageCount();


        //配置AutoScrollViewPager
        viewPager.setInterval(2000);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewPager.setAutoScrollDurationFactor(5);
        viewPager.start();
    }


    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Positions can exceed the number of ads; with 3 ads, position 7 selects dot 1. Every
            // dot is reset to normal before the chosen one is marked.
            int pos = position % realPageCount;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setBackgroundResource(R.drawable.indicate_normal);
            }
            group.getChildAt(pos).setBackgroundResource(R.drawable.indicate_selector);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * Supplies the adapter's pages through buildViews. Pages follow adList order, so page i
     * matches dot i from addIndicate.
     */
    private List<View> addView() {
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < adList.size(); i++) {
            View containView = layoutInflater.inflate(R.layout.ad_recommand_item, null);
            final AdEntry ad = adList.get(i);

            ImageView imageView = (ImageView) containView.findViewById(R.id.image);
            // Ads without an image URL show the placeholder drawable itself.
            if (!TextUtils.isEmpty(ad.adImageUrl)) {
                Glide.with(context)
                        .load(ad.adImageUrl)
                        .placeholder(R.drawable.bg_feed_favourite)
                        .error(R.drawable.bg_feed_favourite)
                        .into(imageView);
            } else {
                Glide.with(context)
                        .load(R.drawable.bg_feed_favourite)
                        .into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on ads without a click URL do nothing. The whole AdEntry goes into the
                    // intent, so the web page screen receives the ad object itself along with its
                    // URL and title.
                    if (!TextUtils.isEmpty(ad.adClickUrl)) {
                        if (Utils.isNetConnected(context)) {
                            Intent intent = new Intent();
                            intent.setClass(context, WebviewActivity.class);
                            intent.putExtra("url", ad.adClickUrl);
                            intent.putExtra("title", ad.adTitle);
                            intent.putExtra("isComeFromMessageList", true);
                            intent.putExtra("isReward", ad.isReward);
                            intent.putExtra("adEntry", ad);
                            context.startActivity(intent);
                            // Counted only when the page actually opens. Offline taps show a toast
                            // and are not counted.
                            uploadBrowseCount(ad.id);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.disNetwork), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            TextView title = (TextView) containView.findViewById(R.id.title);
            title.setText(ad.adTitle);
            list.add(containView);
        }

        return list;
    }

    private void addIndicate() {
        group = (LinearLayout) view.findViewById(R.id.group);
        // One dot per ad, and the first starts selected to match page 0. The size 24 and margin 10
        // are raw pixels.
        images = new ImageView[adList.size()];

        for (int i = 0; i < images.length; i++) {
            ImageView iv = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
            params.rightMargin = 10;
            iv.setLayoutParams(params);

            if (i == 0) {
                iv.setBackgroundResource(R.drawable.indicate_selector);
            } else {
                iv.setBackgroundResource(R.drawable.indicate_normal);
            }
            images[i] = iv;
            group.addView(images[i]);
        }
    }

    /**
     * 更新广告的点击次数
     */
    public void uploadBrowseCount(String objectId) {
        // Both offline clicks and clicks already recorded in FApplication.adClick return early, so
        // each ad is counted at most once while that set keeps its entries.
        if (!Utils.isNetConnected(context)) {
            return;
        }

        if (FApplication.adClick.contains(objectId)) {
            return;
        }
        // The id is added before the update runs, so a quick second tap is skipped even while the
        // first update is in flight. The done callback ignores any error.
        FApplication.adClick.add(objectId);
        // A fresh AdEntry carrying only the increment updates the stored row with this objectId.
        // The increment asks Bmob to add 1 on the server instead of writing a locally computed
        // count.
        AdEntry adEntry = new AdEntry();
        adEntry.increment("adClickCount", 1);
        adEntry.update(objectId, new UpdateListener() {

            @Override
            public void done(BmobException e) {

            }

        });
    }
}
