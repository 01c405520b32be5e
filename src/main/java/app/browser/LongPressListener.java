/*
 * Handles long presses on the main WebView from its hit test result. Links with a web URL open the
 * link menu at once; other links and image links ask the WebView for the focused node's href,
 * which arrives as a Message at focusHrefHandler; web images get a two-item dialog. Returning true
 * consumes the press, while false leaves it to the WebView.
 */
package app.browser;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import vip.thatiam.nanoweb.MainActivity;

public final class LongPressListener implements View.OnLongClickListener
{

    public final MainActivity activity;

    public LongPressListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (activity.webView == null) return false;
        WebView.HitTestResult hit = activity.webView.getHitTestResult();
        // A null hit result is treated as an unknown type and falls through to return false.
        int type = hit == null ? WebView.HitTestResult.UNKNOWN_TYPE : hit.getType();
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE)
        {
            String url = hit.getExtra();
            if (MainActivity.isWebUrl(url))
            {
                activity.showLinkMenu(url, null);
            }
            else if (activity.webView != null)
            {
                // A link whose URL is not a web URL is not shown directly; the href is requested
                // from the WebView instead.
                activity.webView.requestFocusNodeHref(Message.obtain(activity.focusHrefHandler));
            }
            return true;
        }
        if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
        {
            if (activity.webView != null)
            {
                activity.webView.requestFocusNodeHref(Message.obtain(activity.focusHrefHandler));
            }
            return true;
        }
        if (type == WebView.HitTestResult.IMAGE_TYPE && MainActivity.isWebUrl(hit.getExtra()))
        {
            String image = hit.getExtra();
            // The dialog is shown only while the activity is alive and not finishing; otherwise
            // the press is consumed silently.
            if (!activity.destroyed && !activity.isFinishing())
            {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Image")
                        .setItems(new String[]{"Copy image address", "Download image"},
                                new ImageMenuListener(activity, image, 0))
                        .create();
                activity.trackDialog(dialog);
                dialog.show();
            }
            return true;
        }
        return false;
    }
}
