/*
 * Test helper: launches MainActivity as the system would and lets its main looper and its
 * single-thread executors finish what the activity queued.
 */
package vip.thatiam.nanoweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.browser.Executors;

final class Host {
    private Host() {
    }

    static MainActivity launch(String address) {
        return start(address).get();
    }

    /** With an address, as an ACTION_VIEW intent for it; settled once created. */
    static ActivityController<MainActivity> start(String address) {
        Intent intent = address == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the WebView report each load to its client and keep a back/forward list, then opens the pages. */
    static void browse(MainActivity activity, String... urls) {
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        for (String url : urls) {
            activity.openLink(url);
            shadowOf(activity.webView).pushEntryToHistory(url);
            settle(activity);
        }
    }

    /** A long press on the page over what the hit test reports, as the real WebView hands it on. */
    static void longPress(MainActivity activity, int type, String extra) {
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView);
        settle(activity);
    }

    /** A request as the WebView hands it to shouldInterceptRequest. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs main-thread and background work until both are quiet. */
    static void settle(MainActivity activity) {
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            drain(activity.historyExecutor);
            drain(activity.cookieStore.executor);
            drain(Executors.downloadExecutor);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The executors run one task at a time in order, so an empty task ends after all before it. */
    private static void drain(ExecutorService executor) {
        if (executor.isShutdown()) return;
        try {
            executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
