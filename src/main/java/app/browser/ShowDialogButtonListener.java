/*
 * Attaches the start page dialog's Set button handler once the dialog is shown.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class ShowDialogButtonListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public ShowDialogButtonListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // getButton only returns a button after show, which is why this runs in onShow. A listener
        // set on the button directly replaces AlertDialog's default click handling, so the dialog
        // no longer closes by itself and closing is up to StartPageClickListener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new StartPageClickListener(activity, dialog));
    }
}
