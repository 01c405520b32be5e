package vip.thatiam.nanoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.CookieRecord;
import app.browser.CookieStore;
import app.browser.HistoryHtml;
import app.browser.Visit;
import app.url.UrlUtils;

/** The address, filename, cookie and history rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void addressesAreNormalizedOrRejected() {
        assertEquals("https://example.com:8443/a%20b?q=1", MainActivity.normalizeUrl(" HTTPS://Example.COM:8443/a%20b?q=1#top "));
        assertEquals("http://[::1]:8080/", MainActivity.normalizeUrl("http://[::1]:8080/"));
        for (String wrong : new String[]{null, "example.com", "http://user:pw@example.com/", "http://example.com:0/",
                "http://example.com:/", "https://example.com/a b", "https://example.com/a\u0007b", "https:/path",
                "javascript:alert(1)", "file:///sdcard/a.html"}) {
            assertNull(wrong, MainActivity.normalizeUrl(wrong));
        }
        assertTrue(MainActivity.isWebUrl("HTTP://a.example"));
        assertFalse(MainActivity.isWebUrl("https:/path"));
    }

    @Test
    public void sitesMatchByHostSuffixOrRegistrableDomain() {
        assertTrue(UrlUtils.isSameSite("cdn.news.example", "news.example"));
        assertTrue(UrlUtils.isSameSite("a.example.com", "b.example.com"));
        assertTrue(UrlUtils.isSameSite(" .Example.COM. ", "example.com"));
        assertFalse(UrlUtils.isSameSite("example.com", "example.org"));
        assertFalse(UrlUtils.isSameSite("10.0.0.1", "10.0.0.2"));
        assertFalse(UrlUtils.isSameSite("", ""));
    }

    @Test
    public void fileNamesAreCleanedAndCapped() {
        assertEquals("a_b__.txt", UrlUtils.sanitizeFileName("dir/sub\\a:b*?.txt"));
        assertEquals("report.pdf", UrlUtils.sanitizeFileName("report.pdf\u202e. "));
        assertEquals("download", UrlUtils.sanitizeFileName("..."));
        assertEquals("download", UrlUtils.sanitizeFileName(null));
        assertEquals("x".repeat(156) + ".pdf", UrlUtils.sanitizeFileName("x".repeat(300) + ".pdf"));
        assertEquals("é".repeat(78) + ".txt", UrlUtils.sanitizeFileName("é".repeat(100) + ".txt"));
        assertEquals("notes-ab-c_9.txt", UrlUtils.buildCopyFileName("notes.txt", "ab-c_9!?"));
        assertEquals("download-copy", UrlUtils.buildCopyFileName("", null));
        assertEquals("a", UrlUtils.truncateUtf8("a\uD83D\uDE00b", 4));
        assertEquals(".gz", UrlUtils.getExtension("a.tar.gz"));
        assertEquals("", UrlUtils.getExtension(".bashrc"));
        assertEquals("", UrlUtils.getExtension("a.tmp~"));
    }

    @Test
    public void anExpiringHeaderAndKeyRepeatTheCookiesAttributes() {
        CookieRecord scoped = new CookieRecord("https://a.test/x/y", "sid", ".A.Test.", null, true, true);
        assertEquals("sid=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Domain=a.test; Secure; Partitioned",
                CookieRecord.buildExpiredCookieHeader(scoped));
        assertEquals("sid\na.test\n/\ntrue", CookieRecord.buildCookieKey(scoped));
        CookieRecord hostOnly = new CookieRecord("https://B.test/p/q", "k", "", CookieRecord.parentPath("https://B.test/p/q"), false, false);
        assertEquals("k\nb.test\n/p\nfalse", CookieRecord.buildCookieKey(hostOnly));
        assertEquals("/", CookieRecord.parentPath("https://b.test"));

        LinkedHashSet<String> top = new LinkedHashSet<>(Set.of("news.example"));
        assertTrue(CookieStore.isFirstParty(new CookieRecord("https://tracker.test/", "t", "news.example", "/", false, false), top));
        assertFalse(CookieStore.isFirstParty(new CookieRecord("https://news.example.tracker.test/", "t", "", "/", false, false), top));
    }

    @Test
    public void brokenLedgerEntriesAreSkipped() {
        MainActivity activity = Host.launch(null);
        activity.cookieStore.ledger.edit().putStringSet("cookie_records", Set.of(
                "{\"url\":\"https://t.test/\",\"name\":\"a\"}", "{not json", "{\"url\":\"https://t.test/\"}",
                "{\"url\":\"\",\"name\":\"b\"}")).commit();
        List<CookieRecord> records = activity.cookieStore.loadRecords();
        assertEquals(1, records.size());
        assertEquals("a", records.get(0).cookieName);
        assertEquals("/", records.get(0).path);
        assertEquals("", records.get(0).domain);
    }

    @Test
    public void theHistoryPageEscapesWhatVisitsHold() {
        String page = HistoryHtml.buildHistoryPage(List.of(
                new Visit(5, "https://x.example/?a=1&b=2", "</script><b>\"hi\"\\\u2028", null, true)));
        assertTrue(page, page.contains("const visits=[{\"time\":5,\"url\":\"https://x.example/?a=1\\u0026b=2\","
                + "\"title\":\"\\u003c/script\\u003e\\u003cb\\u003e\\\"hi\\\"\\\\\\u2028\",\"host\":\"\",\"secure\":true}];"));
        assertEquals(1, page.split("</script>", -1).length - 1);
    }

    @Test
    public void onlyWebVisitsAreRecordedWithADisplayTitle() {
        MainActivity activity = Host.launch(null);
        activity.historyDatabase.recordVisit("ftp://files.example/", "Files", 1);
        activity.historyDatabase.recordVisit("https://long.example/" + "a".repeat(4100), "Long", 2);
        activity.historyDatabase.recordVisit("https://t.example/p", "  ", 3);
        activity.historyDatabase.recordVisit("http://t.example/q", "T".repeat(600), 4);
        List<Visit> visits = activity.historyDatabase.getRecentVisits();
        assertEquals(2, visits.size());
        assertEquals(512, visits.get(0).title.length());
        assertFalse(visits.get(0).secure);
        assertEquals("t.example", visits.get(1).title);
        assertTrue(visits.get(1).secure);
    }
}
