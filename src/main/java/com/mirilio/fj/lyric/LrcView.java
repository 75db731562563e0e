/*
 * Draws lyric rows as centred text, with the highlighted row at the vertical middle and the other
 * rows offset by a fixed row height. setLrc replaces the rows and resets to row 0, and
 * seekLrcToTime maps a play time to a row. Any change of rows or highlighted row triggers a
 * redraw.
 */
package com.mirilio.fj.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * 歌词视图: 当前行居中高亮, 其余行上下排开.
 */
public class LrcView extends View implements ILrcView {
    private List<LrcRow> mLrcRows;
    private int mHighlightRow = 0;

    private Paint mNormalPaint;
    private Paint mHighlightPaint;
    private float mRowHeight;

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNormalPaint.setTextAlign(Paint.Align.CENTER);
        mNormalPaint.setTextSize(15 * density);
        mNormalPaint.setColor(Color.WHITE);
        mHighlightPaint = new Paint(mNormalPaint);
        mHighlightPaint.setTextSize(17 * density);
        mHighlightPaint.setColor(Color.YELLOW);
        // Row spacing is 30dp, for example 60 px at density 2.
        mRowHeight = 30 * density;
    }

    @Override
    public void setLrc(List<LrcRow> lrcRows) {
        mLrcRows = lrcRows;
        mHighlightRow = 0;
        invalidate();
    }

    @Override
    public void seekLrcToTime(long time) {
        if (mLrcRows == null || mLrcRows.isEmpty()) {
            return;
        }
        // Rows must be sorted by time: the scan keeps the last row starting at or before time and
        // stops at the first later one. For example, rows at 0, 5000 and 9000 ms with time 7000
        // select row 1, and a time before the first row selects row 0.
        int row = 0;
        for (int i = 0; i < mLrcRows.size(); i++) {
            if (mLrcRows.get(i).time <= time) {
                row = i;
            } else {
                break;
            }
        }
        // A redraw happens only when the row actually changes.
        if (row != mHighlightRow) {
            seekLrc(row);
        }
    }

    @Override
    public void seekLrc(int position) {
        if (mLrcRows == null || position < 0 || position >= mLrcRows.size()) {
            return;
        }
        mHighlightRow = position;
        invalidate();
    }

    @Override
    public void setListener(LrcViewListener l) {
        // 不支持拖动选行, 没有要回调的事件
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLrcRows == null || mLrcRows.isEmpty()) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < mLrcRows.size(); i++) {
            // For example, with height 600, row height 60 and highlight 3, row 5 draws its
            // baseline at 300 + 2 x 60 = 420.
            float y = centerY + (i - mHighlightRow) * mRowHeight;
            // Rows more than one row height outside the view are skipped.
            if (y < -mRowHeight || y > getHeight() + mRowHeight) {
                continue;
            }
            String content = mLrcRows.get(i).content;
            canvas.drawText(content == null ? "" : content, centerX, y,
                    i == mHighlightRow ? mHighlightPaint : mNormalPaint);
        }
    }
}
