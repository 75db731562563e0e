/*
 * Feeds barrage items one at a time to a TanmuViewCreat listener on a Handler timer. The list is
 * copied by the constructor or by startTanMuFromStart. Each refresh message inflates a view for
 * the head item, passes it out, removes the item and schedules the next refresh while isStartTanMu
 * stays true. stopTanMu clears the flag and posts a stop message that makes the listener stop its
 * views. The handler calls the listener unconditionally, so setTanmuViewCreat must come before the
 * first refresh fires.
 */
package com.mirilio.fj.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.user.SpecialUser;

import java.util.ArrayList;
import java.util.List;

public class TanMuView {

    /**
     * 适配器，监听弹幕的点击事件，隐藏弹幕效果
     */
    private TanmuViewCreat tanmuViewCreat;
    /**
     * Working copy consumed from the front: each shown item is removed, so the list shrinks to
     * empty.
     */
    private List<QiYuanEntry> list;
    private LayoutInflater layoutInflater;
    private Context context;

    private final int refreshTanmu = 1;//更新弹幕数据
    private final int stopTanmu = 2;//停止弹幕动画

    /**
     * Gap in milliseconds between items once the loop runs; the first wait is the caller's
     * delayMillis.
     */
    private final long tanMuDelayMillis = 5000;//弹幕刷新间隔

    private boolean isStartTanMu = false;//是否开始弹幕

    public TanMuView(Context context, List<QiYuanEntry> list) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        if (list != null)
            initTanmuData(list);
    }

    public void setTanmuViewCreat(TanmuViewCreat tanmuViewCreat) {
        this.tanmuViewCreat = tanmuViewCreat;
    }


    /**
     * Appends to the end of the queue. It is ignored while no list exists, that is, when the
     * constructor got null and startTanMuFromStart was never given a list.
     */
    public void addItem(QiYuanEntry qiYuanEntry) {
        if (list != null)
            list.add(qiYuanEntry);
    }

    public void startTanMu(long delayMillis) {
        // A pending refresh or a late stop would run a second loop or end this one.
        mHandler.removeMessages(refreshTanmu);
        mHandler.removeMessages(stopTanmu);
        isStartTanMu = true;
        Message message = mHandler.obtainMessage(refreshTanmu);
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Same as startTanMu but first replaces the queue with a copy of listTanmu. A null listTanmu
     * keeps the current queue.
     */
    public void startTanMuFromStart(List<QiYuanEntry> listTanmu, long delayMillis) {
        mHandler.removeMessages(refreshTanmu);
        mHandler.removeMessages(stopTanmu);
        isStartTanMu = true;
        if (listTanmu != null)
            initTanmuData(listTanmu);
        Message message = mHandler.obtainMessage(refreshTanmu);
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * 更新弹幕数据
     *
     * @param listTanmu 新的弹幕列表
     */
    private void initTanmuData(List<QiYuanEntry> listTanmu) {
        // Copying instead of keeping listTanmu means removing shown items never alters the
        // caller's list.
        if (list != null) {
            list.clear();
            list = null;
        }
        list = new ArrayList<QiYuanEntry>();
        for (int i = 0; i < listTanmu.size(); i++) {
            list.add(listTanmu.get(i));
        }
    }

    public void stopTanMu() {
        // Clearing the flag at once turns any refresh still queued into a no-op, even before the
        // stop message is handled.
        isStartTanMu = false;//停止弹幕循环
        Message message = mHandler.obtainMessage(stopTanmu);
        mHandler.sendMessage(message);
    }

    /**
     * 更新弹幕数据
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case refreshTanmu:

                    if (isStartTanMu) {
                        // With an empty queue the listener gets null each tick and the loop keeps
                        // going, so items added later with addItem are still picked up.
                        if (list == null || list.size() <= 0) {
                            tanmuViewCreat.getTanmuItemView(null);
                            if (isStartTanMu)
                                startTanMu(tanMuDelayMillis);
                            return;
                        }

                        final QiYuanEntry tanmuEntry = list.get(0);
                        final View tempView = layoutInflater.inflate(R.layout.tanmu_item, null);
                        CircleImageView nickNameIcon = (CircleImageView) tempView.findViewById(R.id.nickNameIcon);
                        SpecialUser user = tanmuEntry.getSpecialUser();
                        // Without a user or an avatar URL, the image view keeps what the layout
                        // gives it.
                        if (user != null && !TextUtils.isEmpty(user.getHeadIconUrl())) {
                            Glide.with(context)
                                    .load(user.getHeadIconUrl())
                                    .placeholder(R.drawable.user_default_header)
                                    .error(R.drawable.user_default_header)
                                    .into(nickNameIcon);
                        }


                        TextView content = (TextView) tempView.findViewById(R.id.content);
                        content.setText(tanmuEntry.getContent());
                        LinearLayout layout = (LinearLayout) tempView.findViewById(R.id.layout);
                        // Drawable alpha runs from 0 to 255, so 150 leaves the item background
                        // partly see-through.
                        layout.getBackground().setAlpha(150);
                        tanmuViewCreat.getTanmuItemView(tempView);
                        // Removed only after the listener has the view, so the head of the list is
                        // always the next unseen item.
                        list.remove(0);
                        if (isStartTanMu)
                            startTanMu(tanMuDelayMillis);
                    }

                    break;

                // Clears the flag again in case startTanMu ran between stopTanMu and this message,
                // then lets the listener stop its display.
                case stopTanmu:
                    isStartTanMu = false;
                    tanmuViewCreat.stopTanmuView();
                    break;
            }
        }
    };

    public interface TanmuViewCreat {
        public void getTanmuItemView(View tempView);

        public void tanmuItemClick(QiYuanEntry qiYuanEntry);

        public void stopTanmuView();
    }
}
