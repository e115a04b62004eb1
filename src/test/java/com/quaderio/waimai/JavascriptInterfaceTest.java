/*
 * Drives the page bridge directly: each test fetches the object MainActivity registered as
 * "android" and calls its methods as page script would. It then checks toasts, started activities,
 * shadow Bluetooth state, the script loaded into the WebView, bytes written to the printer socket
 * and the "jpush" preferences.
 */
package com.quaderio.waimai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

// 页面通过桥对象调用的各项功能
@RunWith(RobolectricTestRunner.class)
public class JavascriptInterfaceTest {
    private static final String PRINTER = "00:11:22:33:44:55";

    private MainActivity activity;
    private JavascriptInterface bridge;
    private BluetoothAdapter adapter;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JavascriptInterface) shadowOf(MainActivity.webView).getJavascriptInterface("android");
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With an inline executor, an AsyncTask's background work runs inside execute(). Results
        // posted to the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private String pageUrl() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private void connectPrinter() {
        // Bluetooth is switched on first because, when it is off, connectDevice asks the user to
        // enable it instead of connecting.
        shadowOf(adapter).setEnabled(true);
        bridge.connectDevice(PRINTER);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toastUrlVersionAndNetwork() {
        bridge.showToast("新订单");
        assertEquals("新订单", ShadowToast.getTextOfLatestToast());

        bridge.openURL("https://example.com/order");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/order", view.getDataString());

        assertEquals("3.0.3", bridge.appVersion());

        assertTrue(bridge.isNetworkAvailable());
        // Robolectric reports a connected network by default; clearing the active network info
        // makes the bridge report none.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
    }

    @Test
    public void discoveryReportsFoundDeviceToPage() {
        shadowOf(adapter).setEnabled(true);
        bridge.startDiscovery();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("小票机");
        // The found-device broadcast carries the named device, and the page gets its name and
        // address through onBTFound once the looper runs.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: onBTFound('小票机', '" + PRINTER + "')", pageUrl());

        bridge.cancelDiscovery();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectDeviceWithBluetoothOnReachesPage() {
        // Set to lost first so the assertion below proves that a successful connect clears it.
        BluetoothStateReceiver.BT_IS_LOST = true;
        connectPrinter();
        assertEquals("javascript: bt_state('ACL_CONNECTED')", pageUrl());
        assertFalse(bridge.isBTLost());
    }

    @Test
    public void connectFinishingAfterScreenClosedKeepsPrinter() {
        shadowOf(adapter).setEnabled(true);
        bridge.connectDevice(PRINTER);
        // The activity is destroyed, and MainActivity.webView set to null, before the connect
        // result is delivered. The printer still has to count as connected afterwards.
        activity.finish();
        activity.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.isBTLost());
    }

    @Test
    public void connectDeviceWithBluetoothOffOrNoAddressConnectsNothing() {
        shadowOf(adapter).setEnabled(false);
        bridge.connectDevice(PRINTER);
        // With Bluetooth off, the bridge starts the system enable request and connects nothing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // An empty address starts no activity and leaves the page at its first URL with no
        // bt_state call. The printer stays lost.
        bridge.connectDevice("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8080/", pageUrl());
        assertTrue(bridge.isBTLost());
    }

    @Test
    public void printReceiptSendsEscPosInGbk() throws Exception {
        // printInit gives "0" before any printer is connected, "-1" when one is connected but
        // BT_IS_LOST is set, and "1" when printing can go ahead. While the printer is lost, print
        // calls write nothing.
        assertEquals("0", bridge.printInit());
        connectPrinter();
        InputStream printer = shadowOf(adapter.getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

        BluetoothStateReceiver.BT_IS_LOST = true;
        assertEquals("-1", bridge.printInit());
        bridge.printText("未连接");
        assertEquals(0, printer.available());

        BluetoothStateReceiver.BT_IS_LOST = false;
        assertEquals("1", bridge.printInit());
        bridge.printAlignment(1);
        bridge.printLargeText("小票");
        bridge.printMiddleText("桌号");
        bridge.printText("备注\n");
        bridge.printTwoColumn("合计", "12.00");
        bridge.printThreeColumn("可乐", "x2", "6.00");
        bridge.printQRCode("ok");
        bridge.printLine(3);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {0x1B, '@', 0x1B, 'a', 1, 0x1D, '!', 0x11});
        expected.write("小票".getBytes("GBK"));
        expected.write(new byte[] {0x1D, '!', 0, 0x1D, '!', 0x01});
        expected.write("桌号".getBytes("GBK"));
        expected.write(new byte[] {0x1D, '!', 0});
        expected.write("备注\n".getBytes("GBK"));
        // Two-column padding is 32 - 4 - 5 = 23 spaces. Three-column padding is (32 - 2) / 2 - 4 =
        // 11 on the left and 32 - 4 - 11 - 2 - 4 = 11 on the right.
        expected.write(("合计" + " ".repeat(23) + "12.00\n").getBytes("GBK"));
        expected.write(("可乐" + " ".repeat(11) + "x2" + " ".repeat(11) + "6.00\n").getBytes("GBK"));
        // The QR store command's length bytes are 5, 0: two data bytes plus three.
        expected.write(new byte[] {0x1D, '(', 'k', 4, 0, 49, 65, 50, 0, 0x1D, '(', 'k', 3, 0, 49, 67, 8,
                0x1D, '(', 'k', 3, 0, 49, 69, 49, 0x1D, '(', 'k', 5, 0, 49, 80, 48, 'o', 'k',
                0x1D, '(', 'k', 3, 0, 49, 81, 48, 0x1B, 'd', 3});
        byte[] sent = new byte[printer.available()];
        printer.read(sent);
        assertArrayEquals(expected.toByteArray(), sent);
    }

    @Test
    public void pushAliasRegistrationIdAndBadge() {
        SharedPreferences push = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // The bridge's push calls land in the "jpush" preferences, which is what lets the test
        // read them back. An empty alias removes the stored one.
        bridge.jPushSetAlias("vendor-42");
        assertEquals("vendor-42", push.getString("alias", null));
        bridge.jPushSetAlias("");
        assertNull(push.getString("alias", null));

        // The registration ID is made once and stored, so a second call returns the same value.
        String id = bridge.jPushGetRegID();
        assertFalse(id.isEmpty());
        assertEquals(id, bridge.jPushGetRegID());

        bridge.setBadgeNumber(5);
        assertEquals(5, push.getInt("badge_number", 0));
    }
}
