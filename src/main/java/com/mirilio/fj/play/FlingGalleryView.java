/*
 * Lays its children side by side, each sized to exactly the container, and pages between them
 * horizontally. onInterceptTouchEvent takes over a gesture once it moves past the touch slop, and
 * onTouchEvent then drags the scroll offset, clamped to the first and last page. On release, the
 * fling velocity or the nearest page picks the target screen, and snapToScreen starts a Scroller
 * that computeScroll steps frame by frame. mCurrentScreen is the one page index shared by measure,
 * touch and snap.
 */
package com.mirilio.fj.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器: 每个子 View 占满一屏, 左右滑动切换(播放界面的封面/歌词页).
 */
public class FlingGalleryView extends ViewGroup {
    /**
     * Fling threshold in pixels per second, matched against the velocity computed over 1000 ms on
     * release.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mCurrentScreen = 0;
    private float mLastMotionX;
    private float mDownX;
    private boolean isDragging = false;
    private OnCustomTouchListener mCustomTouchListener;

    public interface OnCustomTouchListener {
        void operation(MotionEvent event);
    }

    public FlingGalleryView(Context context) {
        this(context, null);
    }

    public FlingGalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlingGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnCustomTouchListener(OnCustomTouchListener listener) {
        mCustomTouchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is forced to the container's exact size, which is what makes one child
            // fill one page.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // Re-aligns to the current page whenever the size changes; for example, page 1 at a new
        // width of 720 scrolls to x 720.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no slot, so the next visible child moves up into their place.
            if (child.getVisibility() != View.GONE) {
                int w = child.getMeasuredWidth();
                child.layout(left, 0, left + w, child.getMeasuredHeight());
                left += w;
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller still runs, each frame applies its offset and asks for another frame;
        // once it has finished, scrolling stops.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event before the children do, including events that a child goes
        // on to consume.
        if (mCustomTouchListener != null) {
            mCustomTouchListener.operation(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                // A touch that lands while a snap is still animating is intercepted at once, so
                // the user can catch the moving page.
                isDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point, not from the last move, so slow
                // drags still cross the slop.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    isDragging = true;
                    // Resetting the last X here starts the drag from the point of interception, so
                    // the page does not jump by the slop distance.
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created lazily, because an intercepted gesture reaches this method first
        // with a MOVE and not a DOWN.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta and scrolls toward later pages.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                // With 3 children 1080 wide, maxX is 2160, and the max with 0 covers a container
                // that has no children.
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // A positive velocity means the finger moved right, so it goes to the previous
                // page; a fling is ignored at either end.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    int width = getWidth();
                    // Rounds to the nearest page: scrollX 1700 at width 1080 gives (1700 + 540) /
                    // 1080 = 2. A width of 0 keeps the current page and avoids dividing by zero.
                    snapToScreen(width == 0 ? mCurrentScreen : (getScrollX() + width / 2) / width);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                isDragging = false;
                break;
        }
        // Always consuming events keeps this view receiving the rest of the gesture.
        return true;
    }

    private void snapToScreen(int whichScreen) {
        // The index is clamped into range; with no children, min gives -1 and max raises it to 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mCurrentScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms equals the distance in pixels, so a 540 px snap takes 540 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
    }
}
