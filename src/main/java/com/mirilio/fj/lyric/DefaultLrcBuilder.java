package com.mirilio.fj.lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 "[mm:ss.xx]歌词" 格式, 一行可带多个时间标签; [ti:..] 等非时间标签跳过.
 * 没有任何歌词行时返回 null.
 */
public class DefaultLrcBuilder implements ILrcBuilder {
    /**
     * Matches one leading [m:ss], [m:ss.x], [m:ss.xx] or [m:ss.xxx] tag; the groups are minutes,
     * seconds and the optional fraction.
     */
    private static final Pattern TAG = Pattern.compile("^\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

    @Override
    public List<LrcRow> getLrcRows(String rawLrc) {
        if (rawLrc == null || rawLrc.length() == 0) {
            return null;
        }
        List<LrcRow> rows = new ArrayList<LrcRow>();
        for (String line : rawLrc.split("\r\n|\n|\r")) {
            List<Long> times = new ArrayList<Long>();
            String rest = line.trim();
            Matcher m = TAG.matcher(rest);
            while (m.find()) {
                // For example, [01:02.5][03:04]Hi gives 62500 ms and 184000 ms, and then two rows
                // with the text Hi.
                long time = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
                String fraction = m.group(3);
                if (fraction != null) {
                    // .x 十分之一秒, .xx 百分之一秒, .xxx 毫秒
                    time += Long.parseLong(fraction) * (fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1);
                }
                times.add(time);
                rest = rest.substring(m.end());
                // The pattern is anchored at ^, so a new matcher on the remaining text finds only
                // a tag that directly follows.
                m = TAG.matcher(rest);
            }
            for (Long time : times) {
                // A line without time tags adds nothing; a tag with no text after it adds a row
                // with empty content.
                rows.add(new LrcRow(time, rest.trim()));
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        // Collections.sort is stable, so rows with the same time keep their file order.
        Collections.sort(rows);
        return rows;
    }
}
