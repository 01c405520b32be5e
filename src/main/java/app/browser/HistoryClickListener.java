/*
 * Moves the main WebView through its back/forward list when a session history dialog row is
 * tapped, using the distance between the tapped row and offset, the row that yields no movement.
 * For example, with offset 3 tapping row 1 gives delta -2, two steps back; tapping row 3 only
 * closes the dialog.
 */
package app.browser;

import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class HistoryClickListener implements DialogInterface.OnClickListener
{

    public final MainActivity activity;
    public final int offset;

    public HistoryClickListener(MainActivity activity, int offset)
    {
        this.activity = activity;
        this.offset = offset;
    }

    @Override
    public void onClick(DialogInterface dialog, int item)
    {
        int delta = item - offset;
        dialog.dismiss();
        if (delta != 0 && activity.webView != null)
        {
            try
            {
                activity.webView.goBackOrForward(delta);
            }
            catch (RuntimeException ignored)
            {
                activity.showMessage("That session page could not be opened");
            }
        }
    }
}
