/*
 * Carries out an action on a URL. Action 0 opens the link for which 0 and shares it for any other
 * which. Every other action copies the URL to the clipboard, unless it is the "No address"
 * placeholder set by the address dialog.
 */
package app.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import vip.thatiam.nanoweb.MainActivity;

public final class UrlActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String url;

    public UrlActionListener(MainActivity activity, String url, int action) {
        this.action = action;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0: {
                // Any non-zero which shares the link.
                if (which == 0) {
                    activity.openLink(url);
                } else {
                    activity.shareLink(url);
                }
                break;
            }
            default: {
                // The placeholder text shown for internal pages is never copied.
                if (!"No address".equals(url)) {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Page address", url));
                    // Newer Android versions show their own confirmation for clipboard writes.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        activity.showMessage("Page address copied");
                    }
                }
                break;
            }
        }
    }
}
