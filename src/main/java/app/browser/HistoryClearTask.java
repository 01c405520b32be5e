/*
 * Reports the result of a history deletion, and does nothing once the activity has finished. If an
 * error was passed in, it shows a failure toast. Otherwise it regenerates the history page when
 * that page is showing, or else drops the WebView's back-forward list. Finally it shows a toast,
 * choosing its text by wasEmpty.
 */
package app.browser;

import android.webkit.WebView;

import vip.thatiam.nanoweb.MainActivity;

public final class HistoryClearTask implements Runnable {
  public final MainActivity activity;
  public final int wasEmpty;
  public final RuntimeException error;

  public HistoryClearTask(MainActivity activity, int wasEmpty, RuntimeException error) {
    this.activity = activity;
    this.wasEmpty = wasEmpty;
    this.error = error;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    int wasEmpty = this.wasEmpty;
    RuntimeException error = this.error;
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
    // A wasEmpty of 0 selects the already-empty message; any other value reports a deletion.
    activity.showMessage(wasEmpty == 0 ? "History is already empty" : "Browsing history deleted");
  }
}
