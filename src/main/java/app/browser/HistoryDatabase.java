/*
 * Keeps browsing history in one SQLite table, visits, that is capped at the newest 10000 rows by
 * visit time, with id breaking ties. recordVisit keeps only http(s) addresses, works out the host,
 * display title and secure flag, and trims the table once every 64 inserts. getRecentVisits trims
 * the table first and then returns up to 10000 visits, newest first, which is the order the
 * history page expects. The index created in onCreate matches that sort order.
 */
package app.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import app.url.UrlUtils;

public final class HistoryDatabase extends SQLiteOpenHelper {
  // Inserts left before the table is trimmed back to the newest 10000 visits.
  public int writesUntilTrim;

  public HistoryDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public final ArrayList<Visit> getRecentVisits() {
    ArrayList<Visit> result = new ArrayList<>();
    SQLiteDatabase db = getWritableDatabase();
    // SQLite treats LIMIT -1 as no limit, so this deletes every row after the newest 10000. That
    // keeps the table the same size as the 10000-row read below.
    db.execSQL("DELETE FROM visits WHERE id IN (" +
        "SELECT id FROM visits ORDER BY visited_at DESC, id DESC LIMIT -1 OFFSET 10000)");
    try (Cursor cursor = db.query("visits",
        new String[] {"visited_at", "address", "title", "host", "secure"},
        null, null, null, null, "visited_at DESC, id DESC", Integer.toString(10000))) {
      int timeIndex = cursor.getColumnIndexOrThrow("visited_at");
      int urlIndex = cursor.getColumnIndexOrThrow("address");
      int titleIndex = cursor.getColumnIndexOrThrow("title");
      int hostIndex = cursor.getColumnIndexOrThrow("host");
      int secureIndex = cursor.getColumnIndexOrThrow("secure");
      while (cursor.moveToNext()) {
        result.add(new Visit(
            cursor.getLong(timeIndex),
            cursor.getString(urlIndex),
            cursor.getString(titleIndex),
            cursor.getString(hostIndex),
            cursor.getInt(secureIndex) != 0));
      }
    }
    return result;
  }

  public final void recordVisit(String url, String title, long visitedAt) {
    // Non-http addresses and addresses longer than 4096 characters are dropped without any error.
    if (!UrlUtils.isHttpUrl(url) || url.length() > 4096) {
      return;
    }
    Uri uri;
    try {
      uri = Uri.parse(url);
    } catch (RuntimeException ignored) {
      return;
    }
    String host = uri.getHost();
    if (host == null) {
      host = "";
    }
    String displayTitle = title == null ? "" : title.trim();
    if (displayTitle.isEmpty()) {
      displayTitle = host.isEmpty() ? url : host;
    }
    // Titles are cut to 512 chars; the address itself was already capped at 4096.
    if (displayTitle.length() > 512) {
      displayTitle = displayTitle.substring(0, 512);
    }
    ContentValues values = new ContentValues();
    values.put("visited_at", visitedAt);
    values.put("address", url);
    values.put("title", displayTitle);
    values.put("host", host);
    values.put("secure", "https".equalsIgnoreCase(uri.getScheme()) ? 1 : 0);
    SQLiteDatabase db = getWritableDatabase();
    db.insertOrThrow("visits", null, values);
    // Trim old rows only once every 64 inserts.
    if (writesUntilTrim <= 0) {
      db.execSQL("DELETE FROM visits WHERE id IN (" +
          "SELECT id FROM visits ORDER BY visited_at DESC, id DESC LIMIT -1 OFFSET 10000)");
      // Reset to 63, so the next 63 inserts only count down and the 64th trims again. Between
      // trims the table can therefore go at most 64 rows past the cap.
      writesUntilTrim = 63;
    } else {
      writesUntilTrim--;
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE visits (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "visited_at INTEGER NOT NULL," +
        "address TEXT NOT NULL," +
        "title TEXT NOT NULL," +
        "host TEXT NOT NULL," +
        "secure INTEGER NOT NULL)");
    db.execSQL("CREATE INDEX visits_by_time ON visits(visited_at DESC, id DESC)");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
