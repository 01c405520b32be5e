/*
 * When run, passes the stored address, page title and visit time to HistoryDatabase.recordVisit.
 */
package app.browser;

/** Writes one record to the history database, ignoring runtime failures. */
public final class HistoryWriteTask implements Runnable {
    public final HistoryDatabase database;
    public final String url;
    public final String title;
    public final long visitedAt;
    public HistoryWriteTask(HistoryDatabase database, String url,
                            String title, long visitedAt) {
        this.database = database;
        this.url = url;
        this.title = title;
        this.visitedAt = visitedAt;
    }
    @Override public final void run() {
        // A RuntimeException from the write is swallowed, so a failed record is lost without
        // anything propagating out of run.
        try { database.recordVisit(url, title, visitedAt); }
        catch (RuntimeException ignored) {}
    }
}
