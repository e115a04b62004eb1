/*
 * Hosts the merchant web page in a WebView and exposes a JavascriptInterface to its scripts under
 * the name "android". onCreate also starts LiveService when it is not already running and
 * schedules JobServiceCompat as a periodic job. onActivityResult passes barcode scan results to
 * the page's onScanResult. The static webView lets code outside the activity reach the page, and
 * the static isFromBackground lets it ask the next launch to hide itself; setIsFromBackground has
 * to be called before that launch's onCreate runs.
 */
package com.quaderio.waimai;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

// 商家页面的 WebView 外壳，页面通过 JavascriptInterface 调用打印、扫码、推送等功能
public class MainActivity extends Activity {
    protected static final String TAG = "WMAPP-MainActivity";

    /**
     * Static so code outside the activity can run script on the page; it is null before the first
     * onCreate and again after onDestroy.
     */
    public static WebView webView;

    // 下一次启动是否来自后台（服务、广播、定时任务）
    private static boolean isFromBackground = false;

    BluetoothAdapter mBluetoothAdapter;

    public static void setIsFromBackground() {
        isFromBackground = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is cleared at once so only one launch goes to the back. That launch still
        // builds the WebView and loads the page; it is just not in front.
        if (isFromBackground) {
            isFromBackground = false;
            moveTaskToBack(true);
            Log.i(TAG, "onCreate: 后台启动，退到后台运行");
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JavascriptInterface(this), "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.page_url));

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!LiveReceiver.isServiceRunning(this, LiveService.class.getName())) {
            Intent liveIntent = new Intent(this, LiveService.class);
            liveIntent.putExtra("from", "main");
            startService(liveIntent);
        }

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, so each onCreate replaces the earlier schedule rather than adding
        // another. 15 * 60 * 1000 ms is 15 minutes, the platform's minimum periodic interval.
        jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, JobServiceCompat.class))
                .setPeriodic(15 * 60 * 1000)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null for request codes that are not the scanner's, and the
        // contents are null when the scan was cancelled. The text is escaped because it goes
        // inside a single-quoted script string.
        if (result != null && result.getContents() != null) {
            Log.i(TAG, "扫码结果=" + result.getContents());
            webView.loadUrl("javascript: onScanResult('" + BluetoothStateReceiver.escapeJs(result.getContents()) + "')");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        webView = null;
        super.onDestroy();
    }
}
