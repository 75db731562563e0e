/*
 * Turns raw lyric text into a list of LrcRow.
 */
package com.mirilio.fj.lyric;

import java.util.List;

/**
 * 歌词构建器
 */
public interface ILrcBuilder {

    List<LrcRow> getLrcRows(String rawLrc);

}
