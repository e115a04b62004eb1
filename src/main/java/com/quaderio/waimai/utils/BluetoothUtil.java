/*
 * Helpers for the receipt printer's Bluetooth link: checking that the adapter is on, asking the
 * user to turn it on, and opening an RFCOMM socket on the serial port profile.
 */
package com.quaderio.waimai.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothUtil {
    protected static final String TAG = "WMAPP-BluetoothUtil";

    // 蓝牙串口服务（SPP），小票打印机使用
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 蓝牙是否已开启
    public static boolean isBluetoothOn() {
        // getDefaultAdapter gives null on a device without Bluetooth, and that case counts as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // 请求系统开启蓝牙
    public static void openBluetooth(Activity activity) {
        // Only shows the system request. It returns at once and does not report whether the user
        // agreed.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * 连接蓝牙设备
     * @param device 小票打印机
     * @return 已连接的 socket，连接失败时为 null
     */
    public static BluetoothSocket connectDevice(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect() blocks until the link is up or fails. On failure the half-made socket is
            // closed and null is returned; if socket creation itself throws, socket is still null
            // and there is nothing to close.
            socket.connect();
            return socket;
        } catch (IOException e) {
            Log.i(TAG, "连接蓝牙设备失败，原因：" + e.getMessage());
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            return null;
        }
    }
}
