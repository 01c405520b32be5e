/*
 * Runs when a dialog closes: clears the activity's activeDialog if it still holds this dialog,
 * then calls afterDialogDismiss unless suppressAfterDismiss is set.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
  public final MainActivity activity;
  public final AlertDialog dialog;

  public DialogDismissListener2(MainActivity c, AlertDialog d) {
    this.activity = c;
    this.dialog = d;
  }

  @Override
  public final void onDismiss(DialogInterface di) {
    final MainActivity c = this.activity;
    // The identity check leaves a newer dialog stored in activeDialog untouched.
    if (c.activeDialog == this.dialog) c.activeDialog = null;
    if (!c.suppressAfterDismiss) {
      // RuntimeExceptions from the callback are discarded, not propagated out of onDismiss.
      try {
        c.afterDialogDismiss();
      } catch (RuntimeException ignored) {
      }
    }
  }
}
