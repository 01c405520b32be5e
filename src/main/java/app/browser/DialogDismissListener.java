/*
 * Passes a dialog's dismissal on to activity.onDialogDismissed and swallows any RuntimeException,
 * so a failure there does not escape the dismiss callback.
 */
package app.browser;

import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        try {
            activity.onDialogDismissed();
        } catch (RuntimeException ignored) {
        }
    }
}
