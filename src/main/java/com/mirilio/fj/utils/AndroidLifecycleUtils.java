/*
 * Decides whether an image load may still start for a fragment, context or activity. Each overload
 * narrows its input to an Activity and answers false only when that activity is finishing or, on
 * API 17 and later, destroyed. A null or non-Activity input answers true.
 */
package com.mirilio.fj.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * 判断当前界面是否可以加载图片
 */
public class AndroidLifecycleUtils {

    public static boolean canLoadImage(Fragment fragment) {
        boolean result;
        if (fragment == null) {
            result = true;
        } else {
            FragmentActivity activity = fragment.getActivity();
            result = canLoadImage(activity);
        }
        return result;
    }

    public static boolean canLoadImage(Context context) {
        boolean result = true;
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                result = canLoadImage(activity);
            }
        }
        return result;
    }

    public static boolean canLoadImage(Activity activity) {
        if(activity==null){
            return true;
        }else{
            boolean destroyed = false;
            // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on
            // isFinishing() alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                destroyed = activity.isDestroyed();
            }
            return !(destroyed || activity.isFinishing());
        }
    }

}
