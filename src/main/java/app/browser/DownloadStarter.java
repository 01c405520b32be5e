/*
 * When run, passes the stored address, user agent and content length to
 * HistoryDatabase.recordVisit.
 */
package app.browser;

/** Writes one record to the history database, ignoring runtime failures. */
public final class DownloadStarter implements Runnable {
    public final HistoryDatabase store;
    public final String url;
    public final String userAgent;
    public final long contentLength;
    public DownloadStarter(HistoryDatabase store, String url,
                           String userAgent, long contentLength) {
        this.store = store;
        this.url = url;
        this.userAgent = userAgent;
        this.contentLength = contentLength;
    }
    @Override public final void run() {
        // A RuntimeException from the write is swallowed, so a failed record is lost without
        // anything propagating out of run.
        try { store.recordVisit(url, userAgent, contentLength); }
        catch (RuntimeException ignored) {}
    }
}
