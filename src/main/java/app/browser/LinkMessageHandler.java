/*
 * Handles a message whose data bundle carries a url and a src. When the activity is alive, it
 * opens a valid url with that src, or shows a toast if the url is invalid. It always returns true,
 * so the message counts as handled even when it is ignored.
 */
package app.browser;

import android.os.Handler;
import android.os.Message;

import vip.thatiam.nanoweb.MainActivity;

public final class LinkMessageHandler implements Handler.Callback {
  public final MainActivity activity;

  public LinkMessageHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean handleMessage(Message message) {
    if (!activity.destroyed) {
      String url = message.getData().getString("url");
      if (!MainActivity.isWebUrl(url)) {
        activity.showMessage("Link address unavailable");
      } else {
        activity.showLinkMenu(url, message.getData().getString("src"));
      }
    }
    return true;
  }
}
