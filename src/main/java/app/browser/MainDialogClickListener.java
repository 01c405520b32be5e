/*
 * One dialog listener serves several dialogs, and action picks which. 0 confirms history deletion,
 * 1 is the keyboard menu, 2 confirms third-party cookie deletion, 3 confirms deleting all cookies,
 * and any other value is the main browser menu, where which selects items 0 to 10. Menu items
 * build further dialogs that point back at this class with actions 0 and 1, or at
 * CookieOptionListener, which uses 2 and 3. Each new dialog goes through prepareDialog before show
 * and is only built while the activity is not finishing.
 */
package app.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import vip.thatiam.nanoweb.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0: {
                HistoryDatabase historyDatabase = activity.historyDatabase;
                // A missing database and a false result from runInBackground both end in the same
                // failure message.
                if (historyDatabase == null) {
                    activity.showMessage("History could not be deleted");
                } else if (!activity.runInBackground(new ActionRunnable(activity, historyDatabase, 3), 3)) {
                    activity.showMessage("History could not be deleted");
                }
                break;
            }
            case 1: {
                // which 0 is "Choose keyboard" and any other value is "Controls", in the order of
                // the keyboard menu's items.
                if (which == 0) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager == null) {
                        activity.showMessage("Keyboard picker is unavailable");
                    } else {
                        try {
                            inputMethodManager.showInputMethodPicker();
                        } catch (RuntimeException error) {
                            activity.showMessage("Keyboard picker is unavailable");
                        }
                    }
                } else if (!activity.isFinishing()) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Keyboard controls")
                            .setMessage(
                                    "Alt+Left: Back\n" +
                                            "Alt+Right: Forward\n" +
                                            "Ctrl+L or F6: Enter URL\n" +
                                            "Ctrl+R or F5: Reload\n" +
                                            "Ctrl+H: Current session\n" +
                                            "Ctrl+J: Downloads\n" +
                                            "Ctrl+M or Menu: Browser menu\n\n" +
                                            "Arrow keys, Tab, Shift+Tab, Enter, Page Up, and Page Down are passed to the webpage. " +
                                            "Mouse wheel scrolling and mouse Back/Forward buttons are supported."
                            )
                            .setPositiveButton("Close", null)
                            .create();
                    activity.prepareDialog(dialog);
                    dialog.show();
                }
                break;
            }
            case 2: {
                CookieStore cookieStore = activity.cookieStore;
                if (cookieStore == null) {
                    activity.showMessage("Third party cookies could not be deleted");
                } else {
                    CookieResultReporter reporter = new CookieResultReporter(activity);
                    // If the cookie store refuses the task because it is closed or its queue is
                    // full, a DeferredCallback wrapping the same reporter is posted to the main
                    // thread instead, unless the store is closed.
                    if (!cookieStore.submit(new ActionRunnable(cookieStore, reporter, 4))) {
                        DeferredCallback callback = new DeferredCallback(reporter, 2);
                        if (!cookieStore.closed) {
                            cookieStore.mainHandler.post(new ActionRunnable(cookieStore, callback, 5));
                        }
                    }
                }
                break;
            }
            case 3: {
                try {
                    // The result arrives later through CookieClearCallback; only an exception
                    // thrown right away is reported here.
                    CookieManager.getInstance().removeAllCookies(new CookieClearCallback(activity));
                } catch (RuntimeException error) {
                    activity.showMessage("Cookies could not be deleted");
                }
                break;
            }
            default: {
                if (which == 0) {
                    activity.showUrlDialog();
                } else if (which == 1) {
                    if (activity.webView != null && !activity.isFinishing()) {
                        String url = activity.webView.getUrl();
                        // Internal pages and a null URL show "No address"; UrlActionListener
                        // checks for that exact text and skips copying.
                        if (url == null || "nanoweb://history".equals(url) || "nanoweb://blank".equals(url)) {
                            url = "No address";
                        }
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Address")
                                .setMessage(url)
                                .setPositiveButton("Copy", new UrlActionListener(activity, url, 1))
                                .setNegativeButton("Close", null)
                                .create();
                        activity.prepareDialog(dialog);
                        dialog.show();
                    }
                } else if (which == 2) {
                    if (activity.webView != null) {
                        // On the internal history page, reload re-renders the history with
                        // showHistory instead of calling WebView.reload.
                        if ("nanoweb://history".equals(activity.webView.getUrl())) {
                            activity.showHistory(false);
                        } else {
                            activity.webView.reload();
                        }
                    }
                } else if (which == 3) {
                    activity.showSession();
                } else if (which == 4) {
                    activity.showHistory(false);
                } else if (which == 5) {
                    if (!activity.isFinishing()) {
                        // A missing or unknown mode counts as "history". The checked index follows
                        // the item order, so "custom" selects 2.
                        String mode = activity.startPagePrefs == null
                                ? "history"
                                : activity.startPagePrefs.getString("start_page_mode", "history");
                        if (!"blank".equals(mode) && !"custom".equals(mode)) {
                            mode = "history";
                        }
                        int checked = "history".equals(mode)
                                ? 0
                                : "blank".equals(mode) ? 1 : 2;
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Start page")
                                .setSingleChoiceItems(new CharSequence[]{"History", "Blank", "Custom URL..."}, checked,
                                        null)
                                .setPositiveButton("Set", null)
                                .setNegativeButton("Cancel", null)
                                .create();
                        activity.prepareDialog(dialog);
                        dialog.setOnShowListener(new ShowDialogButtonListener(activity, dialog));
                        dialog.show();
                    }
                } else if (which == 6) {
                    if (!activity.isFinishing()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Delete browsing history?")
                                .setMessage("Cookies and website storage will not be deleted.")
                                .setPositiveButton("Delete", new MainDialogClickListener(activity, 0))
                                .setNegativeButton("Cancel", null)
                                .create();
                        activity.prepareDialog(dialog);
                        dialog.show();
                    }
                } else if (which == 7) {
                    if (activity.webView != null && !activity.isFinishing()) {
                        // Null preferences count as allowed. The two flags choose the Block or
                        // Unblock labels and are handed to CookieOptionListener, so a toggle flips
                        // the state the menu showed.
                        boolean allowAll = activity.cookiePrefs == null || activity.cookiePrefs.getBoolean("allow_all_cookies", true);
                        boolean allowThirdParty = activity.cookiePrefs == null || activity.cookiePrefs.getBoolean("allow_third_party_cookies", true);
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Cookies")
                                .setItems(new CharSequence[]{"Delete all cookies", "Delete third party cookies",
                                        allowAll ? "Block all cookies" : "Unblock all cookies",
                                        allowThirdParty ? "Block third party cookies" : "Unblock third party cookies"},
                                        new CookieOptionListener(activity, allowAll, allowThirdParty))
                                .create();
                        activity.prepareDialog(dialog);
                        dialog.show();
                    }
                } else if (which == 8) {
                    if (!activity.isFinishing()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Keyboard")
                                .setItems(new CharSequence[]{"Choose keyboard", "Controls"},
                                        new MainDialogClickListener(activity, 1))
                                .create();
                        activity.prepareDialog(dialog);
                        dialog.show();
                    }
                } else if (which == 9) {
                    try {
                        // Reports a fallback hint when no app handles the downloads view or
                        // starting it is denied.
                        activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    } catch (ActivityNotFoundException | SecurityException error) {
                        activity.showMessage("Open the Files app and choose Downloads to see your files.");
                    }
                } else if (which == 10) {
                    activity.finish();
                }
                break;
            }
        }
    }
}
