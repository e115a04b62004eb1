/*
 * Exposes Bluetooth, receipt printing, barcode scanning, network and JPush push operations to the
 * page in MainActivity's web view, routing each call through the MainActivity given to the
 * constructor. Printing needs a fixed order: connectDevice runs ConnectBluetoothTask, which stores
 * a socket in mSocket; printInit then wraps that socket's output stream in a PrintUtil using GBK
 * encoding; each print method writes through that PrintUtil. The shared
 * BluetoothStateReceiver.BT_IS_LOST flag, together with mSocket, decides whether the printer is
 * treated as lost.
 */
package com.quaderio.waimai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.quaderio.waimai.utils.BluetoothUtil;
import com.quaderio.waimai.utils.CommonUtil;
import com.quaderio.waimai.utils.PrintUtil;

import java.io.IOException;
import java.util.Date;

public class JavascriptInterface extends MainActivity {

    /**
     * Activity that every call uses for toasts, system services, the Bluetooth adapter and
     * starting intents, instead of this object's own activity state.
     */
    private MainActivity mContext;

    /**
     * Written by ConnectBluetoothTask on its background thread and read by isBTLost and printInit;
     * null until a connect task has assigned it.
     */
    private BluetoothSocket mSocket;

    private AsyncTask mConnectTask;

    private String btAddress;

    /**
     * Set by printInit and cleared when printInit finds the printer lost; every print method does
     * nothing while it is null.
     */
    PrintUtil printUtil = null;

    // 上次连接蓝牙动作触发的时间（毫秒）
    private long lastDoingTime = 0;

    JavascriptInterface(MainActivity context) {
        mContext = context;
    }

    // 提示框
    @android.webkit.JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    // 开始搜索蓝牙设备
    @android.webkit.JavascriptInterface
    public void startDiscovery() {
        Log.i("WMAPP-MainActivity", "startDiscovery: startDiscovery");
        mContext.mBluetoothAdapter.startDiscovery();
    }

    // 停止搜索蓝牙设备
    @android.webkit.JavascriptInterface
    public void cancelDiscovery() {
        Log.i("WMAPP-MainActivity", "cancelDiscovery");
        mContext.mBluetoothAdapter.cancelDiscovery();
    }

    @android.webkit.JavascriptInterface
    public void openURL(String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        mContext.startActivity(intent);
    }

    /**
     * When Bluetooth is off it asks to turn it on and returns false at once, so the caller must
     * try again after the adapter is on.
     */
    @android.webkit.JavascriptInterface
    public boolean checkBluetoothState() {

        if (BluetoothUtil.isBluetoothOn()) {
            return true;
        } else {
            BluetoothUtil.openBluetooth(mContext);
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public String appVersion() {

        return CommonUtil.getAppVersion(mContext);
    }

    @android.webkit.JavascriptInterface
    public void scan() {

        new IntentIntegrator(mContext).initiateScan();
    }

    @android.webkit.JavascriptInterface
    public boolean isBTLost() {
        // Reports lost if the receiver flag says so or no socket has been stored, even when the
        // flag reports a connection.
        return (BluetoothStateReceiver.BT_IS_LOST || mSocket == null);
    }

    @android.webkit.JavascriptInterface
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    /**
     * Returns a status string: 0 when no socket exists or its stream cannot be set up, -1 when the
     * flag reports the printer lost (dropping any PrintUtil), and 1 once the printer has been
     * initialized.
     */
    @android.webkit.JavascriptInterface
    public String printInit() {
        if (mSocket == null) {
            Log.i("WMAPP-MainActivity", "[mSocket == null]打印机还未连接，请先连接小票机！");
            return "0";
        } else {
            if (BluetoothStateReceiver.BT_IS_LOST) {
                Log.i("WMAPP-MainActivity", "[BluetoothStateReceiver.BT_IS_LOST]小票机失连");
                printUtil = null;
                return "-1";
            } else {
                try {
                    // A new PrintUtil is built on each call, so calling printInit again re-runs
                    // initPrinter on the current socket's stream.
                    printUtil = new PrintUtil(mSocket.getOutputStream(), "GBK");
                    Log.i("WMAPP-MainActivity", "printInit: ....................");
                    printUtil.initPrinter();
                    return "1";
                } catch (IOException e) {
                    Log.i("WMAPP-MainActivity", "获取PrintUtil失败，原因：" + e.getMessage());
                    e.printStackTrace();
                    return "0";
                }
            }
        }
    }

    /**
     * Like the other print methods, it returns silently until printInit has succeeded and only
     * logs write errors, so the page cannot tell whether output reached the printer.
     */
    @android.webkit.JavascriptInterface
    public void printLine(int size) {

        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printLine: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printLine: " + size);
            try {
                printUtil.printLine(size);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void printMiddleText(String str) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printMiddleText: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printMiddleText: " + str);
            try {
                printUtil.printMiddleText(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void printLargeText(String str) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printLargeText: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printLargeText: " + str);
            try {
                printUtil.printLargeText(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    @android.webkit.JavascriptInterface
    public  void printTwoColumn(String leftText, String rightText) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printTwoColumn: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printTwoColumn: " + leftText + " # " + rightText);
            try {
                printUtil.printTwoColumn(leftText, rightText);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @android.webkit.JavascriptInterface
    public void printThreeColumn(String leftText, String middleText, String rightText) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printThreeColumn: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printThreeColumn: " + leftText + " # " + middleText + " # " + rightText);
            try {
                printUtil.printThreeColumn(leftText, middleText, rightText);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @android.webkit.JavascriptInterface
    public void printText(String str) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printText: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printText: " + str);
            try {
                printUtil.printText(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @android.webkit.JavascriptInterface
    public void printAlignment(int pos) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printAlignment: printUtil=null");
            return;
        } else {
            Log.i("WMAPP-MainActivity", "printAlignment: " + pos);
            try {
                printUtil.printAlignment(pos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void printQRCode(String str) {
        if (printUtil == null) {
            Log.i("WMAPP-MainActivity", "printQRCode: " + str);
        } else {
            Log.i("WMAPP-MainActivity", "printQRCode: " + str);
            try {
                printUtil.printQRCode(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void jPushSetAlias(String vendorID) {
        // The sequence is the current time in whole seconds cast to int, so calls within the same
        // second share a sequence number.
        int sequence = (int) (new Date().getTime() / 1000);
        // An empty vendor ID deletes the alias; any other value is set as the alias.
        if (!"".equals(vendorID)) {
            JPushInterface.setAlias(mContext, sequence, vendorID);
        } else {
            JPushInterface.deleteAlias(mContext, sequence);
        }
    }

    @android.webkit.JavascriptInterface
    public String jPushGetRegID() {
        return JPushInterface.getRegistrationID(mContext);
    }

    @android.webkit.JavascriptInterface
    public void setBadgeNumber(int badgeCount) {
        JPushInterface.setBadgeNumber(mContext, badgeCount);
    }




    // 连接蓝牙设备
    @android.webkit.JavascriptInterface
    public void connectDevice(String address) {
        // 防止频繁连接
        if ((new Date().getTime() - lastDoingTime) < 60) {
            // Reached when less than 60 ms have passed since the last started attempt;
            // lastDoingTime changes only when an attempt actually starts, so refused or skipped
            // calls do not extend the wait.
            Toast.makeText(mContext, "提示，小票打印机正在努力连接中，请勿频繁连接...", Toast.LENGTH_LONG).show();
        } else {
            // 连接前检查蓝牙是否已开启
            if (checkBluetoothState() && (!"".equals(address))) {
                // The timestamp is taken before the task runs, so the 60 ms window is measured
                // from the start of an attempt, not its end.
                lastDoingTime = new Date().getTime();
                Toast.makeText(mContext, "提示，正在连接小票打印机...", Toast.LENGTH_LONG).show();

                BluetoothDevice device = mContext.mBluetoothAdapter.getRemoteDevice(address);
                // execute runs the connection off the UI thread; the outcome is reported by
                // ConnectBluetoothTask.onPostExecute.
                mConnectTask = new ConnectBluetoothTask(address).execute(device);
            }
        }
        // Checked right after an attempt is merely scheduled, so this reflects the state before
        // the new connection finishes.
        if (BluetoothStateReceiver.BT_IS_LOST) {
            Log.i("WMAPP-MainActivity", "connectDevice: 小票机失连，请重启小票机，然后重新连接");
        }
    }

    /*************************************************************
     * 异步连接
     ******************************************************************/
    class ConnectBluetoothTask extends AsyncTask<BluetoothDevice, Integer, BluetoothSocket> {
        private String address = "";

        public ConnectBluetoothTask(String address) {
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            showToast("正在连接小票打印机，请稍候...");
            super.onPreExecute();
        }

        @Override
        protected BluetoothSocket doInBackground(BluetoothDevice... params) {
            // The previous socket is closed before being replaced; a close failure is only logged
            // and the new connection still goes ahead.
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // mSocket takes whatever connectDevice returns as soon as it returns, before
            // onPostExecute runs; a PrintUtil from an earlier printInit still holds the old, now
            // closed, socket's stream until printInit is called again.
            mSocket = BluetoothUtil.connectDevice(params[0]);
            return mSocket;
        }

        @Override
        protected void onPostExecute(BluetoothSocket socket) {
            // Success needs a non-null socket that reports connected; it then mirrors the
            // receiver's ACL_CONNECTED handling by clearing BT_IS_LOST and calling bt_state on the
            // page.
            if (socket != null && socket.isConnected()) {
                showToast("恭喜，连接小票打印机成功~");
                Log.i("WMAPP-MainActivity", "onReceive: action=ACL_CONNECTED - ConnectBluetoothTask");
                BluetoothStateReceiver.BT_IS_LOST = false;
                if (webView != null) {
                    webView.loadUrl("javascript: bt_state('ACL_CONNECTED')");
                }
            } else {
                showToast("错误，连接小票机打印机失败~");
            }
            super.onPostExecute(socket);
        }
    }

}
