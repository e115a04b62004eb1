/*
 * Checks the keep-alive chain: LiveService and MyDeamonService bind each other, and LiveService,
 * the periodic job and system broadcasts bring MainActivity back when no task holds it. Binding is
 * set up by registering each service's real binder with the shadow application. A start counts as
 * a background launch when the next MainActivity built moves its task to the back.
 */
package com.quaderio.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 保活：LiveService 与 MyDeamonService 互相绑定，定时任务和系统广播在 MainActivity 不在时重新启动它
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void assertMainActivityStartedFromBackground() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A fresh MainActivity moving to the back proves the starter set isFromBackground before
        // starting it. Building it here also consumes that flag.
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void liveServiceFromMainGoesForegroundAndBindsDeamonService() throws Exception {
        MyDeamonService deamon = Robolectric.buildService(MyDeamonService.class).create().get();
        ComponentName deamonName = new ComponentName(app, MyDeamonService.class);
        // Robolectric runs no real bind, so this hands the daemon's binder to any bindService call
        // made with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MyDeamonService.class), deamonName, deamon.onBind(null));

        LiveService live = Robolectric.buildService(LiveService.class, new Intent().putExtra("from", "main"))
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(live).getLastForegroundNotification();
        assertEquals(250, shadowOf(live).getLastForegroundNotificationId());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals("微播商家版", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(live.myServiceConnection));
        assertEquals("MyDeamonService", ProcessService.Stub.asInterface(deamon.onBind(null)).getServiceName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveServiceStartedOtherwiseStartsMissingMainActivity() {
        // Without the "from" extra, LiveService does not go foreground and instead starts
        // MainActivity as a background launch.
        LiveService live = Robolectric.buildService(LiveService.class).create().startCommand(0, 1).get();
        assertNull(shadowOf(live).getLastForegroundNotification());
        assertMainActivityStartedFromBackground();
    }

    @Test
    public void deamonServiceBindsLiveServiceAndRestartsItWhenLost() throws Exception {
        LiveService live = Robolectric.buildService(LiveService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, LiveService.class), new ComponentName(app, LiveService.class), live.onBind(null));

        MyDeamonService deamon = Robolectric.buildService(MyDeamonService.class).create().get();
        // The looper is idled so the queued onServiceConnected runs before the bound connections
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(deamon.myServiceConnection));
        assertEquals("LiveService", ProcessService.Stub.asInterface(live.onBind(null)).getServiceName());

        // Calling the callback directly imitates LiveService dying, and the daemon has to answer
        // by starting it again.
        deamon.myServiceConnection.onServiceDisconnected(new ComponentName(app, LiveService.class));
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void jobStartsMissingMainActivity() {
        JobServiceCompat job = Robolectric.buildService(JobServiceCompat.class).create().get();
        // Returning true tells the scheduler the job is still running after onStartJob returns.
        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertMainActivityStartedFromBackground();
    }

    @Test
    public void systemBroadcastStartsMissingMainActivity() {
        // A boot-completed broadcast, delivered when the looper idles, also brings MainActivity up
        // in the background.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertMainActivityStartedFromBackground();
    }
}
