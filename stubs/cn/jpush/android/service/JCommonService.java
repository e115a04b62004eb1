// 极光推送 SDK 的替身（stand-in）：JPushService 的父类，这里是一个普通的 Service。
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
