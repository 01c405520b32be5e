/*
 * Connects an AlertDialog's controls once it is shown, because getButton returns the dialog's
 * buttons only after show. Setting the positive button's own click listener replaces the default
 * handler that would close the dialog. In mode 0, the Enter key is routed to the Go button, the
 * input takes focus, and an ActionRunnable with code 2 is posted. Any other mode only attaches an
 * AddressDialogClickListener with mode 1.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import vip.thatiam.nanoweb.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final EditText input;
  public final int mode;

  public DialogShowListener(int mode, AlertDialog dialog, EditText input, MainActivity activity) {
    this.mode = mode;
    this.activity = activity;
    this.dialog = dialog;
    this.input = input;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    if (mode == 0) {
      Button go = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      go.setOnClickListener(new AddressDialogClickListener(0, dialog, input, activity));
      input.setOnEditorActionListener(new EnterKeyListener(go));
      input.requestFocus();
      // Posted to the input's queue, so it runs after the current message and after the focus
      // request.
      input.post(new ActionRunnable(activity, input, 2));
    } else {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE)
          .setOnClickListener(new AddressDialogClickListener(1, dialog, input, activity));
    }
  }
}
