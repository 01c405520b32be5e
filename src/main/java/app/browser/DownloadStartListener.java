/*
 * Passes every WebView download request to MainActivity.startDownload unchanged, with URL, user
 * agent, content disposition, MIME type and length.
 */
package app.browser;

import android.webkit.DownloadListener;

import vip.thatiam.nanoweb.MainActivity;

public final class DownloadStartListener implements DownloadListener
{

    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String disposition, String mime, long size)
    {
        activity.startDownload(url, userAgent, disposition, mime, size);
    }
}
