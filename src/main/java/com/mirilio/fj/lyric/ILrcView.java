/*
 * Interface for a lyric view: it takes rows, syncs or scrolls to a time or position, and reports
 * user drags to a listener.
 */
package com.mirilio.fj.lyric;

import java.util.List;

public interface ILrcView {

    /**
     * 设置单句歌词
     */
    void setLrc(List<LrcRow> lrcRows);

    /**
     * 同步歌词
     */
    void seekLrcToTime(long time);

    /**
     * 滚动歌词
     */
    void seekLrc(int position);

    void setListener(LrcViewListener l);

    public interface LrcViewListener {

        /**
         * 歌词拖动，调整播放位置
         */
        public void onLrcSeeked(int newPosition, LrcRow row);
    }
}
