/*
 * Handles the four-item cookie menu. Items 0 and 1 open confirmation dialogs whose Delete buttons
 * go to MainDialogClickListener actions 3 and 2. Item 2 and every later index flip a stored cookie
 * preference, reapply the cookie settings and report the new state.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class CookieOptionListener implements DialogInterface.OnClickListener {
    public final boolean allowAll;
    public final boolean allowThirdParty;
    public final MainActivity activity;

    public CookieOptionListener(MainActivity activity, boolean allowAll, boolean allowThirdParty) {
        this.activity = activity;
        this.allowAll = allowAll;
        this.allowThirdParty = allowThirdParty;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            if (!activity.isFinishing()) {
                AlertDialog confirm = new AlertDialog.Builder(activity)
                        .setTitle("Delete all cookies?")
                        .setMessage("This will sign you out of websites in Nanoweb.")
                        .setPositiveButton("Delete", new MainDialogClickListener(activity, 3))
                        .setNegativeButton("Cancel", null)
                        .create();
                activity.prepareDialog(confirm);
                confirm.show();
            }
        } else if (which == 1) {
            if (!activity.isFinishing()) {
                AlertDialog confirm = new AlertDialog.Builder(activity)
                        .setTitle("Delete third party cookies?")
                        .setMessage(
                                "Nanoweb will delete the third party cookies it has been able to identify. " +
                                "Android WebView may prevent some cookies from being identified.")
                        .setPositiveButton("Delete", new MainDialogClickListener(activity, 2))
                        .setNegativeButton("Cancel", null)
                        .create();
                activity.prepareDialog(confirm);
                confirm.show();
            }
        } else if (which == 2) {
            // The flag is the value captured when the menu was built; the opposite is stored. With
            // allowAll true, false is written and "All cookies blocked" is shown.
            activity.cookiePrefs.edit().putBoolean("allow_all_cookies", !allowAll).apply();
            // apply has already updated the in-memory preferences, so applyCookieSettings reads
            // the new value.
            activity.applyCookieSettings();
            activity.showMessage(!allowAll ? "All cookies unblocked" : "All cookies blocked");
        } else {
            activity.cookiePrefs.edit().putBoolean("allow_third_party_cookies", !allowThirdParty).apply();
            activity.applyCookieSettings();
            activity.showMessage(!allowThirdParty
                    ? "Third party cookies unblocked"
                    : "Third party cookies blocked");
        }
    }
}
