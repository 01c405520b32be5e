/*
 * Tests the history page built from the visits database, and the Delete history action. page reads
 * the HTML last given to loadDataWithBaseURL, where visits appear as a JSON array inside a script.
 * deleteHistory picks menu item 6 and confirms. Several tests reach into MainActivity fields
 * (historyDatabase, historyExecutor, historyRequestId, clearHistoryPending) to break or inspect
 * the background read and delete path. Host.settle has to run after each action, so that queued
 * database work and its main-thread reply are finished before any assertion.
 */
package vip.thatiam.nanoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.browser.HistoryDatabase;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static String page(MainActivity activity) {
        // This is the data of the newest loadDataWithBaseURL call, so it still shows the earlier
        // page if a later history build was dropped.
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }

    static void deleteHistory(MainActivity activity) {
        AlertDialog confirm = MainActivityTest.menu(activity, 6);
        MainActivityTest.click(confirm, DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
    }

    @Test
    public void visitedWebPagesAreListedNewestFirst() {
        MainActivity activity = Host.launch(null);
        // Three pages are opened; the file: one is expected to be left out of history.
        Host.browse(activity, "https://one.example/a", "http://two.example/b", "file:///sdcard/c.html");
        // Menu item 4 is "History" in MainActivityTest.MENU.
        MainActivityTest.menu(activity, 4);
        assertEquals("nanoweb://history", activity.webView.getUrl());
        String page = page(activity);
        assertTrue(page, page.contains("const visits=[{\"time\":"));
        // Each visit carries url, title, host and secure. No page titles are reported here, so the
        // title equals the URL, and secure is true only for the https address.
        int two = page.indexOf("\"url\":\"http://two.example/b\",\"title\":\"http://two.example/b\",\"host\":\"two.example\",\"secure\":false}");
        int one = page.indexOf("\"url\":\"https://one.example/a\",\"title\":\"https://one.example/a\",\"host\":\"one.example\",\"secure\":true}");
        // two > 0 rules out a missing entry (-1), and one > two means the newest visit is listed
        // first.
        assertTrue(page, two > 0 && one > two);
        assertFalse(page.contains("c.html"));
        // Internal nanoweb: pages, the history page included, are not recorded as visits.
        assertFalse(page.contains("nanoweb://"));
    }

    @Test
    public void aHistoryPageThatArrivesAfterANavigationOrANewerRequestIsDropped() {
        MainActivity activity = Host.launch(null);
        String startPage = page(activity);
        // A background build starts and a navigation follows before it lands; the late page must
        // not replace the page navigated to.
        activity.showHistory(false);
        activity.openLink("https://elsewhere.example/");
        Host.settle(activity);
        assertEquals("https://elsewhere.example/", activity.webView.getUrl());

        activity.showHistory(false);
        // A page start reported by the WebView also counts as a navigation that voids the pending
        // build.
        activity.webView.getWebViewClient().onPageStarted(activity.webView, "https://started.example/", null);
        Host.settle(activity);
        assertEquals("https://elsewhere.example/", activity.webView.getUrl());

        activity.historyDatabase.recordVisit("https://later.example/", "Later", 1L);
        activity.showHistory(false);
        // historyRequestId counts builds. After two requests in a row the id has risen by one, and
        // the page shown carries the visit recorded just before.
        int first = activity.historyRequestId;
        activity.showHistory(false);
        Host.settle(activity);
        assertEquals(first + 1, activity.historyRequestId);
        assertEquals("nanoweb://history", activity.webView.getUrl());
        assertTrue(page(activity).contains("later.example"));
        assertFalse(page(activity).equals(startPage));
    }

    @Test
    public void aFailedReadShowsTheEmptyPageAndSaysSo() {
        MainActivity activity = Host.launch("https://example.com/");
        // Dropping the visits table makes the read fail, so the page falls back to an empty list
        // with a toast.
        activity.historyDatabase.getWritableDatabase().execSQL("DROP TABLE visits");
        MainActivityTest.menu(activity, 4);
        assertEquals("nanoweb://history", activity.webView.getUrl());
        assertTrue(page(activity).contains("const visits=[];"));
        assertEquals("History could not be read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteHistoryEmptiesTheTableAndRebuildsTheShownPage() {
        MainActivity activity = Host.launch(null);
        Host.browse(activity, "https://one.example/");
        MainActivityTest.menu(activity, 4);
        // With the history page on screen, deleting rebuilds it in place.
        deleteHistory(activity);
        assertEquals("Browsing history deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity).contains("const visits=[];"));
        // The session list is cleared once the rebuilt page has loaded.
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        // False here shows the pending flag does not linger into the next page load.
        assertFalse(activity.clearHistoryPending);

        // The second delete finds nothing to remove and must say so instead of reporting success.
        deleteHistory(activity);
        assertEquals("History is already empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteHistoryOnAWebPageClearsTheSessionList() {
        MainActivity activity = Host.launch(null);
        Host.browse(activity, "https://one.example/");
        deleteHistory(activity);
        assertEquals("Browsing history deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        // On a web page the current address stays; only the back/forward list is cleared.
        assertEquals("https://one.example/", activity.webView.getUrl());
    }

    @Test
    public void deleteHistoryWithoutADatabaseOrExecutorFails() {
        MainActivity activity = Host.launch(null);
        HistoryDatabase database = activity.historyDatabase;
        // A null database, and below a shut-down executor, must both end in the same failure toast
        // rather than a crash.
        activity.historyDatabase = null;
        deleteHistory(activity);
        assertEquals("History could not be deleted", ShadowToast.getTextOfLatestToast());

        activity.historyDatabase = database;
        // Once shut down, Host.drain skips this executor, so settling still returns.
        activity.historyExecutor.shutdown();
        deleteHistory(activity);
        assertEquals("History could not be deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyClosesTheDatabaseAfterQueuedVisits() throws Exception {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        Host.browse(activity);
        // This visit is queued just before destroy; it must still be written before the database
        // closes.
        activity.openLink("https://last.example/");
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // Destroy is expected to shut the history executor down, so termination means the queued
        // visit ran.
        assertTrue(activity.historyExecutor.awaitTermination(5, TimeUnit.SECONDS));
        // Polls up to 100 times at 20 ms (about two seconds) for the helper's mDatabase field,
        // which the test expects to become null once the database is closed.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(activity.historyDatabase, "mDatabase") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(ReflectionHelpers.getField(activity.historyDatabase, "mDatabase"));
        // A new helper on the same file shows the last visit reached disk; try-with-resources
        // closes it again.
        try (HistoryDatabase reopened = new HistoryDatabase(activity, "nanoweb_history.db", null, 1)) {
            assertEquals("https://last.example/", reopened.getRecentVisits().get(0).url);
        }
    }
}
