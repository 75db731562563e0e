/*
 * Supplies pages for a looping pager. Views from buildViews are made once on first use and reused
 * for every position by taking position modulo the list size. They are never removed, so a view is
 * just moved into the container when it is needed.
 */
package com.mirilio.fj.widget.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 循环轮播用的 PagerAdapter：子类在 buildViews() 中给出各页的 View，
 * 多于一页时页数近似无限，位置对真实页数取模得到真实页。
 */
public abstract class AutoScrollViewPagerAdapter extends PagerAdapter {
    private List<View> views;
    private int realPageCount;

    public AutoScrollViewPagerAdapter(Context context) {
    }

    public abstract List<View> buildViews();

    private List<View> getViews() {
        if (views == null) {
            views = new ArrayList<View>(buildViews());
            realPageCount = views.size();
            // 只有两页时再建一份，避免左右相邻页共用同一个 View
            if (realPageCount == 2) {
                // realPageCount stays 2 while the list holds 4 views. Position 5 therefore maps to
                // index 1, a copy of page 1.
                views.addAll(buildViews());
            }
        }
        return views;
    }

    public int getRealPageCount() {
        getViews();
        return realPageCount;
    }

    @Override
    public int getCount() {
        return getRealPageCount() > 1 ? Integer.MAX_VALUE : getRealPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getViews().get(position % getViews().size());
        // A reused view may still sit under another parent. It is detached first, because a View
        // can have only one parent.
        if (view.getParent() != container) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // View 被多个位置复用，留在容器中，由 instantiateItem 决定是否加入
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
