/*
 * Runs on the main thread with the history page HistoryLoadTask built. The page is shown as
 * nanoweb://history only while its request is the newest one and nothing has navigated or started
 * another page since; otherwise it is dropped. clearBackForward asks for the back/forward list to be
 * cleared once the page has loaded, as after a history deletion.
 */
package app.browser;

import vip.thatiam.nanoweb.MainActivity;

public final class HistoryReadyTask implements Runnable {
  public final MainActivity activity;
  public final int requestId;
  public final boolean clearBackForward;
  public final String page;
  public final boolean failed;

  public HistoryReadyTask(MainActivity activity, int requestId, boolean clearBackForward, String page, boolean failed) {
    this.activity = activity;
    this.requestId = requestId;
    this.clearBackForward = clearBackForward;
    this.page = page;
    this.failed = failed;
  }

  @Override
  public final void run() {
    if (activity.destroyed || activity.webView == null || !activity.historyShown
        || requestId != activity.historyRequestId
        || activity.navigationCount != activity.historyNavigationCount
        || activity.pageStartCount != activity.historyPageStartCount) {
      return;
    }
    if (clearBackForward) {
      activity.clearHistoryPending = true;
    }
    activity.webView.loadDataWithBaseURL("nanoweb://history", page, "text/html", "UTF-8", "nanoweb://history");
    if (failed) {
      activity.showMessage("History could not be read");
    }
  }
}
