/*
 * Keeps this service running in the foreground and tied to MyDeamonService. Each start binds to
 * MyDeamonService with BIND_IMPORTANT, and a dropped connection makes it start and rebind that
 * service. Each start then does one of two things. If the intent did not come from "main" and
 * CommonUtil says MainActivity is not alive, it launches MainActivity in a new task. Otherwise it
 * posts a persistent notification and calls startForeground. Clients that bind get a
 * ProcessService stub that reports "LiveService".
 */
package com.quaderio.waimai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quaderio.waimai.utils.CommonUtil;

public class LiveService extends Service {

    protected static final String TAG = "WMAPP-LiveService";
    MyBinder myBinder;
    MyServiceConnection myServiceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        if(null == myBinder){
            myBinder = new MyBinder();
        }
        // A new connection per instance, shared by onStartCommand, onDestroy and the rebind in
        // onServiceDisconnected.
        myServiceConnection = new MyServiceConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so repeated starts call bindService again with the same
        // connection object.
        bindService(new Intent(this, MyDeamonService.class),myServiceConnection, BIND_IMPORTANT);

        // The intent is null when the system recreates this sticky service, so a restart after a
        // kill relaunches MainActivity unless it is still alive.
        if((intent == null || !"main".equals(intent.getStringExtra("from"))) && !CommonUtil.isMainActivityAlive(getApplicationContext())){
            //指定MainActivity from为后台
            MainActivity.setIsFromBackground();
            Intent mIntent = new Intent(this.getApplicationContext(), MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
            Log.i(TAG, "onReceive: 启动MainActivity, 已被杀死！");

        } else {

            // Notification channels exist only from API 26, and the builder below must use this
            // same channel id there.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

                String channelId = "com.quaderio.waimai";
                String channelName = "com.quaderio.waimai";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                //设置通知出现时的闪光灯
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                //允许该渠道产生的通知显示在launcher应用图标的角标上
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                //最后在notificationmanager中创建该通知渠道
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
            }
            //前台服务的常驻通知
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) builder.setChannelId("com.quaderio.waimai");
            builder.setContentText("常驻系统通知，正在后台运行...");
            builder.setContentTitle("微播商家版");
            builder.setSmallIcon(R.drawable.icon);
            builder.setTicker("微播商家版后台运行中");
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());

            Intent mIntent = new Intent(this.getApplicationContext(), MainActivity.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
            // intent before making a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,mIntent,PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Reusing id 250 on later starts updates the same notification rather than adding
            // another.
            startForeground(250, notification);
        }

        // START_STICKY asks the system to recreate the service after its process is killed,
        // delivering a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the binding made in onStartCommand.
        unbindService(myServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    class MyBinder extends ProcessService.Stub {
        @Override
        public String getServiceName() throws RemoteException {
            return "LiveService";
        }
    }

    class MyServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "MyDeamonService连接成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MyDeamonService被干掉");
            // The system calls this when the process hosting MyDeamonService goes away, so the
            // service is started again and then rebound with the same connection.
            startService(new Intent(LiveService.this, MyDeamonService.class));
            bindService(new Intent(LiveService.this, MyDeamonService.class),myServiceConnection, BIND_IMPORTANT);

        }
    }
}
