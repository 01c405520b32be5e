/*
 * Exercises the WebViewClient and input listeners MainActivity puts on its WebView: link routing,
 * local-file mode, certificate errors, renderer loss, long-press menus, edge swipes, mouse buttons
 * and the window's system-bar setup. client reads the installed client from the shadow. navigate
 * and subresource call shouldOverrideUrlLoading and shouldInterceptRequest with a Host.request for
 * the main frame or a non-main-frame resource. navigate returning false means the WebView loads
 * the address itself; true means the app handled or blocked it. Tests call these callbacks
 * directly, as the WebView would, and settle where main-thread work follows.
 */
package vip.thatiam.nanoweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.browser.NanoWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    static WebViewClient client(MainActivity activity) {
        // Read afresh each time, because a renderer loss installs a new WebView with its own
        // client.
        return shadowOf(activity.webView).getWebViewClient();
    }

    static boolean navigate(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(activity.webView, Host.request(url, true));
    }

    static WebResourceResponse subresource(MainActivity activity, String url) {
        return client(activity).shouldInterceptRequest(activity.webView, Host.request(url, false));
    }

    static CharSequence[] menuItems() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    @Test
    public void linksLoadInPlaceGoToAnotherAppOrAreBlocked() {
        MainActivity activity = Host.launch(null);
        // An https link stays in the WebView.
        assertFalse(navigate(activity, "https://a.example/next"));
        // A mailto link with an upper-case scheme goes out as a browsable ACTION_VIEW intent, with
        // the address unchanged.
        assertTrue(navigate(activity, "MAILTO:me@example.com"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("MAILTO:me@example.com", sent.getDataString());
        // javascript: and content: links are refused with a toast rather than opened.
        assertTrue(navigate(activity, "javascript:alert(1)"));
        assertEquals("This link type is blocked", ShadowToast.getTextOfLatestToast());
        assertTrue(navigate(activity, "content://docs/1"));
        assertEquals("This link type is blocked", ShadowToast.getTextOfLatestToast());
        // With activity checking on, tel: resolves to no app, so the fallback toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(navigate(activity, "tel:123"));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLocalFileTurnsLocalFileModeOnUntilAWebPage() {
        // A content: address at launch turns local-file mode on and enables file access in the
        // WebView settings.
        MainActivity activity = Host.launch("content://docs.example/doc/1");
        assertTrue(activity.localFileMode);
        assertTrue(activity.webView.getSettings().getAllowFileAccess());
        assertEquals("content://docs.example/doc/1", activity.webView.getUrl());
        assertFalse(navigate(activity, "file:///sdcard/page2.html"));
        // Null from shouldInterceptRequest lets the WebView fetch the resource normally.
        assertNull(subresource(activity, "content://docs.example/img.png"));

        // Navigating to a web page turns both the mode and file access off.
        assertFalse(navigate(activity, "https://a.example/"));
        assertFalse(activity.localFileMode);
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        // Outside the mode, a file: subresource gets a response with no data rather than null, so
        // the WebView receives nothing from the file.
        WebResourceResponse blocked = subresource(activity, "file:///sdcard/secret.txt");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        // The same file: link that loaded in the mode is now blocked.
        assertTrue(navigate(activity, "file:///sdcard/page2.html"));

        MainActivity started = Host.launch("file:///sdcard/page.html");
        assertTrue(started.localFileMode);
        // A web page start reported by the WebView also ends the mode, not only a link navigation.
        client(started).onPageStarted(started.webView, "http://b.example/", null);
        assertFalse(started.localFileMode);
    }

    @Test
    public void aCertificateErrorCancelsTheLoad() {
        MainActivity activity = Host.launch(null);
        // The one-element array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = {false};
        client(activity).onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("Unsafe certificate: page blocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostRendererGetsAFreshWebViewWithTheSameListeners() {
        MainActivity activity = Host.launch(null);
        WebView dead = activity.webView;
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // A report for some other WebView returns false and leaves the current one alone.
        assertFalse(client(activity).onRenderProcessGone(new WebView(activity), crash));
        // For the active WebView the client returns true, destroys it and builds a replacement
        // with the same client type and listeners.
        assertTrue(client(activity).onRenderProcessGone(dead, crash));
        assertNotSame(dead, activity.webView);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        // client() now reads from the replacement WebView.
        assertTrue(client(activity) instanceof NanoWebViewClient);
        assertNotNull(shadowOf(activity.webView).getDownloadListener());
        assertNotNull(shadowOf(activity.webView).getOnLongClickListener());
        assertNotNull(shadowOf(activity.webView).getOnTouchListener());
        assertEquals("The web-page renderer crashed; the page was closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnALinkOpensTheLinkMenu() {
        MainActivity activity = Host.launch(null);
        Host.longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.example/story");
        // A plain link gets two actions; item 1 shares through a chooser that wraps a text intent.
        assertArrayEquals(new CharSequence[]{"Open link", "Share link"}, menuItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://a.example/story",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        // A second long press on the link; item 0 loads it in the current WebView.
        Host.longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.example/story");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://a.example/story", activity.webView.getUrl());
    }

    @Test
    public void longPressOnAnImageCopiesItsAddress() {
        MainActivity activity = Host.launch(null);
        Host.longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "https://pics.example/cat.jpg");
        // Image menu: item 0 copies the address, and item 1 downloads it (see DownloadTest).
        assertArrayEquals(new CharSequence[]{"Copy image address", "Download image"}, menuItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://pics.example/cat.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anImageLinkOpensTheLinkMenuWithTheFocusedHref() {
        MainActivity activity = Host.launch(null);
        // For an image inside a link, the hit test gives only the image source; the link address
        // arrives later through focusHrefHandler.
        Host.longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://pics.example/cat.jpg");
        // The WebView answers requestFocusNodeHref with the link and the image.
        Message reply = Message.obtain(activity.focusHrefHandler);
        Bundle data = new Bundle();
        // "url" and "src" are the keys WebView.requestFocusNodeHref fills in its reply.
        data.putString("url", "https://a.example/cats");
        data.putString("src", "https://pics.example/cat.jpg");
        reply.setData(data);
        reply.sendToTarget();
        Host.settle(activity);
        // With both addresses known, the menu adds "Share image" for the src.
        assertArrayEquals(new CharSequence[]{"Open link", "Share link", "Share image"}, menuItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.settle(activity);
        assertEquals("https://pics.example/cat.jpg", shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        // Sharing opened a chooser rather than a new dialog, so the latest dialog is still the
        // link menu, and item 0 opens the link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle(activity);
        assertEquals("https://a.example/cats", activity.webView.getUrl());

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // A reply without data gives a toast and no new menu, as the unchanged latest dialog
        // shows.
        Message.obtain(activity.focusHrefHandler).sendToTarget();
        Host.settle(activity);
        assertEquals("Link address unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    static void swipe(MainActivity activity, float fromX, float toX) {
        activity.webView.setRight(320); // Robolectric's WebView stays 0 wide; the real one fills the window
        // Down and then up 50 ms later, with y nearly unchanged, so only the x travel matters;
        // with a width of 320, starts at 5 and 315 lie at the edges.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 210, 0));
        Host.settle(activity);
    }

    @Test
    public void edgeSwipesGoBackAndForward() {
        MainActivity activity = Host.launch(null);
        Host.browse(activity, "https://one.example/", "https://two.example/");
        // Swipes that start mid-screen, in either direction, must not navigate.
        swipe(activity, 160, 10);
        swipe(activity, 150, 300);
        assertEquals("https://two.example/", activity.webView.getUrl());
        // From the left edge rightwards goes back, and from the right edge leftwards goes forward.
        swipe(activity, 5, 200);
        assertEquals("https://one.example/", activity.webView.getUrl());
        swipe(activity, 315, 100);
        assertEquals("https://two.example/", activity.webView.getUrl());
    }

    static void mouse(MainActivity activity, int button) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // A one-pointer button-press event from a mouse source. The button is also set as the
        // action button, since getActionButton reads that value rather than the button state.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 1, properties, coords,
                0, button, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        event.setActionButton(button);
        // Mouse buttons arrive as generic motion, not touch events.
        activity.webView.dispatchGenericMotionEvent(event);
    }

    @Test
    public void mouseBackAndForwardButtonsNavigate() {
        MainActivity activity = Host.launch(null);
        Host.browse(activity, "https://one.example/", "https://two.example/");
        mouse(activity, MotionEvent.BUTTON_BACK);
        assertEquals("https://one.example/", activity.webView.getUrl());
        mouse(activity, MotionEvent.BUTTON_FORWARD);
        assertEquals("https://two.example/", activity.webView.getUrl());
    }

    @Test
    public void startUpLetsASwipeShowTheSystemBars() {
        MainActivity activity = Host.launch(null);
        // A swipe from the screen edge is expected to show the system bars only for a while.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // True means the content is laid out clear of the system bars rather than under them.
        assertTrue(activity.getWindow().decorFitsSystemWindows());
    }
}
