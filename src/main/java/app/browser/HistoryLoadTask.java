/*
 * Runs off the main thread to read recent visits and render the history page, then posts a
 * HistoryReadyTask with the request id, clearBackForward and the page to the activity's handler.
 * A null database gives an empty page. A runtime failure while reading or rendering still produces
 * an empty page, with failed set to true. Nothing is posted once the activity has finished.
 */
package app.browser;

import java.util.Collections;
import java.util.List;

import vip.thatiam.nanoweb.MainActivity;

public final class HistoryLoadTask implements Runnable {
  public final MainActivity activity;
  public final HistoryDatabase database;
  public final int requestId;
  public final boolean clearBackForward;

  public HistoryLoadTask(MainActivity activity, HistoryDatabase database,
      int requestId, boolean clearBackForward) {
    this.activity = activity;
    this.database = database;
    this.requestId = requestId;
    this.clearBackForward = clearBackForward;
  }

  @Override
  public final void run() {
    boolean failed = false;
    String page;
    try {
      List<Visit> visits = database == null
          ? Collections.<Visit>emptyList() : database.getRecentVisits();
      page = HistoryHtml.buildHistoryPage(visits);
    } catch (RuntimeException e) {
      failed = true;
      // An empty page is built even on failure, so the receiver always gets markup along with the
      // failed flag.
      page = HistoryHtml.buildHistoryPage(Collections.<Visit>emptyList());
    }
    if (!activity.destroyed) {
      activity.handler.post(new HistoryReadyTask(activity, requestId, clearBackForward, page, failed));
    }
  }
}
