/*
 * Holds one stored page visit as read from HistoryDatabase and written to the page; the page
 * script reads time as milliseconds for a JavaScript Date.
 */
package app.browser;

public final class Visit {
  public final long time;
  public final String url;
  public final String title;
  public final String host;
  public final boolean secure;

  public Visit(long time, String url, String title, String host, boolean secure) {
    this.time = time;
    this.url = url;
    this.title = title;
    this.host = host;
    this.secure = secure;
  }
}
