/*
 * Carries out an edge swipe after the touch event has been dispatched: mode 0 goes back, any other
 * mode goes forward.
 */
package app.browser;

import vip.thatiam.nanoweb.MainActivity;

public final class SwipeNavTask implements Runnable {
  public final MainActivity activity;
  public final int mode;

  public SwipeNavTask(MainActivity activity, int mode) {
    this.activity = activity;
    this.mode = mode;
  }

  @Override
  public final void run() {
    if (mode == 0) {
      activity.goBack();
    } else {
      activity.goForward();
    }
  }
}
