/*
 * Answers two questions about the app for other classes: whether a MainActivity sits in one of its
 * tasks, and what its version name is.
 */
package com.quaderio.waimai.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quaderio.waimai.MainActivity;

public class CommonUtil {
    protected static final String TAG = "WMAPP-CommonUtil";

    /**
     * 判断 MainActivity 是否存活（本应用的任务栈中是否有 MainActivity）
     * @param context 上下文
     * @return 是否存活
     */
    public static boolean isMainActivityAlive(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 21, getRunningTasks reports only the caller's own tasks, which is enough to
        // find this app's MainActivity. A task counts if MainActivity is either its root or the
        // activity on top.
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (isMainActivity(task.baseActivity) || isMainActivity(task.topActivity)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMainActivity(ComponentName component) {
        return component != null && MainActivity.class.getName().equals(component.getClassName());
    }

    /**
     * 获取应用版本名
     * @param context 上下文
     * @return 版本名，获取失败时为空字符串
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "获取版本号失败，原因：" + e.getMessage());
            // A missing package gives an empty string rather than null.
            return "";
        }
    }
}
