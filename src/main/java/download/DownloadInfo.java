/*
 * One confirmed download: the address, the WebView's user agent, the name the user chose and the
 * page address sent as Referer. WorkTask reads it on the download executor.
 */
package download;

public final class DownloadInfo {
    public final String url;
    public final String userAgent;
    public final String suggestedName;
    public final String referer;

    public DownloadInfo(String url, String userAgent, String suggestedName, String referer) {
        this.url = url;
        this.userAgent = userAgent;
        this.suggestedName = suggestedName;
        this.referer = referer;
    }
}
