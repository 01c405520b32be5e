/*
 * Decides how the browser's WebView treats navigations, subresource requests, page start and
 * finish, renderer loss and certificate errors, reading and writing shared state on MainActivity.
 * Navigations go through handleUrl: http(s) loads in place, content and file load only in local
 * file mode, a short list of schemes goes to other apps as a browsable ACTION_VIEW intent, and
 * everything else is refused with a message. shouldInterceptRequest adds third-party subresource
 * URLs to the CookieStore's pending set, judged against the topLevelHost that onPageStarted sets
 * for each page. onPageStarted also keeps a bounded host list in preferences and starts a pruning
 * task, while onPageFinished queues a history write and cookie flushes.
 */
package app.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.url.UrlUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import vip.thatiam.nanoweb.MainActivity;

public final class NanoWebViewClient extends WebViewClient
{

    public final MainActivity activity;

    public NanoWebViewClient(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * This callback passes the request's main-frame flag, so an http load inside a subframe does
     * not end local file mode.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return handleUrl(request.getUrl(), request.isForMainFrame());
    }

    /**
     * The older callback carries no frame information, so every URL it reports is treated as a
     * main-frame navigation.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return handleUrl(Uri.parse(url), true);
    }

    /**
     * Returns false to let the WebView load the URL itself and true when the URL was handed
     * elsewhere or refused. For example "tel:123" reaches the "tel" case, is dispatched, and
     * returns true; "javascript:x" reaches the default branch and is blocked.
     */
    public boolean handleUrl(Uri uri, boolean mainFrame)
    {
        // Web links load inside the WebView.
        if (UrlUtils.isHttpUrl(uri == null ? null : uri.toString()))
        {
            if (mainFrame)
            {
                activity.setLocalFileMode(false);
            }
            return false;
        }

        // Content and file URLs load in place only while local file mode is on; otherwise they
        // reach the switch below, are not listed there, and are blocked.
        if (activity.localFileMode)
        {
            URI parsed = UrlUtils.parseUriOrNull(uri == null ? null : uri.toString());
            String scheme = parsed == null || parsed.getScheme() == null
                    ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
            if ("content".equals(scheme) || "file".equals(scheme))
            {
                return false;
            }
        }

        URI parsed = UrlUtils.parseUriOrNull(uri == null ? null : uri.toString());
        // A null or unparsable URI yields an empty scheme, which falls to the default branch;
        // lowercasing lets "TEL:" match "tel".
        String scheme = parsed == null || parsed.getScheme() == null
                ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);

        switch (scheme)
        {
            case "market":
            case "geo":
            case "mailto":
            case "tel":
            case "sms":
            case "smsto":
                dispatchToAndroid(uri);
                return true;
            default:
                activity.showMessage("This link type is blocked");
                return true;
        }
    }

    /**
     * Opens the URI in another app with an implicit ACTION_VIEW intent, reporting a null URI or a
     * failed start as a message instead of throwing.
     */
    private void dispatchToAndroid(Uri uri)
    {
        if (uri == null)
        {
            activity.showMessage("This link type is blocked");
            return;
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits handlers to activities that accept links from a browser,
            // and clearing the component and selector keeps the intent implicit so the system
            // picks the handler.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        }
        catch (RuntimeException ignored)
        {
            // ActivityNotFoundException is a RuntimeException, so the case where no installed app
            // handles the scheme ends here.
            activity.showMessage("No app can open this link");
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        Uri uri = request.getUrl();
        CookieStore store = activity.cookieStore;
        if (store != null)
        {
            boolean main = request.isForMainFrame();
            // ownerHost is the host onPageStarted stored for the current page, or empty when that
            // page is not http(s).
            String ownerHost = activity.topLevelHost;
            // Record third-party subresource URLs, reduced to scheme, authority and path.
            if (!store.closed && !main && uri != null)
            {
                String scheme = uri.getScheme();
                String host = UrlUtils.normalizeHost(uri.getHost());
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !host.isEmpty()
                        && !UrlUtils.isSameSite(host, ownerHost))
                {
                    Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme().toLowerCase(Locale.ROOT))
                            .encodedAuthority(uri.getEncodedAuthority());
                    String encodedPath = uri.getEncodedPath();
                    builder.encodedPath(encodedPath == null || encodedPath.isEmpty() ? "/" : encodedPath);
                    String stripped = builder.build().toString();
                    // This callback runs off the UI thread, and StoreTask reads the same set from
                    // a worker, so both lock the set itself.
                    synchronized (store.pendingUrls)
                    {
                        // The set holds at most 256 URLs; further URLs are dropped while it is
                        // full.
                        if (store.pendingUrls.size() < 256)
                        {
                            store.pendingUrls.add(stripped);
                        }
                    }
                }
            }
        }
        // Outside local file mode, file and content subresources get an empty text/plain response
        // with a null body instead of loading; in local file mode they fall through to the default
        // handling.
        if ("file".equalsIgnoreCase(uri == null ? null : uri.getScheme())
                || "content".equalsIgnoreCase(uri == null ? null : uri.getScheme()))
        {
            if (!activity.localFileMode)
            {
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Starting the internal history page does not count as a page start.
        if (!"nanoweb://history".equals(url))
        {
            activity.pageStartCount++;
        }
        // current stays empty for non-http pages, a missing or closed store, or an empty host,
        // which clears topLevelHost for the new page.
        String current = "";
        CookieStore store = activity.cookieStore;
        if (store != null && UrlUtils.isHttpUrl(url) && !store.closed)
        {
            String host = CookieStore.hostOf(url);
            if (!host.isEmpty())
            {
                // The copy is needed because the set returned by SharedPreferences must not be
                // modified in place.
                Set<String> hosts = new LinkedHashSet<>(
                        store.ledger.getStringSet("top_level_hosts", Collections.emptySet()));
                if (!hosts.contains(host))
                {
                    // Drop the oldest hosts so that at most 512 are kept.
                    while (hosts.size() >= 512)
                    {
                        Iterator<String> iterator = hosts.iterator();
                        if (!iterator.hasNext())
                        {
                            break;
                        }
                        iterator.next();
                        iterator.remove();
                    }
                    hosts.add(host);
                    store.ledger.edit().putStringSet("top_level_hosts", hosts).apply();
                    // pruneScheduled lets only one pruning task be queued at a time; if submit
                    // refuses the task, the flag is cleared here, otherwise StoreTask clears it
                    // when it finishes.
                    if (!store.closed && store.pruneScheduled.compareAndSet(false, true)
                            && !store.submit(new StoreTask(store, 1)))
                    {
                        store.pruneScheduled.set(false);
                    }
                }
                current = host;
            }
        }
        activity.topLevelHost = current;
        // A top-level http page start also ends local file mode, covering loads that never passed
        // through shouldOverrideUrlLoading.
        if (UrlUtils.isHttpUrl(url) && activity.localFileMode)
        {
            activity.setLocalFileMode(false);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // The WebView's current URL is used when a view is given; the callback's url is used only
        // when the view is null.
        String loadedUrl = view == null ? url : view.getUrl();
        if (UrlUtils.isHttpUrl(loadedUrl))
        {
            String title = view == null ? "" : view.getTitle();
            long now = System.currentTimeMillis();
            HistoryDatabase database = activity.historyDatabase;
            if (database != null && UrlUtils.isHttpUrl(loadedUrl))
            {
                // The history write runs through runInBackground with the database, URL, title and
                // finish time captured now.
                activity.runInBackground(new HistoryWriteTask(database, loadedUrl, title, now), 1);
            }
        }
        if (activity.cookieStore != null)
        {
            activity.cookieStore.scheduleScan();
        }
        // A requested back/forward list clear runs once the main WebView has finished loading.
        if (activity.clearHistoryPending && view == activity.webView)
        {
            activity.clearHistoryPending = false;
            view.clearHistory();
        }
        try
        {
            // Persists WebView cookies to storage; a RuntimeException here is ignored so the
            // page-finished handling still completes.
            CookieManager.getInstance().flush();
        }
        catch (RuntimeException ignored)
        {
        }
        super.onPageFinished(view, url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        // Renderer loss in any other WebView returns false, which leaves it to the default
        // handling.
        if (view != activity.webView) return false;
        boolean crashed = detail != null && detail.didCrash();
        // Returning true after resetWebView tells the framework the app dealt with the lost
        // renderer, so the app process keeps running.
        activity.resetWebView(crashed
                ? "The web-page renderer crashed; the page was closed"
                : "The web-page renderer stopped; the page was closed", null);
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Every certificate error cancels the load; no page is ever allowed to proceed past one.
        handler.cancel();
        activity.showMessage("Unsafe certificate: page blocked");
    }
}
