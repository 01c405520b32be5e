/*
 * Routes a dialog item click to MainActivity: item 0 sends target to the primary handler, and item
 * 1 sends target to the secondary handler only when alternate is set.
 */
package app.browser;

import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final String target;
  public final boolean alternate;
  public final String fallback;

  public ChoiceClickListener(MainActivity activity, String target, boolean alternate, String fallback) {
    this.activity = activity;
    this.target = target;
    this.alternate = alternate;
    this.fallback = fallback;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    if (which == 0) {
      activity.handlePrimaryChoice(target);
    } else if (which == 1 && alternate) {
      activity.handleSecondaryChoice(target);
    } else {
      activity.handleSecondaryChoice(fallback);
    }
  }
}
