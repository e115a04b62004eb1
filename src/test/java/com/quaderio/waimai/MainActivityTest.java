/*
 * Checks MainActivity as the launcher starts it. It covers the page URL and the "android" bridge,
 * the LiveService start tagged "from" = "main", and the periodic JobServiceCompat job. It also
 * checks that destroy clears the static webView, that the background launch happens only once, and
 * the scan round trip from bridge to page.
 */
package com.quaderio.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// 启动应用：Robolectric 像桌面一样用启动 Intent 打开 MainActivity
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsPageAddsBridgeStartsLiveServiceAndSchedulesJob() {
        // The launch intent comes from the manifest's launcher entry, so this also checks that
        // MainActivity is the app's entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quaderio.waimai");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs onCreate, onStart and onResume in order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        // The loaded URL is the page_url string resource.
        assertEquals("http://127.0.0.1:8080/", shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(MainActivity.webView).getJavascriptInterface("android") instanceof JavascriptInterface);

        // LiveService counts as not running here, so onCreate starts it with the "main" tag.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LiveService.class.getName(), service.getComponent().getClassName());
        assertEquals("main", service.getStringExtra("from"));

        JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(JobServiceCompat.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        controller.destroy();
        assertNull(MainActivity.webView);
    }

    @Test
    public void startAfterSetIsFromBackgroundGoesToBackOnce() {
        MainActivity.setIsFromBackground();
        // The flagged launch moves to the back but still loads the page.
        MainActivity fromBackground = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(fromBackground).isTaskMovedToBack());
        assertEquals("http://127.0.0.1:8080/", shadowOf(MainActivity.webView).getLastLoadedUrl());

        // The first launch cleared the flag, so the next one stays in front.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf(next).isTaskMovedToBack());
    }

    @Test
    public void scanStartsScannerAndItsResultReachesPage() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without an installed app that answers the SCAN intent, IntentIntegrator shows a dialog
        // offering to install a scanner instead of starting one. Registering this scanner
        // component with a matching filter gives it a target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JavascriptInterface) shadowOf(MainActivity.webView).getJavascriptInterface("android")).scan();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        // The request code is what lets parseActivityResult in onActivityResult recognise the
        // result.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);

        // The scan text holds a single quote to show that it reaches the page escaped as \' inside
        // the quoted onScanResult argument.
        Intent data = new Intent().putExtra("SCAN_RESULT", "6901'234").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals("javascript: onScanResult('6901\\'234')", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }
}
