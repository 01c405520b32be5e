/*
 * Turns a deleted-cookie count into a message on MainActivity; owner is cast to MainActivity on
 * every report, so it must be one.
 */
package app.browser;

import vip.thatiam.nanoweb.MainActivity;

public final class CookieResultReporter
{

    public final Object owner;

    public void reportDeletedCookies(int deleted)
    {
        MainActivity host = (MainActivity) owner;
        // Zero and one get their own wording; any other count is put in the text, for example 3
        // gives "3 tracked third party cookies deleted".
        if (deleted == 0)
        {
            host.showMessage("No tracked third party cookies to delete");
        }
        else
        {
            host.showMessage(deleted == 1 ? "1 tracked third party cookie deleted"
                    : deleted + " tracked third party cookies deleted");
        }
    }

    public CookieResultReporter(Object owner)
    {
        this.owner = owner;
    }
}
