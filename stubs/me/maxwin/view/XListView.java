// Stand-in for the waterfall XListView: a one-column ListView with a pull-down-to-refresh header row and a tap-to-load-more footer.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AdapterView;

/**
 * header 行占 position 0，所以第 n 个数据项的 position 是 n + 1。
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listViewListener;
    private TextView headerView;
    private TextView footerView;
    private boolean pullRefreshing;
    private boolean enablePullLoad;
    private boolean pullLoading;
    private float downY = -1;
    private int refreshDistance;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        refreshDistance = (int) (60 * density);
        int padding = (int) (12 * density);

        headerView = new TextView(context);
        headerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setVisibility(View.GONE);
        // ListView 不按行本身的 GONE 收起，所以隐藏的是包在行里的 TextView
        FrameLayout headerRow = new FrameLayout(context);
        headerRow.addView(headerView);
        addHeaderView(headerRow, null, false);

        footerView = new TextView(context);
        footerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setText("查看更多");
        footerView.setVisibility(View.GONE);
        // Only a tap on the footer loads more; the real list also starts loading when the footer
        // is pulled up far enough.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enablePullLoad && !pullLoading) {
                    startLoadMore();
                }
            }
        });
        FrameLayout footerRow = new FrameLayout(context);
        footerRow.addView(footerView);
        addFooterView(footerRow, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            pullLoading = false;
            footerView.setText("查看更多");
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * 开始一次刷新(与下拉松手相同)：显示刷新中并调用 onRefresh。首次加载数据用它。
     */
    public void test() {
        if (!pullRefreshing) {
            startRefresh();
        }
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            headerView.setVisibility(View.GONE);
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footerView.setText("查看更多");
        }
    }

    private void startRefresh() {
        pullRefreshing = true;
        headerView.setText("正在刷新...");
        headerView.setVisibility(View.VISIBLE);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        pullLoading = true;
        footerView.setText("正在加载...");
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The header does not stretch with the finger as in the real list; it only swaps
                // text and visibility. A release counts once the pull reaches refreshDistance (60
                // dp, e.g. 120 px at density 2) while the first visible position is still 0.
                downY = getFirstVisiblePosition() == 0 ? ev.getRawY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !pullRefreshing) {
                    float distance = ev.getRawY() - downY;
                    if (distance > 0 && getFirstVisiblePosition() == 0) {
                        headerView.setText(distance >= refreshDistance ? "松开刷新" : "下拉刷新");
                        headerView.setVisibility(View.VISIBLE);
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && !pullRefreshing) {
                    boolean release = ev.getAction() == MotionEvent.ACTION_UP
                            && ev.getRawY() - downY >= refreshDistance && getFirstVisiblePosition() == 0;
                    if (release) {
                        startRefresh();
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                }
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
