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

  public ChoiceClickListener(MainActivity c, String target, boolean alt, String fallback) {
    this.activity = c;
    this.target = target;
    this.alternate = alt;
    this.fallback = fallback;
  }

  @Override
  public final void onClick(DialogInterface i, int w) {
    final MainActivity c = this.activity;
    final String u = this.target;
    if (w == 0) {
      c.handlePrimaryChoice(u);
    } else if (w == 1 && this.alternate) {
      c.handleSecondaryChoice(u);
    } else {
      c.handleSecondaryChoice(this.fallback);
    }
  }
}
