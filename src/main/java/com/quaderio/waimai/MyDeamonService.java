/*
 * Keeps LiveService up through a mutual bind: on create it binds LiveService, and when that
 * connection reports LiveService gone it starts it and binds it again. Its own binder, returned
 * from onBind, answers getServiceName with "MyDeamonService".
 */
package com.quaderio.waimai;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

// 守护服务：与 LiveService 互相绑定，一方被杀死时由另一方重新启动
public class MyDeamonService extends Service {

    protected static final String TAG = "WMAPP-DeamonService";
    MyBinder myBinder;
    MyServiceConnection myServiceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        myBinder = new MyBinder();
        myServiceConnection = new MyServiceConnection();
        // BIND_IMPORTANT without BIND_AUTO_CREATE does not create LiveService, so this only
        // connects once LiveService has been started elsewhere.
        bindService(new Intent(this, LiveService.class), myServiceConnection, BIND_IMPORTANT);
    }

    @Override
    public void onDestroy() {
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
            return "MyDeamonService";
        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "LiveService连接成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "LiveService被干掉");
            // The startService call is what recreates LiveService, since the bind that follows
            // does not create it. Rebinding with the same connection object lets the next loss be
            // caught too.
            startService(new Intent(MyDeamonService.this, LiveService.class));
            bindService(new Intent(MyDeamonService.this, LiveService.class), myServiceConnection, BIND_IMPORTANT);
        }
    }
}
