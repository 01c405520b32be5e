/*
 * Keeps a SharedPreferences ledger of cookies found on pending URLs whose host is not same-site
 * with any recorded top-level host. scan drains pendingUrls, reads each URL's cookies through the
 * WebView cookie-info interface when the feature is supported, and otherwise from the plain Cookie
 * header. It merges the finds with the stored records by buildCookieKey and saves at most 512 of
 * them. All of this runs on a single-thread executor with a queue of 32. closed and generation are
 * checked just before every save, so a scan or prune that started before a close or a generation
 * bump leaves the ledger alone.
 */
package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.chromium.support_lib_boundary.WebViewCookieManagerBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import app.url.UrlUtils;
import vip.thatiam.nanoweb.MainActivity;

public final class CookieStore {
    /**
     * Caps both the records gathered during one scan and the JSON entries saveRecords writes.
     */
    private static final int MAX_RECORDS = 512;
    /**
     * Capacity of the executor's queue; once 32 tasks are waiting, execute throws
     * RejectedExecutionException, which submit turns into false.
     */
    private static final int TASKS = 32;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One core thread and one maximum thread, so queued tasks run one at a time in submission
     * order and never overlap each other.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(TASKS), new NamedThreadFactory(2));
    /**
     * Holds two string sets: "top_level_hosts", the hosts counted as first party, and
     * "cookie_records", one JSON object per recorded cookie.
     */
    public final SharedPreferences ledger;
    /**
     * Insertion-ordered and free of duplicates; every read or write must synchronize on this set,
     * as scan does, because it is drained off the main thread.
     */
    public final LinkedHashSet<String> pendingUrls = new LinkedHashSet<>();
    /**
     * scheduleScan sets this so that at most one scan task is submitted until it is cleared; the
     * only place shown that clears it is a failed submit.
     */
    public final AtomicBoolean scanScheduled = new AtomicBoolean();
    public final AtomicBoolean pruneScheduled = new AtomicBoolean();
    /**
     * Volatile so a close is seen by the executor thread; it is checked before submitting, at each
     * step of writeCookies and before every save.
     */
    public volatile boolean closed;
    /**
     * scan and pruneFirstParty read this at their start and skip saving if it has changed by the
     * end.
     */
    public final AtomicLong generation = new AtomicLong();

    public CookieStore(MainActivity activity) {
        // Uses the application context, so the preferences object does not keep the activity
        // reachable.
        ledger = activity.getApplicationContext().getSharedPreferences("nanoweb_third_party_cookie_ledger", Context.MODE_PRIVATE);
    }

    /**
     * compareAndSet lets only one of several concurrent callers submit. If the submit is refused,
     * the flag is reset so a later call can try again; otherwise it stays set.
     */
    public final void scheduleScan() {
        if (!closed && scanScheduled.compareAndSet(false, true)
                && !submit(new StoreTask(this, 0))) {
            scanScheduled.set(false);
        }
    }

    // Records the cookies of the pending URLs that do not belong to a known top-level host.
    public final void scan() {
        // Taken before any work, so a generation bump during the slow cookie reads below cancels
        // the save at the end.
        long startGeneration = generation.get();
        ArrayList<String> urls;
        // The copy and the clear happen under one lock, so a URL added during the scan waits for
        // the next scan instead of being lost.
        synchronized (pendingUrls) {
            urls = new ArrayList<>(pendingUrls);
            pendingUrls.clear();
        }
        if (urls.isEmpty()) return;
        CookieManager manager;
        try {
            // The URLs are already drained at this point, so if getting the manager throws, they
            // are dropped without being recorded.
            manager = CookieManager.getInstance();
        } catch (RuntimeException ignored) {
            return;
        }
        LinkedHashMap<String, CookieRecord> records = new LinkedHashMap<>();
        // Loading stored records first means a new find with the same key replaces the old value
        // but keeps the old position in the map.
        for (CookieRecord record : loadRecords()) {
            records.put(CookieRecord.buildCookieKey(record), record);
        }
        LinkedHashSet<String> topLevelHosts = new LinkedHashSet<>(
                ledger.getStringSet("top_level_hosts", Collections.emptySet()));
        // Touching the feature table makes sure every feature is registered before the lookup below.
        ApiFeature cookieInfoFeature = WebViewFeatureInternal.GET_COOKIE_INFO;
        // Collects every registered feature named GET_COOKIE_INFO; an empty result throws out of
        // scan.
        Collection<ApiFeature> features = Collections.unmodifiableSet(ApiFeature.values());
        HashSet<ApiFeature> matches = new HashSet<>();
        for (ApiFeature feature : features) {
            if (feature.getPublicFeatureName().equals("GET_COOKIE_INFO")) {
                matches.add(feature);
            }
        }
        if (matches.isEmpty()) {
            throw new RuntimeException("Unknown feature GET_COOKIE_INFO");
        }
        // True if any matching feature reports support from either the framework or the WebView.
        boolean cookieInfoSupported = false;
        for (ApiFeature feature : matches) {
            if (feature.isSupportedByFramework() || feature.isSupportedByWebView()) {
                cookieInfoSupported = true;
                break;
            }
        }
        for (String url : urls) {
            List<CookieRecord> found;
            if (cookieInfoSupported) {
                List<String> cookieInfo;
                try {
                    // The cookie-info call is only made through the WebView boundary. If only the
                    // framework supports it, the throw below is caught, cookieInfo becomes null
                    // and the URL falls back to readCookieNames.
                    if (cookieInfoFeature.isSupportedByWebView()) {
                        cookieInfo = ((WebViewCookieManagerBoundaryInterface) UrlUtils.newProxy(
                                WebViewCookieManagerBoundaryInterface.class,
                                WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter()
                                        .convertCookieManager(manager))).getCookieInfo(url);
                    } else {
                        throw new UnsupportedOperationException(
                                "This method is not supported by the current version of the framework and the current WebView APK");
                    }
                } catch (RuntimeException ignored) {
                    cookieInfo = null;
                }
                // Fallback also applies when the call succeeds but returns null.
                found = cookieInfo != null ? parseCookieInfo(url, cookieInfo) : readCookieNames(manager, url);
            } else {
                found = readCookieNames(manager, url);
            }
            for (CookieRecord record : found) {
                if (isFirstParty(record, topLevelHosts)) continue;
                // The cap applies to new keys only: with 512 records held, a new cookie is
                // ignored, but a newer copy of an existing key still replaces the stored one.
                String key = CookieRecord.buildCookieKey(record);
                if (records.size() < MAX_RECORDS || records.containsKey(key)) records.put(key, record);
            }
        }
        if (closed || generation.get() != startGeneration) return;
        saveRecords(records.values());
    }

    // Sets the cookies one after another, then flushes and runs the completion task.
    public final void writeCookies(CookieManager manager, final ArrayList<CookieRecord> records, final int index, final WorkTask done) {
        // A close stops the chain partway; done is then never run.
        if (closed) return;
        // Past the last record, cookies are flushed once and done runs; an empty list reaches this
        // branch at once.
        if (index >= records.size()) {
            try { manager.flush(); } catch (RuntimeException ignored) { }
            done.run();
            return;
        }
        CookieRecord record = records.get(index);
        try {
            // The callback is given the list, the index and done; a synchronous exception instead
            // skips straight to the next index, so a run of failures recurses one level per
            // record.
            manager.setCookie(record.url, CookieRecord.buildExpiredCookieHeader(record),
                    new CookieValueCallback(this, manager, records, index, done));
        } catch (RuntimeException ignored) {
            writeCookies(manager, records, index + 1, done);
        }
    }

    // Drops the stored records that now belong to a known top-level host.
    public final void pruneFirstParty() {
        // Snapshot used to skip the save below if the generation changes while records are
        // filtered.
        long startGeneration = generation.get();
        LinkedHashSet<String> topLevelHosts = new LinkedHashSet<>(
                ledger.getStringSet("top_level_hosts", Collections.emptySet()));
        ArrayList<CookieRecord> kept = new ArrayList<>();
        // A record is kept only while its host is not same-site with any top-level host, so hosts
        // added to the ledger since the scan are removed here.
        for (CookieRecord record : loadRecords()) {
            if (!isFirstParty(record, topLevelHosts)) kept.add(record);
        }
        if (closed || generation.get() != startGeneration) return;
        saveRecords(kept);
    }

    public final ArrayList<CookieRecord> loadRecords() {
        // A missing key yields an empty set, so a fresh ledger loads as an empty list.
        Set<String> stored = ledger.getStringSet("cookie_records", Collections.emptySet());
        ArrayList<CookieRecord> records = new ArrayList<>();
        for (String json : stored) {
            CookieRecord record = null;
            try {
                JSONObject object = new JSONObject(json);
                String url = object.getString("url");
                String name = object.getString("name");
                // Entries with bad JSON, a missing url or name, or an empty url or name are
                // skipped. Missing optional fields default to domain "", path "/" and false flags.
                if (!url.isEmpty() && !name.isEmpty())
                    record = new CookieRecord(url, name,
                            object.optString("domain", ""), object.optString("path", "/"),
                            object.optBoolean("secure", false),
                            object.optBoolean("partitioned", false));
            } catch (JSONException ignored) { }
            if (record != null) records.add(record);
        }
        return records;
    }

    public final boolean submit(Runnable task) {
        // Returns false instead of queueing once closed, and also when the bounded queue is full.
        if (closed) return false;
        try { executor.execute(task); return true; }
        catch (RejectedExecutionException ignored) { return false; }
    }

    public final void saveRecords(Collection<CookieRecord> records) {
        // A fresh LinkedHashSet each time; identical JSON strings collapse into one, and the loop
        // stops after 512 entries.
        Set<String> stored = new LinkedHashSet<>();
        for (CookieRecord record : records) {
            if (stored.size() >= MAX_RECORDS) break;
            String json = "";
            try {
                json = new JSONObject().put("url", record.url).put("name", record.cookieName)
                        .put("domain", record.domain).put("path", record.path)
                        .put("secure", record.secure).put("partitioned", record.partitioned).toString();
            } catch (JSONException ignored) { }
            stored.add(json);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ledger.edit().putStringSet("cookie_records", stored).apply();
    }

    /**
     * Returns "" for a null URL or when parsing or normalizing throws.
     */
    public static String hostOf(String url) {
        if (url == null) return "";
        try { return UrlUtils.normalizeHost(Uri.parse(url).getHost()); }
        catch (RuntimeException ignored) { return ""; }
    }

    public static boolean isFirstParty(CookieRecord record, LinkedHashSet<String> topLevelHosts) {
        // A stored Domain attribute takes precedence over the host of the URL the cookie was read
        // from.
        String host = record.domain.isEmpty() ? hostOf(record.url) : record.domain;
        for (String topHost : topLevelHosts)
            if (UrlUtils.isSameSite(host, topHost)) return true;
        return false;
    }

    // Falls back to the plain cookie header, which only carries the cookie names.
    public static List<CookieRecord> readCookieNames(CookieManager manager, String url) {
        final String header;
        try { header = manager.getCookie(url); }
        catch (RuntimeException ignored) { return Collections.emptyList(); }
        if (header == null || header.trim().isEmpty()) return Collections.emptyList();
        ArrayList<CookieRecord> found = new ArrayList<>();
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            String name = (eq >= 0 ? part.substring(0, eq) : part).trim();
            if (!name.isEmpty()) found.add(new CookieRecord(url, name, "", CookieRecord.parentPath(url), false, false));
        }
        return found;
    }

    /**
     * Each entry's first segment must contain '=' with a non-empty name, or the entry is skipped,
     * as are null entries. Later segments are attributes matched case-insensitively: "sid=1;
     * Path=/a; Secure" gives name sid, path /a, secure true and domain "". Path falls back to the
     * URL's default path, and attributes other than these four are ignored.
     */
    private static List<CookieRecord> parseCookieInfo(String url, List<String> cookieInfo) {
        List<CookieRecord> found = new ArrayList<>();
        for (String cookie : cookieInfo) {
            final CookieRecord record;
            if (cookie == null) record = null;
            else {
                String[] parts = cookie.split(";");
                int eq = parts.length == 0 ? -1 : parts[0].indexOf('=');
                String name = eq < 0 ? "" : parts[0].substring(0, eq).trim();
                if (name.isEmpty()) record = null;
                else {
                    String path = CookieRecord.parentPath(url);
                    String domain = "";
                    boolean secure = false, partitioned = false;
                    for (int i = 1; i < parts.length; i++) {
                        String attribute = parts[i].trim();
                        int attributeEq = attribute.indexOf('=');
                        String key = (attributeEq < 0 ? attribute : attribute.substring(0, attributeEq)).trim();
                        String value = attributeEq < 0 ? "" : attribute.substring(attributeEq + 1).trim();
                        if ("domain".equalsIgnoreCase(key)) domain = value;
                        else if ("path".equalsIgnoreCase(key)) path = value;
                        else if ("secure".equalsIgnoreCase(key)) secure = true;
                        else if ("partitioned".equalsIgnoreCase(key)) partitioned = true;
                    }
                    record = new CookieRecord(url, name, domain, path, secure, partitioned);
                }
            }
            if (record != null) found.add(record);
        }
        return found;
    }
}
