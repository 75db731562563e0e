/*
 * Runs a whole-second countdown on Android's CountDownTimer and passes each remaining time to a
 * listener as an "HH:MM:SS" string. When it ends, it tells the listener and broadcasts an intent.
 * Callers set max (total seconds) and interval (seconds per tick) before start(), because start
 * reads both when it builds the timer. cancel stops the timer most recently started.
 */
package com.mirilio.fj.set;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class CountDownHelper {

    /**
     * Action of the intent broadcast from onFinish; receivers filter on this string.
     */
    public final static String CountDownFinishAction = "count.down.finish.action";

    private int max;
    private int interval;
    private CountDownTimer countDownTimer;
    private OnFinishListener listener;
    private Context context;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public CountDownHelper(Context context) {
        this.context = context;
    }

    public void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void start() {
        // Both values are in seconds and are converted to milliseconds here; each tick is set 10
        // ms shorter than interval seconds.
        countDownTimer = new CountDownTimer(1000 * max, (interval * 1000 - 10)) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (null != listener) {
                    // Adding 15 ms before the integer division lifts a remaining time just under a
                    // whole second to that second, e.g. 59990 ms gives (59990 + 15) / 1000 = 60,
                    // not 59.
                    listener.tick(CountDownHelper.change((millisUntilFinished + 15) / 1000));
                }
            }

            @Override
            public void onFinish() {
                if (null != listener) {
                    listener.finishTick();
                }
                // The broadcast is sent whether or not a listener is set.
                Intent intent = new Intent(CountDownFinishAction);
                context.sendBroadcast(intent);
            }
        };
        countDownTimer.start();
    }


    public interface OnFinishListener {
        public void tick(String s);

        public void finishTick();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Splits a second count into hours, minutes and seconds, padding each to at least two digits,
     * e.g. 3725 gives temp 125, h 1, d 2, s 5 and "01:02:05", while 125 gives "00:02:05"; hours
     * past 99 print all their digits.
     */
    public static String change(long second) {
        long h = 0;
        long d = 0;
        long s = 0;
        long temp = second % 3600;
        if (second >= 3600) {
            h = second / 3600;
            if (temp != 0) {
                if (temp >= 60) {
                    d = temp / 60;
                    if (temp % 60 != 0) {
                        s = temp % 60;
                    }
                } else {
                    s = temp;
                }
            }
        } else {
            d = second / 60;
            if (second % 60 != 0) {
                s = second % 60;
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (h < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(h).append(":");
        if (d < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(d).append(":");
        if (s < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(s);
        return stringBuffer.toString();
    }
}
