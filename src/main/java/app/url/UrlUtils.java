/*
 * Vets and normalizes web addresses, hostnames and download filenames, and obtains a WebView
 * provider factory handler by reflection. isSameSite normalizes both hosts and falls back to
 * registrableDomain. sanitizeFileName and buildCopyFileName split names with getExtension and cap
 * their byte length with truncateUtf8. isUnsafeCodePoint feeds hasControlChars and
 * sanitizeFileName, and hasControlChars gates normalizeHttpUrl.
 */
package app.url;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

import androidx.webkit.internal.ApiHelperForP;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class UrlUtils {
    /**
     * Hosts match when they are equal, when one is a dot-suffixed subdomain of the other, or when
     * their last two labels agree, as "a.example.com" and "b.example.com" do. An empty host never
     * matches.
     */
    public static boolean isSameSite(String a, String b) {
        a = normalizeHost(a);
        b = normalizeHost(b);
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b) || a.endsWith("." + b) || b.endsWith("." + a)) return true;
        return registrableDomain(a).equals(registrableDomain(b));
    }

    /**
     * A null handler gives null. The proxy implements only the given interface and is defined
     * through UrlUtils's class loader.
     */
    public static Object newProxy(Class type, InvocationHandler handler) {
        if (handler == null) return null;
        return type.cast(Proxy.newProxyInstance(UrlUtils.class.getClassLoader(), new Class[]{type}, handler));
    }

    /**
     * Decodes %XX escapes to bytes and re-encodes literal characters as UTF-8, then decodes all
     * the bytes strictly, so "%41b" gives "Ab". It returns null for a truncated or non-hex escape,
     * an unpaired surrogate or invalid UTF-8.
     */
    public static String percentDecode(String input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < input.length(); ) {
            char c = input.charAt(i);
            if (c == '%') {
                if (i + 2 >= input.length()) return null;
                int high = Character.digit(input.charAt(i + 1), 16);
                int low = Character.digit(input.charAt(i + 2), 16);
                if (high < 0 || low < 0) return null;
                output.write((high << 4) | low);
                i += 3;
            } else {
                int codePoint = input.codePointAt(i);
                // A valid surrogate pair yields a code point above 0xFFFF, so only an unpaired
                // half falls in this range.
                if (codePoint >= 0xD800 && codePoint <= 0xDFFF) return null;
                byte[] encoded = new String(Character.toChars(codePoint)).getBytes(UTF_8);
                output.write(encoded, 0, encoded.length);
                i += Character.charCount(codePoint);
            }
        }
        try {
            return UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString();
        } catch (CharacterCodingException ignored) {
            return null;
        }
    }

    /**
     * "a.tar.gz" gives ".gz", while ".bashrc", "file." and "a.tmp~" give "". The dot must not be
     * the first character, and the extension must be 1 to 16 ASCII letters or digits.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,16}")
            ? fileName.substring(dot) : "";
    }

    /** Loads the WebView support library glue and asks it for its provider factory handler. */
    public static InvocationHandler createFactoryHandler() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // From Android 9 the class loader comes from ApiHelperForP. Earlier versions invoke the
        // hidden static WebView.getFactory and use the class loader of the returned factory.
        // Reflection failures on that older path are rethrown unchecked.
        ClassLoader loader;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loader = ApiHelperForP.getWebViewClassLoader();
        } else {
            Method getFactory;
            Object factory;
            try {
                getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            loader = factory.getClass().getClassLoader();
        }
        // The glue class is loaded without being initialized, and failures here propagate as the
        // declared checked exceptions.
        @SuppressLint({"BlockedPrivateApi", "PrivateApi"}) Method createFactory = Class.forName(
            "org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader)
            .getDeclaredMethod("createWebViewProviderFactory");
        return (InvocationHandler) createFactory.invoke(null);
    }

    /**
     * Flags C0 and C1 controls, DEL, line and paragraph separators, format characters and unpaired
     * surrogates. A tab passes only when allowTab is set.
     */
    public static boolean hasControlChars(String value, boolean allowTab) {
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            if ((isUnsafeCodePoint(codePoint) && (!allowTab || codePoint != '\t'))
                || Character.getType(codePoint) == Character.FORMAT
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF)) return true;
        }
        return false;
    }

    public static boolean isUnsafeCodePoint(int codePoint) {
        return codePoint < 0x20 || (codePoint >= 0x7F && codePoint <= 0x9F)
            || Character.getType(codePoint) == Character.LINE_SEPARATOR
            || Character.getType(codePoint) == Character.PARAGRAPH_SEPARATOR;
    }

    /**
     * "https:/path" parses but has no authority, so it is rejected. The scheme comparison ignores
     * case.
     */
    public static boolean isHttpUrl(String url) {
        URI uri = parseUriOrNull(url);
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String authority = uri.getRawAuthority();
        return ("http".equals(scheme) || "https".equals(scheme)) && authority != null && !authority.isEmpty();
    }

    /**
     * " .Example.COM. " becomes "example.com", and null becomes "".
     */
    public static String normalizeHost(String host) {
        if (host == null) return "";
        host = host.trim().toLowerCase(Locale.ROOT);
        while (host.startsWith(".")) host = host.substring(1);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    public static URI parseUriOrNull(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 32768) return null;
        try {
            return new URI(value);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Keeps what follows the last '/' or '\\', drops unsafe and format code points and unpaired
     * surrogates, and turns each of :*?"<>| into '_', so "dir/a:b.txt" becomes "a_b.txt". The base
     * is cut to 160 bytes minus the extension's bytes, and "download" replaces an empty result.
     */
    public static String sanitizeFileName(String value) {
        if (value == null) return "download";
        String name = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            i += Character.charCount(codePoint);
            if (isUnsafeCodePoint(codePoint) || Character.getType(codePoint) == Character.FORMAT
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF)) continue;
            if (":*?\"<>|".indexOf(codePoint) >= 0) codePoint = '_';
            safe.appendCodePoint(codePoint);
        }
        // Trimming before getExtension keeps a trailing dot or space from hiding the extension.
        // The second trim removes any dot or space that the cut leaves at the end.
        name = trimDotsAndSpaces(safe.toString());
        if (name.isEmpty()) return "download";
        String extension = getExtension(name);
        String base = trimDotsAndSpaces(truncateUtf8(name.substring(0, name.length() - extension.length()),
            160 - extension.getBytes(UTF_8).length));
        return (base.isEmpty() ? "download" : base) + extension;
    }

    public static String registrableDomain(String host) {
        boolean literal = host.indexOf(':') >= 0 || host.chars().allMatch(c -> (c >= '0' && c <= '9') || c == '.') && !host.isEmpty();
        if (literal) return host;
        String[] parts = host.split("\\.");
        return parts.length < 2 ? host : parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    /**
     * isSpaceChar also catches Unicode spaces, such as the no-break space, that isWhitespace
     * skips.
     */
    public static String trimDotsAndSpaces(String value) {
        int start = 0, end = value.length();
        while (start < end && (value.charAt(start) == '.' || Character.isWhitespace(value.charAt(start)) || Character.isSpaceChar(value.charAt(start)))) start++;
        while (end > start && (value.charAt(end - 1) == '.' || Character.isWhitespace(value.charAt(end - 1)) || Character.isSpaceChar(value.charAt(end - 1)))) end--;
        return value.substring(start, end);
    }

    /**
     * The token takes up to 48 ASCII letters, digits, '-' and '_' from snapshotName and defaults
     * to "copy". Base, token and extension together fit in 219 UTF-8 bytes, plus the hyphen. With
     * "copy" and ".pdf", the base may use 211 bytes.
     */
    public static String buildCopyFileName(String displayName, String snapshotName) {
        String safeName = sanitizeFileName(displayName);
        StringBuilder machineToken = new StringBuilder();
        if (snapshotName != null) {
            for (int i = 0; i < snapshotName.length() && machineToken.length() < 48; i++) {
                char c = snapshotName.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_') machineToken.append(c);
            }
        }
        if (machineToken.length() == 0) machineToken.append("copy");
        String extension = getExtension(safeName);
        String base = safeName.substring(0, safeName.length() - extension.length());
        int maximumBaseBytes = 219 - machineToken.length()
            - extension.getBytes(UTF_8).length;
        return truncateUtf8(base, maximumBaseBytes) + "-" + machineToken + extension;
    }

    /**
     * Sums each code point's UTF-8 length and stops before the one that would pass the limit, so a
     * pair is never split. "héllo" with a limit of 2 gives "h", and a limit of zero or less gives
     * "".
     */
    public static String truncateUtf8(String value, int maximumBytes) {
        int bytes = 0, index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            bytes += codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            if (bytes > maximumBytes) break;
            index += Character.charCount(codePoint);
        }
        return value.substring(0, index);
    }

    public static String normalizeHttpUrl(String input) {
        if (input == null || input.isEmpty() || input.length() > 32768
                || hasControlChars(input, false)) return null;
        try {
            // parseServerAuthority throws unless the authority is a valid host and port, so
            // getHost and getPort are meaningful in the checks below.
            URI uri = new URI(input).parseServerAuthority();
            String scheme = uri.getScheme();
            if (scheme == null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme) || uri.getHost() == null || uri.getHost().isEmpty()
                    || uri.getRawUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65535
                    || uri.getPort() < -1 || uri.getRawAuthority().endsWith(":")) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if ((host.indexOf(':') >= 0) && !host.startsWith("[")) host = "[" + host + "]";
            String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
            String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            String normalized = scheme + "://" + host + port + rawPath
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String asciiUrl = new URI(normalized).toASCIIString();
            // Percent-encoding can lengthen the address, so the length limit is checked again.
            return asciiUrl.length() <= 32768 ? asciiUrl : null;
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

}
