/*
 * Once the rename dialog is shown, hands its positive button to a FilenameConfirmListener built
 * from the same dialog, input field, address, user agent and content disposition.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import vip.thatiam.nanoweb.MainActivity;

/** Attaches the filename check to the positive button once the dialog is shown. */
public final class RenameDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;

    public RenameDialogShowListener(AlertDialog dialog, EditText input, String url,
                                    String userAgent, String contentDisposition,
                                    MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
    }

    @Override public final void onShow(DialogInterface dialogInterface) {
        // getButton returns the button only after the dialog has been shown. Setting the view's
        // own listener replaces the dialog's automatic dismiss, so an empty name keeps the dialog
        // open.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new FilenameConfirmListener(dialog, input,
            url, userAgent, contentDisposition, activity));
    }
}
