/*
 * Drives MainActivity's download path under Robolectric. A fake download start from the WebView's
 * listener opens a rename dialog, and the test checks or types a name. A confirmed name is
 * expected to reach the shadowed DownloadManager as a queued request. The helpers chain: request
 * fires the listener and settles both the looper and the executors, name reads the dialog's text
 * field, downloads returns the shadow DownloadManager, and header looks up one request header.
 * Tests that check queue ids set the shadow's shared static counter before launching.
 */
package vip.thatiam.nanoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** The WebView asks for a download; returns the rename dialog and its name field. */
    static AlertDialog request(MainActivity activity, String url, String disposition, String mime) {
        // The arguments follow onDownloadStart's order: url, user agent, content disposition, MIME
        // type and content length. Settling first means the rename dialog is already shown when
        // the latest dialog is read.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "Agent/1", disposition, mime, 1234);
        Host.settle(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText name(AlertDialog dialog) {
        // The dialog's custom view is taken to be the EditText itself, so this cast fails if the
        // field is ever wrapped in a layout.
        return (EditText) shadowOf(dialog).getView();
    }

    static ShadowDownloadManager downloads(MainActivity activity) {
        // The shadow records every enqueued request, so tests can count and inspect them without a
        // real download.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static String header(List<Pair<String, String>> headers, String name) {
        // Returns the first pair whose name matches exactly, case included; null means no such
        // header was added.
        for (Pair<String, String> header : headers) if (header.first.equals(name)) return header.second;
        return null;
    }

    @Test
    public void renameDialogSuggestsACleanNameAndRefusesAnEmptyOne() {
        // The launch address becomes the page the download is requested from, later expected as
        // the Referer.
        MainActivity activity = Host.launch("https://files.example/list");
        AlertDialog dialog = request(activity, "https://files.example/get?id=7",
                "attachment; filename=\"Q3: report.pdf\"", "application/pdf");
        // The disposition's filename "Q3: report.pdf" is expected back with the colon turned into
        // an underscore and the space kept.
        assertEquals("Q3_ report.pdf", name(dialog).getText().toString());
        // A whitespace-only name must leave the dialog open with an error, and nothing may reach
        // the download queue.
        MainActivityTest.type(dialog, "   ");
        assertEquals("Enter a filename", String.valueOf(name(dialog).getError()));
        assertTrue(dialog.isShowing());
        assertEquals(0, downloads(activity).getRequestCount());

        // With no disposition, the suggestion comes from the last path segment "photo" plus an
        // extension matching image/png.
        dialog = request(activity, "https://files.example/photo", null, "image/png");
        assertEquals("photo.png", name(dialog).getText().toString());
    }

    @Test
    public void confirmedNamesAreQueuedWithDownloadManager() {
        // Android numbers downloads from 1; Robolectric would start at 0, which the app reads as refused.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        MainActivity activity = Host.launch("https://files.example/list");
        // Null disposition and MIME type; the typed name replaces whatever was suggested.
        MainActivityTest.type(request(activity, "https://files.example/a.bin", null, null), "notes.txt");
        Host.settle(activity);
        assertEquals("Download queued. See Downloads for progress.", ShadowToast.getTextOfLatestToast());
        MainActivityTest.type(request(activity, "https://files.example/b.bin", null, null), "Holiday photo.jpg");
        Host.settle(activity);

        // Ids 1 and 2 are the two enqueues in order, which relies on the counter reset at the top
        // of this test.
        assertEquals(2, downloads(activity).getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads(activity).getRequest(1));
        assertEquals("https://files.example/a.bin", first.getUri().toString());
        // The title keeps the typed base name and extension, with a dash and 32 hex digits
        // inserted before the dot, so "notes.txt" becomes notes-<32 hex>.txt.
        assertTrue(first.getTitle().toString().matches("notes-[0-9a-f]{32}\\.txt"));
        // The saved file's path ends in the same generated name as the title.
        assertTrue(first.getDestination().toString().endsWith("/" + first.getTitle()));
        // The user agent given to onDownloadStart and the launch page are both expected as request
        // headers.
        assertEquals("Agent/1", header(first.getRequestHeaders(), "User-Agent"));
        assertEquals("https://files.example/list", header(first.getRequestHeaders(), "Referer"));
        ShadowDownloadManager.ShadowRequest second = shadowOf(downloads(activity).getRequest(2));
        assertTrue(second.getTitle().toString().matches("Holiday photo-[0-9a-f]{32}\\.jpg"));
    }

    @Test
    public void anEnqueueWithoutAnIdSaysTheDownloadDidNotStart() {
        // Starting the shared counter one lower than in the previous test leaves this enqueue with
        // an id the app reads as refused.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", -1L);
        MainActivity activity = Host.launch("https://files.example/list");
        MainActivityTest.type(request(activity, "https://files.example/a.bin", null, null), "a.bin");
        Host.settle(activity);
        // Only the start of the toast is pinned; the text after it may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download could not start."));
    }

    @Test
    public void downloadImageOpensTheRenameDialogForTheImage() {
        MainActivity activity = Host.launch("https://pics.example/gallery");
        Host.longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "https://pics.example/cat.jpg");
        // Item 1 of the image long-press menu is "Download image", as PageTest lists it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.settle(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("cat.jpg", name(dialog).getText().toString());
        // Only the presence of a label on the positive button is checked, not its wording.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().isEmpty());
    }
}
