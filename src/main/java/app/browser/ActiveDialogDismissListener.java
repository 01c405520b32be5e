/*
 * Runs when a dialog closes: clears the activity's activeDialog if it still holds this dialog,
 * then calls afterDialogDismiss unless suppressAfterDismiss is set.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class ActiveDialogDismissListener implements DialogInterface.OnDismissListener {
  public final MainActivity activity;
  public final AlertDialog dialog;

  public ActiveDialogDismissListener(MainActivity activity, AlertDialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    // The identity check leaves a newer dialog stored in activeDialog untouched.
    if (activity.activeDialog == dialog) activity.activeDialog = null;
    if (!activity.suppressAfterDismiss) {
      // RuntimeExceptions from the callback are discarded, not propagated out of onDismiss.
      try {
        activity.afterDialogDismiss();
      } catch (RuntimeException ignored) {
      }
    }
  }
}
