// 极光推送 SDK 的替身（stand-in）：接收 d 的上报并记录到日志。
package cn.jpush.android.f;

import android.util.Log;

import org.json.JSONObject;

final class c {

    static void access$1500(String a, long b, JSONObject c_2) {
        Log.i("JPush", "上报 " + a + " " + b + " " + c_2);
    }
}
