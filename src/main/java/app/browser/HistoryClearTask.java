/*
 * Reports the result of a history deletion, and does nothing once the activity has finished. If an
 * error was passed in, it shows a failure toast. Otherwise it regenerates the history page when
 * that page is showing, or else drops the WebView's back-forward list. Finally it shows a toast,
 * choosing its text by deletedCount.
 */
package app.browser;

import android.webkit.WebView;

import vip.thatiam.nanoweb.MainActivity;

public final class HistoryClearTask implements Runnable {
  public final MainActivity activity;
  public final int deletedCount;
  public final RuntimeException error;

  public HistoryClearTask(MainActivity activity, int deletedCount, RuntimeException error) {
    this.activity = activity;
    this.deletedCount = deletedCount;
    this.error = error;
  }

  @Override
  public final void run() {
    if (activity.destroyed) {
      return;
    }
    if (error != null) {
      activity.showMessage("History could not be deleted");
      return;
    }
    WebView webView = activity.webView;
    if (webView != null) {
      if ("nanoweb://history".equals(webView.getUrl())) {
        activity.showHistory(true);
      } else {
        webView.clearHistory();
      }
    }
    // A deletedCount of 0 selects the already-empty message; any other value reports a deletion.
    activity.showMessage(deletedCount == 0 ? "History is already empty" : "Browsing history deleted");
  }
}
