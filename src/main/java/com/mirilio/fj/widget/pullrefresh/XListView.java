/*
 * Drives a pull-to-refresh header and a load-more footer from raw touch and scroll events.
 * onTouchEvent grows the header's height while the list is at the top, and a release past full
 * height starts a refresh. Scrolling to the end or tapping the footer loads more. mPullRefreshing
 * and mPullLoading block repeat callbacks until the caller answers with stopRefresh or
 * stopLoadMore.
 */
package com.mirilio.fj.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载更多的 ListView。刷新头在构造时以 addHeaderView 加入，
 * 所以 OnItemClickListener 的 position 比适配器下标多 1（调用方减 1）。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * The drag is divided by this value, so moving the finger 90 px grows the header by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener mListener;
    private LinearLayout mHeaderContent;
    private TextView mHeaderText;
    private ProgressBar mHeaderProgress;
    private LinearLayout mFooterContent;
    private TextView mFooterText;
    private ProgressBar mFooterProgress;
    private int mHeaderHeight;
    /**
     * -1 means there is no previous Y. onTouchEvent fills it from the current event before using
     * it.
     */
    private float mLastY = -1;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad;
    private boolean mPullRefreshing;
    private boolean mPullLoading;
    /**
     * Ensures the footer row is added only once, however many times setAdapter is called.
     */
    private boolean mFooterAdded;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = dp(60);

        LinearLayout header = new LinearLayout(context);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderContent.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(dp(8), 0, 0, 0);
        mHeaderText.setText("下拉刷新");
        mHeaderContent.addView(mHeaderText);
        // The content starts at height 0, so the header is invisible until pulled. This height is
        // the only header state that onTouchEvent reads and writes.
        header.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        mFooterContent = new LinearLayout(context);
        mFooterContent.setGravity(Gravity.CENTER);
        mFooterContent.setMinimumHeight(dp(48));
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(View.GONE);
        mFooterContent.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mFooterText = new TextView(context);
        mFooterText.setPadding(dp(8), 0, 0, 0);
        mFooterText.setText("查看更多");
        mFooterContent.addView(mFooterText);
        mFooterContent.setVisibility(View.GONE);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        // The list listens to its own scroll state to detect when it reaches the bottom.
        super.setOnScrollListener(this);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 加载更多的 footer 只加一次，放在最后
        if (!mFooterAdded) {
            LinearLayout footer = new LinearLayout(getContext());
            footer.addView(mFooterContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addFooterView(footer, null, false);
            mFooterAdded = true;
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Turning refresh off collapses a partly pulled header, but a refresh already running
        // stays until stopRefresh.
        if (!enable && !mPullRefreshing) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling clears a pending load flag. Either way, the footer goes back to its idle text.
        if (!enable) {
            mPullLoading = false;
        }
        mFooterProgress.setVisibility(View.GONE);
        mFooterText.setText("查看更多");
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** 代码触发刷新：显示刷新头并回调 onRefresh */
    public void refresh() {
        if (mPullRefreshing) {
            return;
        }
        // Jumps to the top so the expanded header is on screen.
        setSelection(0);
        startRefresh();
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgress.setVisibility(View.GONE);
            mHeaderText.setText("下拉刷新");
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterProgress.setVisibility(View.GONE);
            mFooterText.setText("查看更多");
        }
    }

    private void startRefresh() {
        // The header and flag change before the callback, so a listener that calls stopRefresh at
        // once leaves the header closed.
        mPullRefreshing = true;
        setHeaderHeight(mHeaderHeight);
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderText.setText("正在刷新...");
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Refuses while loading is disabled, already running, or a refresh is running, so the two
        // never overlap.
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
            return;
        }
        mPullLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Negative heights clamp to 0, which keeps the header shut when the finger pushes back up
        // past its starting point.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Pulling applies only when refresh is enabled and idle, the header row is first,
                // and either the header is already open or the finger is moving down. An open
                // header also shrinks when the finger moves up.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    int height = (int) (getHeaderHeight() + deltaY / OFFSET_RADIO);
                    setHeaderHeight(height);
                    mHeaderText.setText(height > mHeaderHeight ? "松开刷新" : "下拉刷新");
                    // Pins the list at the top while the header grows. Returning true consumes the
                    // move so the list does not scroll as well.
                    setSelection(0);
                    return true;
                }
                break;
            // Any other action, such as UP or CANCEL, ends the gesture. Example: a release at 90
            // dp, above the 60 dp threshold, starts a refresh at 60 dp, while a release at 40 dp
            // snaps the header shut.
            default:
                mLastY = -1;
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0) {
                    if (getHeaderHeight() > mHeaderHeight) {
                        startRefresh();
                    } else if (getHeaderHeight() > 0) {
                        setHeaderHeight(0);
                        mHeaderText.setText("下拉刷新");
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停止滚动且已到底部时自动加载更多
        if (scrollState == SCROLL_STATE_IDLE && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= getCount() - 1) {
            // getCount includes the header and footer, so the test needs at least one real row and
            // means the last row, the footer, is visible. startLoadMore still checks its own
            // flags.
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
