/*
 * Continuation for a CookieManager cookie write: when one write completes it asks the store to
 * handle the next index, so the records are written one after another, each starting only after
 * the previous finishes.
 */
package app.browser;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.ArrayList;

public final class CookieValueCallback implements ValueCallback<Boolean>
{

    public final int index;
    public final ArrayList<CookieRecord> cookies;
    public final CookieManager manager;
    public final WorkTask next;
    public final CookieStore store;

    @Override
    public void onReceiveValue(Boolean ignored)
    {
        // The Boolean result is ignored, so a failed write still advances, for example from index
        // 2 to 3.
        store.writeCookies(manager, cookies, index + 1, next);
    }

    public CookieValueCallback(CookieStore store, CookieManager manager, ArrayList<CookieRecord> cookies, int index, WorkTask next)
    {
        this.store = store;
        this.manager = manager;
        this.cookies = cookies;
        this.index = index;
        this.next = next;
    }
}
