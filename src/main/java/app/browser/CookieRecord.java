/*
 * An immutable description of one cookie the browser tracked, with helpers that derive a key and a
 * Set-Cookie header that expires the cookie. The constructor normalises the domain and turns a
 * null or empty path into "/", so the key and the header never hold an empty path.
 */
package app.browser;

import android.net.Uri;

import app.url.UrlUtils;

public final class CookieRecord
{

    public final String cookieName;
    public final String domain;
    public final String url;
    public final boolean partitioned;
    public final boolean secure;
    public final String path;

    public static String parentPath(String url)
    {
        try
        {
            String path = Uri.parse(url).getPath();
            if (path == null || !path.startsWith("/")) return "/";
            int slash = path.lastIndexOf('/');
            if (slash <= 0) return "/";
            return path.substring(0, slash);
        } catch (RuntimeException defensive)
        {
            return "/";
        }
    }

    /**
     * The key joins name, host, path and partitioned flag with newlines, for example
     * "sid\nexample.com\n/\nfalse"; a host-only record with an empty domain takes its host from
     * the record's URL.
     */
    public static String buildCookieKey(CookieRecord record)
    {
        String host = record.domain;
        if (host.isEmpty())
        {
            host = CookieStore.hostOf(record.url);
        }
        return record.cookieName + "\n" + host + "\n" + record.path + "\n" + record.partitioned;
    }

    /**
     * The header sets an empty value, Max-Age=0 and a past Expires date; Path, Domain, Secure and
     * Partitioned repeat the record's attributes so the header matches the stored cookie and
     * replaces it.
     */
    public static String buildExpiredCookieHeader(CookieRecord record)
    {
        StringBuilder builder = new StringBuilder(record.cookieName);
        builder.append("=");
        builder.append("; Max-Age=0");
        builder.append("; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        builder.append("; Path=");
        builder.append(record.path);
        if (!record.domain.isEmpty())
        {
            builder.append("; Domain=");
            builder.append(record.domain);
        }
        if (record.secure)
        {
            builder.append("; Secure");
        }
        if (record.partitioned)
        {
            builder.append("; Partitioned");
        }
        return builder.toString();
    }

    public CookieRecord(String url, String cookieName, String domain, String path, boolean secure, boolean partitioned)
    {
        this.url = url;
        this.cookieName = cookieName;
        this.domain = UrlUtils.normalizeHost(domain);
        this.path = path == null || path.isEmpty() ? "/" : path;
        this.secure = secure;
        this.partitioned = partitioned;
    }
}
