/*
 * Holds one timed lyric line and orders lines by start time only.
 */
package com.mirilio.fj.lyric;

/**
 * 一行歌词: 开始时间(毫秒)和内容
 */
public class LrcRow implements Comparable<LrcRow> {
    public long time;
    public String content;

    public LrcRow(long time, String content) {
        this.time = time;
        this.content = content;
    }

    @Override
    public int compareTo(LrcRow another) {
        // Explicit comparison, so equal times give 0.
        return time < another.time ? -1 : (time == another.time ? 0 : 1);
    }
}
