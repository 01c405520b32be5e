/*
 * Wraps one deferred MainActivity or ActivityRef action as a Runnable, with kind choosing which
 * action runs.
 */
package app.browser;

import vip.thatiam.nanoweb.MainActivity;

public final class MainTask implements Runnable {
  public final int kind;
  public final Object target;

  public MainTask(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        ((MainActivity) this.target).runDeferredPrimary();
        return;
      case 1:
        ((MainActivity) this.target).runDeferredSecondary();
        return;
      // Any kind besides 0 or 1 casts target to ActivityRef, so a mismatched target throws
      // ClassCastException.
      default:
        ((ActivityRef) this.target).execute(0);
    }
  }
}
