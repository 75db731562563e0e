/*
 * A ViewPager that turns its own pages using a main-thread Handler: start() posts scrollTask,
 * which moves one page and reposts itself after interval ms. A touch pauses the task and lifting
 * the finger restarts it, while onPause and onResume do the same for the host screen. isAutoScroll
 * records whether start() was called. A replacement Scroller lets automatic turns run at a scaled
 * duration.
 */
package com.mirilio.fj.widget.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 每隔 interval 毫秒自动翻到下一页的 ViewPager；手指按住时暂停，onPause/onResume 随界面暂停恢复。
 */
public class AutoScrollViewPager extends ViewPager {
    private long interval = 1500;
    private double autoScrollDurationFactor = 1.0;
    private boolean isAutoScroll;
    private FactorScroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * interval is read again on every repost, so setInterval takes effect from the next post.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 替换 ViewPager 内部的 Scroller，以便拉长自动翻页的动画时间
        try {
            // If the lookup or assignment fails, scroller stays null and automatic turns use the
            // normal duration.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new FactorScroller(context);
            field.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // 循环适配器从中间开始（对齐第 0 页），这样两个方向都能滑动
        if (adapter instanceof AutoScrollViewPagerAdapter) {
            int real = ((AutoScrollViewPagerAdapter) adapter).getRealPageCount();
            if (real > 1) {
                int middle = Integer.MAX_VALUE / 2;
                // Example: with 4 real pages, 1073741823 % 4 is 3, so the start item is
                // 1073741820.
                setCurrentItem(middle - middle % real, false);
            }
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double factor) {
        autoScrollDurationFactor = factor;
    }

    public void start() {
        isAutoScroll = true;
        // Removing pending posts first means repeated start() calls never queue a second chain.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void onPause() {
        handler.removeCallbacks(scrollTask);
    }

    public void onResume() {
        if (isAutoScroll) {
            start();
        }
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        // With a plain adapter, the last page wraps to page 0 without animation.
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount()) {
            setCurrentItem(0, false);
            return;
        }
        if (scroller != null) {
            // The factor applies only around this animated call and is restored right after, so
            // user swipes keep their normal length.
            scroller.factor = autoScrollDurationFactor;
        }
        setCurrentItem(next, true);
        if (scroller != null) {
            scroller.factor = 1.0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Because start() reposts from scratch, the next turn comes a full interval after the
        // finger lifts.
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(scrollTask);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isAutoScroll) {
            start();
        }
        return super.dispatchTouchEvent(ev);
    }

    private static class FactorScroller extends Scroller {
        private double factor = 1.0;

        FactorScroller(Context context) {
            super(context, new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Quintic ease-out, (t-1)^5 + 1: it maps 0 to 0 and 1 to 1, and 0.5 already
                    // gives 0.96875, so motion is fast at first and slow at the end.
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With factor 2.0, a 600 ms scroll lasts 1200 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
