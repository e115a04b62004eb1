/*
 * Restarts MainActivity in a new task whenever any broadcast arrives while MainActivity is not
 * alive, marking the start as coming from the background. It also offers a static check of whether
 * a service with a given class name is among the running services the system reports.
 */
package com.quaderio.waimai;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaderio.waimai.utils.CommonUtil;

import java.util.List;

public class LiveReceiver extends BroadcastReceiver {
    protected static final String TAG = "WMAPP-LiveReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "接收到广播=" + intent.getAction().toString());
        if (!CommonUtil.isMainActivityAlive(context)) {
            MainActivity.setIsFromBackground();
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
            Log.i(TAG, "onReceive: 接收到系统广播，尝试启动 MainActivity~~~");
        }
    }


    /**
     * 判断服务是否还活着
     * @param mContext 上下文
     * @param className 服务全路径名（包名.类名）
     * @return 是否存活
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list means no service can match, so the loop is skipped.
        if (!(serviceList.size()>0)) {
            return false;
        }

        // Stops at the first match; returns false if no running service has that exact class name.
        for (int i=0; i<serviceList.size(); i++) {
            // service.getClassName() 是完整的类名，所以要用 equals 比较，而不是用 contains 比较
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }
}
