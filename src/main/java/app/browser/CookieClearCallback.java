/*
 * Runs when the WebView finishes removing cookies. If a CookieStore exists, it bumps
 * the ledger's generation counter, clears its pending URLs under that list's lock, and removes
 * both stored preference keys. It then flushes the cookie store, ignoring any runtime failure. A
 * toast follows only while the activity is alive, and a null or false result reads as no cookies
 * deleted.
 */
package app.browser;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import vip.thatiam.nanoweb.MainActivity;

public final class CookieClearCallback implements ValueCallback<Boolean> {
  public final MainActivity activity;

  public CookieClearCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(Boolean removed) {
    CookieStore ledger = activity.cookieStore;
    if (ledger != null) {
      ledger.generation.incrementAndGet();
      synchronized (ledger.pendingUrls) {
        ledger.pendingUrls.clear();
      }
      ledger.ledger.edit()
          .remove("cookie_records")
          .remove("top_level_hosts")
          .apply();
    }
    try {
      CookieManager.getInstance().flush();
    } catch (RuntimeException ignored) {
    }
    if (!activity.destroyed) {
      activity.showMessage(Boolean.TRUE.equals(removed)
          ? "All cookies deleted" : "No cookies to delete");
    }
  }
}
