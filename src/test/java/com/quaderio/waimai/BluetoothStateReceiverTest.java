/*
 * Checks BluetoothStateReceiver by sending Bluetooth broadcasts through the application and
 * reading the script the receiver loads into MainActivity.webView. Each event becomes a bt_state
 * call and sets or clears BT_IS_LOST. STATE_ON starts MainActivity only when no task holds it.
 */
package com.quaderio.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

// 蓝牙事件通知页面，并更新失连标记
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so the looper is idled before the page URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private static Intent state(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void eventsReachPageAndSetLostFlag() {
        // Creating the activity gives the receiver a WebView to write to. Activity starts queued
        // during setup are cleared so they do not mix with later checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        assertEquals("javascript: bt_state('ACL_CONNECTED')", send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
        assertFalse(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('ACL_DISCONNECTED')", send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
        assertTrue(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('STATE_ON')", send(state(BluetoothAdapter.STATE_ON)));
        assertFalse(BluetoothStateReceiver.BT_IS_LOST);
        assertEquals("javascript: bt_state('STATE_OFF')", send(state(BluetoothAdapter.STATE_OFF)));
        assertTrue(BluetoothStateReceiver.BT_IS_LOST);
    }

    @Test
    public void stateOnStartsMainActivityOnlyWhenItIsNotAlive() {
        // The shadow ActivityManager lists no tasks yet, so STATE_ON starts MainActivity. It needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a non-activity context.
        app.sendBroadcast(state(BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A task whose root is MainActivity makes it count as alive, so the second STATE_ON starts
        // nothing.
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(state(BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
