/*
 * A Runnable whose job is chosen by mode, with untyped fields cast to match it. Mode 0 expires a
 * list of cookie records one at a time through CookieManager and then runs a mode 1 task; mode 1
 * removes the stored record list from preferences and reports how many records there were; any
 * other mode enqueues a download with DownloadManager and posts the outcome to the main thread.
 * The three-argument constructor always builds the mode 1 continuation.
 */
package app.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import download.DownloadInfo;
import app.url.UrlUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class WorkTask implements Runnable
{

    /**
     * Meaning depends on mode: source is a CookieStore or a Context, data a CookieRecord list or
     * DownloadInfo, and callback the CookieResultReporter.
     */
    public final Object data;
    public final Object source;
    public final Object callback;
    public final int mode;

    public WorkTask(CookieStore store, CookieResultReporter reporter, ArrayList<CookieRecord> list)
    {
        this.mode = 1;
        this.source = store;
        this.callback = reporter;
        this.data = list;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0 ->
            {
                CookieStore store = (CookieStore) source;
                ArrayList<CookieRecord> list = (ArrayList<CookieRecord>) data;
                CookieResultReporter reporter = (CookieResultReporter) callback;
                // done is run directly when nothing needs expiring or CookieManager cannot be
                // obtained; otherwise it is handed to writeCookies, and each
                // CookieValueCallback passes it along unchanged.
                WorkTask done = new WorkTask(store, reporter, list);
                if (list.isEmpty())
                {
                    done.run();
                }
                else
                {
                    CookieManager manager;
                    try
                    {
                        manager = CookieManager.getInstance();
                    } catch (RuntimeException ignored)
                    {
                        done.run();
                        return;
                    }
                    store.writeCookies(manager, list, 0, done);
                }
            }
            case 1 ->
            {
                CookieStore store = (CookieStore) source;
                CookieResultReporter reporter = (CookieResultReporter) callback;
                ArrayList<CookieRecord> list = (ArrayList<CookieRecord>) data;
                // The count reported is the size of the list passed in, whether or not each
                // expiring write took effect.
                store.ledger.edit().remove("cookie_records").apply();
                reporter.reportDeletedCookies(list.size());
            }
            default ->
            {
                Context context = (Context) source;
                DownloadInfo payload = (DownloadInfo) data;
                CookieResultReporter reporter = (CookieResultReporter) callback;
                boolean started = false;
                String message;
                try
                {
                    // getSystemService can return null, which is turned into an exception so it
                    // reaches the storage-and-service message below.
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm == null) throw new IllegalStateException("Download service unavailable");
                    // The file name is built from the suggested name and a 32-character token (a
                    // random UUID without dashes), and the same name is used as the notification
                    // title and the file in the public Downloads folder.
                    String cleanName = UrlUtils.buildCopyFileName(payload.suggestedName,
                            UUID.randomUUID().toString().replace("-", ""));
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(payload.url))
                            .setTitle(cleanName)
                            .setDescription("Nanoweb")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, cleanName)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // User-Agent and Referer are sent only when the WebView supplied them.
                    if (payload.userAgent != null) request.addRequestHeader("User-Agent", payload.userAgent);
                    if (payload.referer != null) request.addRequestHeader("Referer", payload.referer);
                    // An id of zero or less is treated as a failed enqueue.
                    if (dm.enqueue(request) <= 0L)
                        throw new IllegalStateException("Download was not accepted");
                    started = true;
                    message = "Download queued. See Downloads for progress.";
                } catch (SecurityException ignored)
                {
                    message = "Download could not start. Check storage permission and that Android Download Manager is enabled.";
                } catch (RuntimeException ignored)
                {
                    message = "Download could not start. Check free storage and that Android Download Manager is enabled.";
                }
                // The result is posted through Executors.mainHandler, since this branch runs on a
                // background thread.
                Executors.mainHandler.post(new ActionRunnable(reporter, started, message));
            }
        }
    }

    /**
     * General constructor, used for mode 0 and download tasks, where the fields carry different
     * types.
     */
    public WorkTask(Object source, Object data, Object callback, int mode)
    {
        this.mode = mode;
        this.source = source;
        this.data = data;
        this.callback = callback;
    }
}
