/*
 * Posted when the cookie store refused the third party cookie deletion: tells the user through the
 * reporter's activity. action is the MainDialogClickListener action that was refused.
 */
package app.browser;

import vip.thatiam.nanoweb.MainActivity;

public final class DeferredCallback implements Runnable {
  public final CookieResultReporter reporter;
  public final int action;

  public DeferredCallback(CookieResultReporter reporter, int action) {
    this.reporter = reporter;
    this.action = action;
  }

  @Override
  public final void run() {
    MainActivity activity = (MainActivity) reporter.owner;
    if (!activity.destroyed) {
      activity.showMessage("Third party cookies could not be deleted");
    }
  }
}
