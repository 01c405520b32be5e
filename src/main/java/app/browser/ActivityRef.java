/*
 * Holds the activity weakly for a task that runs late, so the task does not keep a closed activity
 * alive. execute(0) returns focus to the page once no dialog is open.
 */
package app.browser;

import java.lang.ref.WeakReference;

import vip.thatiam.nanoweb.MainActivity;

public final class ActivityRef {
  public final WeakReference<MainActivity> activity;

  public ActivityRef(MainActivity activity) {
    this.activity = new WeakReference<>(activity);
  }

  public final void execute(int action) {
    MainActivity activity = this.activity.get();
    if (action == 0 && activity != null && !activity.destroyed && activity.activeDialog == null
        && activity.webView != null) {
      activity.webView.requestFocus();
    }
  }
}
