/*
 * Handles the confirm button of an address dialog: mode 0 opens the typed address in the WebView,
 * and any other mode saves it as the custom start page. Both modes run the text through
 * MainActivity.normalizeUrl. A null result sets an error on the field and leaves the dialog open.
 */
package app.browser;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import vip.thatiam.nanoweb.MainActivity;

public final class AddressDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final AlertDialog dialog;

    public AddressDialogClickListener(int mode, AlertDialog dialog, EditText input, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                String url = MainActivity.normalizeUrl(input.getText().toString());
                if (url == null) {
                    input.setError("Enter a valid HTTP or HTTPS address");
                } else {
                    // The dialog is dismissed before loading, so a failed load is reported through
                    // showError with the dialog already gone; without a WebView nothing loads.
                    dialog.dismiss();
                    if (activity.webView != null) {
                        try {
                            // The navigation count is raised and the history view hidden before
                            // loadUrl is called.
                            ++activity.navigationCount;
                            activity.setHistoryShown(false);
                            activity.webView.loadUrl(url);
                        } catch (RuntimeException error) {
                            activity.showError("The entered address could not be opened", error);
                        }
                    }
                }
                break;
            }
            default: {
                String url = MainActivity.normalizeUrl(input.getText().toString());
                if (url == null) {
                    input.setError("Enter a valid HTTP or HTTPS address");
                } else {
                    // The URL and the "custom" mode are written in one apply, so the stored mode
                    // always comes with a stored address. As with the presets, the write is skipped
                    // when prefs is null.
                    if (activity.startPagePrefs != null) activity.startPagePrefs.edit()
                            .putString("custom_start_page", url)
                            .putString("start_page_mode", "custom")
                            .apply();
                    activity.showMessage("Custom start page saved");
                    dialog.dismiss();
                }
                break;
            }
        }
    }
}
