/*
 * Turns system Bluetooth broadcasts into app state and page callbacks. Connection, disconnection
 * and adapter on/off set the shared BT_IS_LOST flag, show a toast and call bt_state in
 * MainActivity's web view, while a discovered device's name and address go to onBTFound. Each page
 * call is skipped while the web view is null, but the flag is still updated. When the adapter
 * turns on and MainActivity is not alive, it is started again.
 */
package com.quaderio.waimai;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quaderio.waimai.utils.CommonUtil;

public class BluetoothStateReceiver extends BroadcastReceiver {
	/**
	 * Shared with JavascriptInterface, which reads it in isBTLost and printInit and clears it
	 * after a successful connect task; it starts true, so the printer counts as lost until a
	 * connection event arrives.
	 */
	public static boolean BT_IS_LOST = true;
	private static final String TAG = "WMAPP-StateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onReceive: action=" + action);
		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			BT_IS_LOST = false;
			Toast.makeText(context, "恭喜，小票打印机已连接~", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
			if (MainActivity.webView != null) {
				MainActivity.webView.loadUrl("javascript: bt_state('ACL_CONNECTED')");
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BT_IS_LOST = true;
			Toast.makeText(context, "抱歉，小票打印机已失去连接，请检查~", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
			if (MainActivity.webView != null) {
				MainActivity.webView.loadUrl("javascript: bt_state('ACL_DISCONNECTED')");
			}

		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (MainActivity.webView != null) {
				// Name and address are escaped because they are placed inside single-quoted
				// JavaScript literals; a device whose name is null reaches the page as the text
				// null.
				MainActivity.webView.loadUrl("javascript: onBTFound('" + escapeJs(device.getName()) + "', '" + escapeJs(device.getAddress()) + "')");
			}
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_OFF: {
					Log.i(TAG, "onReceive: action=STATE_OFF");
					Toast.makeText(context, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
					BluetoothStateReceiver.BT_IS_LOST = true;
					if (MainActivity.webView != null) {
						MainActivity.webView.loadUrl("javascript: bt_state('STATE_OFF')");
					}
					break;
				}
				case BluetoothAdapter.STATE_ON: {
					Log.i(TAG, "onReceive: action=STATE_ON");
					Toast.makeText(context, "蓝牙已开启", Toast.LENGTH_SHORT).show();
					BluetoothStateReceiver.BT_IS_LOST = false;
					/**
					 * 蓝牙重新开启后，检查当前 MainActivity 有没有存活，如果没有则重新启动
					 */
					if (!CommonUtil.isMainActivityAlive(context)) {
						Intent mainIntent = new Intent(context, MainActivity.class);
						// 从广播接收器中启动 Activity 需要新的任务栈
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mainIntent);
						Log.i(TAG, "onReceive: 蓝牙已开启，重新启动MainActivity");
					}
					if (MainActivity.webView != null) {
						MainActivity.webView.loadUrl("javascript: bt_state('STATE_ON')");
					}
					break;
				}
			}
		}
	}

	// 转义放入 JS 单引号字符串中的文本
	static String escapeJs(String text) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example it's becomes it\'s.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
	}

	private void playAudio(Context context) {
	}
}
