/*
 * Drives MainActivity through its keyboard shortcuts and browser menu under Robolectric. press
 * dispatches one key-down and settles. menu opens the browser menu with the Menu key and clicks an
 * item by its index in MENU. type fills a dialog's text field and presses its positive button.
 * click presses a button and idles only the main looper. DownloadTest and HistoryTest reuse these
 * helpers, so the item numbers they pass refer to MENU's order. Each test starts a fresh activity
 * through Host.
 */
package vip.thatiam.nanoweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected menu order. The indexes passed to menu() elsewhere are positions here, for example
     * 4 History, 6 Delete history and 9 Downloads.
     */
    static final CharSequence[] MENU = {"Enter URL", "Address", "Reload", "Current session", "History",
            "Start page", "Delete history", "Cookies", "Keyboard", "Downloads", "Exit"};

    static void press(MainActivity activity, int key, int meta) {
        // Only ACTION_DOWN is sent, with no key-up, so shortcuts are expected to act on key-down;
        // meta carries the Ctrl or Alt state.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta));
        Host.settle(activity);
    }

    /** Opens the browser menu with the Menu key and picks an item; returns the newest dialog. */
    static AlertDialog menu(MainActivity activity, int item) {
        press(activity, KeyEvent.KEYCODE_MENU, 0);
        // The latest dialog is the menu that the key press just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.settle(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Only the main looper runs here, not the background executors; callers that need
        // background work finished call Host.settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensTheHistoryStartPage() {
        MainActivity activity = Host.launch(null);
        assertEquals("vip.thatiam.nanoweb", activity.getPackageName());
        // With no address in the intent, the default start page is the internal history page.
        assertEquals("nanoweb://history", activity.webView.getUrl());
        // A fresh test database has no visits, so the page holds an empty array.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("const visits=[];"));
    }

    @Test
    public void menuKeyAndCtrlMOpenTheBrowserMenu() {
        MainActivity activity = Host.launch(null);
        press(activity, KeyEvent.KEYCODE_MENU, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(MENU, shadowOf(dialog).getItems());
        // activeDialog tracks the open dialog, which destroy later dismisses.
        assertSame(dialog, activity.activeDialog);
        dialog.dismiss();
        // Ctrl+M reaches the same menu as the Menu key.
        press(activity, KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON);
        assertArrayEquals(MENU, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void enterUrlLoadsValidAddressesAndRejectsOthers() {
        MainActivity activity = Host.launch(null);
        AlertDialog dialog = menu(activity, 0);
        // Surrounding spaces are trimmed and the host is lower-cased, while path and query keep
        // their case.
        type(dialog, "  https://Example.com/a?b=1 ");
        assertEquals("https://example.com/a?b=1", activity.webView.getUrl());
        assertFalse(dialog.isShowing());

        // F6, and Ctrl+L below, open the same Enter URL dialog directly.
        press(activity, KeyEvent.KEYCODE_F6, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, "http://second.example/");
        assertEquals("http://second.example/", activity.webView.getUrl());

        press(activity, KeyEvent.KEYCODE_L, KeyEvent.META_CTRL_ON);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // Plain text, an empty string and a non-HTTP scheme must all fail. The error is cleared
        // first, so each check sees a freshly set error.
        for (String wrong : new String[]{"not a url", "", "ftp://files.example/"}) {
            input.setError(null);
            type(dialog, wrong);
            assertEquals("Enter a valid HTTP or HTTPS address", String.valueOf(input.getError()));
            assertTrue(dialog.isShowing());
        }
        // Rejected entries leave the last loaded address in place.
        assertEquals("http://second.example/", activity.webView.getUrl());
    }

    @Test
    public void addressDialogCopiesTheAddressButNotAnInternalPage() {
        MainActivity activity = Host.launch(null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        AlertDialog dialog = menu(activity, 1);
        // An internal page counts as no address, and confirming then puts nothing on the
        // clipboard.
        assertEquals("No address", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(clipboard.hasPrimaryClip());

        Host.browse(activity, "https://example.com/page");
        dialog = menu(activity, 1);
        assertEquals("https://example.com/page", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void reloadReloadsThePageOrRebuildsHistory() {
        MainActivity activity = Host.launch(null);
        int requests = activity.historyRequestId;
        // F5 on the history page starts a new history build instead of a WebView reload.
        press(activity, KeyEvent.KEYCODE_F5, 0);
        Host.settle(activity);
        assertEquals(requests + 1, activity.historyRequestId);
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        activity.openLink("https://example.com/");
        // Ctrl+R and then menu item 2 each reload once, giving two reloads.
        press(activity, KeyEvent.KEYCODE_R, KeyEvent.META_CTRL_ON);
        menu(activity, 2);
        assertEquals(2, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void sessionListsTheBackForwardListAndMovesByDistance() {
        MainActivity activity = Host.launch(null);
        // The list may hold entries before these three, so rows are read from the end: the last
        // row is the current page and comes pre-checked.
        Host.browse(activity, "https://one.example/", "https://two.example/", "https://three.example/");
        press(activity, KeyEvent.KEYCODE_H, KeyEvent.META_CTRL_ON);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] rows = new CharSequence[dialog.getListView().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(dialog.getListView().getItemAtPosition(i));
        assertEquals("https://three.example/", rows[rows.length - 1]);
        assertEquals(rows.length - 1, dialog.getListView().getCheckedItemPosition());
        // rows.length - 3 is one.example, two steps back; choosing it moves by that distance and
        // closes the dialog.
        shadowOf(dialog).clickOnItem(rows.length - 3);
        Host.settle(activity);
        assertEquals("https://one.example/", activity.webView.getUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sessionWithoutAWebViewListSaysSo() {
        MainActivity activity = Host.launch(null);
        // Without a WebView there is no back/forward list, so the session shows a toast instead of
        // a dialog.
        activity.webView = null;
        activity.showSession();
        assertEquals("No pages in this session", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startPageChoiceIsStoredAndUsedAtTheNextLaunch() {
        MainActivity activity = Host.launch(null);
        AlertDialog dialog = menu(activity, 5);
        // Row 0 is the default choice (the history start page), row 1 is Blank, and row 2 asks for
        // a custom address.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().setItemChecked(1, true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Start page set to Blank", ShadowToast.getTextOfLatestToast());
        // The choice is stored, so a new launch within the same test already uses it.
        assertEquals("nanoweb://blank", Host.launch(null).webView.getUrl());

        dialog = menu(activity, 5);
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().setItemChecked(2, true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        // "example" has no scheme and is rejected, which keeps the custom dialog open.
        type(custom, "example");
        assertTrue(custom.isShowing());
        type(custom, "https://start.example/home");
        assertFalse(custom.isShowing());
        assertEquals("Custom start page saved", ShadowToast.getTextOfLatestToast());
        assertEquals("https://start.example/home", Host.launch(null).webView.getUrl());
    }

    @Test
    public void keyboardMenuOpensThePickerAndShowsTheControls() {
        MainActivity activity = Host.launch(null);
        AlertDialog dialog = menu(activity, 8);
        // The keyboard entry opens a two-item submenu; item 1 shows the controls text.
        assertArrayEquals(new CharSequence[]{"Choose keyboard", "Controls"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        Host.settle(activity);
        AlertDialog controls = ShadowAlertDialog.getLatestAlertDialog();
        // Only the first line of the controls text is pinned.
        assertTrue(shadowOf(controls).getMessage().toString().startsWith("Alt+Left: Back\n"));
    }

    @Test
    public void downloadsOpensTheSystemViewOrExplains() {
        MainActivity activity = Host.launch(null);
        press(activity, KeyEvent.KEYCODE_J, KeyEvent.META_CTRL_ON);
        // Ctrl+J starts the system downloads view as an activity.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities(true) makes startActivity fail for intents no activity resolves, so the
        // menu entry below falls back to its toast.
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, 9);
        assertEquals("Open the Files app and choose Downloads to see your files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = Host.launch(null);
        menu(activity, 10);
        // Item 10, Exit, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void altArrowsGoBackAndForward() {
        MainActivity activity = Host.launch(null);
        Host.browse(activity, "https://one.example/", "https://two.example/");
        // Alt+Left moves back one entry and Alt+Right forward, over the list that Host.browse
        // built.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON);
        assertEquals("https://one.example/", activity.webView.getUrl());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_ALT_ON);
        assertEquals("https://two.example/", activity.webView.getUrl());
    }

    @Test
    public void closedDialogClearsAndDestroyDismissesTheOpenOne() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        press(activity, KeyEvent.KEYCODE_MENU, 0);
        AlertDialog menu = activity.activeDialog;
        // Dismissing from outside must clear activeDialog once the dismiss listener has run on the
        // looper.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.activeDialog);

        press(activity, KeyEvent.KEYCODE_MENU, 0);
        AlertDialog open = activity.activeDialog;
        // Destroying with a dialog open dismisses it, and suppressAfterDismiss is expected to be
        // set by then.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(open.isShowing());
        assertTrue(activity.suppressAfterDismiss);
    }
}
