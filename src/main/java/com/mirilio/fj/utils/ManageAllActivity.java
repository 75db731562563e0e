/*
 * Keeps one process-wide list of activities so they can all be finished together. Activities are
 * added and removed one by one, and exitAllActivity finishes every one. When asked, it also
 * reports the kill to MobclickAgent and then ends the process.
 */
package com.mirilio.fj.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * 管理所有活动
 */
public class ManageAllActivity {
    private static ManageAllActivity manageAllActivityInstance;

    private List<Activity> activityList = new LinkedList<Activity>();

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static ManageAllActivity getManageAllActivityInstance() {
        if (manageAllActivityInstance == null) {
            manageAllActivityInstance = new ManageAllActivity();
        }
        return manageAllActivityInstance;
    }

    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * remove drops only the first matching entry, so an activity added twice stays in the list
     * once.
     */
    public void clearActivity(Activity activity) {
        if (activityList.contains(activity)) {
            activityList.remove(activity);
        }
    }

    // 遍历所有Activity并finish
    public void exitAllActivity(Context context, boolean isExit) {
        // Finished activities stay in the list; only clearActivity removes them.
        for (Activity activity : activityList) {
            if (activity != null) {
                activity.finish();
            }
        }
        if (isExit) {
            // MobclickAgent is told about the kill before System.exit, since no code after exit
            // runs.
            MobclickAgent.onKillProcess(context);
            System.exit(0);
        }
    }

}
