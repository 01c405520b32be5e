/*
 * Robolectric tests for the Cookies entry of the browser menu: its labels, the two block toggles,
 * the two deletions and the ledger of third party cookies kept by cookieStore. visitNews builds
 * the shared starting state by setting four cookies, opening news.example and passing three
 * subresource requests through the WebView client between onPageStarted and onPageFinished. choose
 * clicks one menu item and, for a deletion, the Delete button of the confirmation that follows. It
 * calls Host.settle after each click, before the next dialog or toast is read.
 */
package vip.thatiam.nanoweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.browser.CookieRecord;

@RunWith(RobolectricTestRunner.class)
public class CookieTest {
    /**
     * Index 7 is Cookies in the browser menu's item list.
     */
    static AlertDialog cookieMenu(MainActivity activity) {
        return MainActivityTest.menu(activity, 7);
    }

    /** Picks a cookie menu item, and confirms with Delete when it asks. */
    static void choose(MainActivity activity, int item, boolean confirm) {
        shadowOf(cookieMenu(activity)).clickOnItem(item);
        Host.settle(activity);
        if (confirm) {
            MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            Host.settle(activity);
        }
    }

    /**
     * A TreeSet sorts the names and keeps each one once, so the result compares with Set.of
     * whatever order the records come back in.
     */
    static Set<String> tracked(MainActivity activity) {
        Set<String> names = new TreeSet<>();
        for (CookieRecord record : activity.cookieStore.loadRecords()) names.add(record.cookieName);
        return names;
    }

    /** A page on news.example that loads two third party and one first party subresource. */
    static MainActivity visitNews() {
        MainActivity activity = Host.launch(null);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://news.example/", "sid=1");
        cookies.setCookie("https://cdn.news.example/", "cdn=2");
        cookies.setCookie("https://tracker.test/", "tid=3");
        cookies.setCookie("https://ads.test/", "aid=4");
        activity.openLink("https://news.example/");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, "https://news.example/", null);
        // Only aid and tid end up tracked, so the two foreign hosts count as third party while
        // cdn.news.example, a subdomain of the page's host, does not.
        for (String url : new String[]{"https://tracker.test/pixel?id=9", "https://ads.test/banner.png",
                "https://cdn.news.example/app.js"}) {
            client.shouldInterceptRequest(activity.webView, Host.request(url, false));
        }
        client.onPageFinished(activity.webView, "https://news.example/");
        Host.settle(activity);
        return activity;
    }

    @Test
    public void cookieMenuLabelsFollowTheStoredSettings() {
        MainActivity activity = Host.launch(null);
        assertArrayEquals(new CharSequence[]{"Delete all cookies", "Delete third party cookies",
                "Block all cookies", "Block third party cookies"}, shadowOf(cookieMenu(activity)).getItems());
        // With both settings stored as false, each Block label turns into Unblock while the two
        // Delete labels stay the same.
        activity.cookiePrefs.edit().putBoolean("allow_all_cookies", false).putBoolean("allow_third_party_cookies", false).apply();
        assertArrayEquals(new CharSequence[]{"Delete all cookies", "Delete third party cookies",
                "Unblock all cookies", "Unblock third party cookies"}, shadowOf(cookieMenu(activity)).getItems());
    }

    @Test
    public void blockingFlipsTheSettingAppliesItAndIsAppliedAtStart() {
        MainActivity activity = Host.launch(null);
        CookieManager cookies = CookieManager.getInstance();
        // Items 2 and 3 flip a stored setting, and the change shows at once in the toast and in
        // CookieManager.
        choose(activity, 2, false);
        assertEquals("All cookies blocked", ShadowToast.getTextOfLatestToast());
        assertFalse(cookies.acceptCookie());
        choose(activity, 3, false);
        assertEquals("Third party cookies blocked", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.cookiePrefs.getBoolean("allow_third_party_cookies", true));

        // Turning acceptance back on by hand checks that a fresh launch rereads the stored false
        // and applies it again through applyCookieSettings in installWebView.
        cookies.setAcceptCookie(true);
        MainActivity next = Host.launch(null);
        assertFalse(cookies.acceptCookie());
        // Picking the same items again flips each setting back.
        choose(next, 2, false);
        assertEquals("All cookies unblocked", ShadowToast.getTextOfLatestToast());
        assertTrue(cookies.acceptCookie());
        choose(next, 3, false);
        assertEquals("Third party cookies unblocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllCookiesEmptiesTheJarAndTheLedger() {
        MainActivity activity = visitNews();
        choose(activity, 0, true);
        assertEquals("All cookies deleted", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://news.example/"));
        assertTrue(tracked(activity).isEmpty());
        assertFalse(activity.cookieStore.ledger.contains("top_level_hosts"));
    }

    @Test
    public void theLedgerKeepsThirdPartyCookiesAndPrunesHostsVisitedLater() {
        MainActivity activity = visitNews();
        // The page's host is recorded as top level, and only the cookies of the two foreign hosts
        // are tracked.
        assertTrue(activity.cookieStore.ledger.getStringSet("top_level_hosts", null).contains("news.example"));
        assertEquals("news.example", activity.topLevelHost);
        assertEquals(Set.of("aid", "tid"), tracked(activity));

        Host.browse(activity, "https://www.ads.test/");
        assertEquals(Set.of("tid"), tracked(activity));
    }

    @Test
    public void deleteThirdPartyCookiesExpiresOnlyTheTrackedOnes() {
        // Robolectric's cookie jar ignores an expired Set-Cookie, so the writes are recorded.
        List<String> written = new ArrayList<>();
        // Swapping the static field makes CookieManager.getInstance hand out this recording
        // subclass from here on.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                written.add(url + " " + value);
                super.setCookie(url, value, callback);
            }
        });
        MainActivity activity = visitNews();
        choose(activity, 1, true);
        // Both aid and tid are tracked, so the count is 2 and the wording is plural.
        assertEquals("2 tracked third party cookies deleted", ShadowToast.getTextOfLatestToast());
        // Sorting makes the comparison independent of write order. Each write expires a tracked
        // cookie at the address it was seen on with the query dropped, so tracker.test/pixel?id=9
        // becomes tracker.test/pixel.
        Collections.sort(written);
        assertEquals(List.of(
                "https://ads.test/banner.png aid=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/",
                "https://tracker.test/pixel tid=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/"), written);
        assertTrue(tracked(activity).isEmpty());

        // With the records gone, a second deletion finds nothing to expire.
        choose(activity, 1, true);
        assertEquals("No tracked third party cookies to delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneTrackedCookieAndARefusedDeletionAreReported() {
        MainActivity activity = visitNews();
        // Pruning ads.test first leaves one tracked cookie, which gives the singular wording.
        Host.browse(activity, "https://www.ads.test/");
        choose(activity, 1, true);
        assertEquals("1 tracked third party cookie deleted", ShadowToast.getTextOfLatestToast());

        // Once cookieStore's executor is shut down the deletion cannot run, and the last toast is
        // the message DeferredCallback shows.
        activity.cookieStore.executor.shutdown();
        choose(activity, 1, true);
        assertEquals("Third party cookies could not be deleted", ShadowToast.getTextOfLatestToast());
    }
}
