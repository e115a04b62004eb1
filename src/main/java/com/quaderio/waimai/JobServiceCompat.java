/*
 * Runs as a scheduled job that restarts MainActivity when it is not alive. onStartJob hands the
 * job parameters to a Handler and returns true, so the job stays active until the handler calls
 * jobFinished; the handler then checks MainActivity and, if needed, starts it in a new task,
 * marking the start as coming from the background.
 */
package com.quaderio.waimai;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quaderio.waimai.utils.CommonUtil;

// 定时任务：检查 MainActivity 是否存活，未存活则重新启动
public class JobServiceCompat extends JobService {
    protected static final String TAG = "WMAPP-JobService";

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // On Android N and later the job asks to be rescheduled; on earlier versions it does
            // not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                jobFinished((JobParameters) msg.obj, true);
            } else {
                jobFinished((JobParameters) msg.obj, false);
            }

            String logStr = "定时启动MainActivity，当前启动状态=" + CommonUtil.isMainActivityAlive(getApplicationContext());
            if (!CommonUtil.isMainActivityAlive(getApplicationContext())) {
                MainActivity.setIsFromBackground();
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                logStr += "，当前未启动，重新启动~";
            } else {
                logStr +="，已启动，跳过~";
            }
            Log.i(TAG, logStr);

            return true;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Message m = Message.obtain();
        m.obj = params;    //初始化参数
        handler.sendMessage(m);    //交给Handler内部处理
        return true;    // 返回true表示任务仍在进行，由Handler处理完后调用jobFinished
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Dropping pending messages means a stopped job never reaches the restart check; returning
        // false asks for no reschedule.
        handler.removeCallbacksAndMessages(null);
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


}
