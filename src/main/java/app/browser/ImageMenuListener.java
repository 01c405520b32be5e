/*
 * Handles the image long-press menu: item 0 copies the image's address, and item 1 opens the
 * download rename dialog for it.
 */
package app.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import vip.thatiam.nanoweb.MainActivity;

public final class ImageMenuListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final String image;
  public final int action;

  public ImageMenuListener(MainActivity activity, String image, int action) {
    this.activity = activity;
    this.image = image;
    this.action = action;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    // Index 0 copies the address to the clipboard under the label Image address. Any other index,
    // not only 1, falls to the download branch, which does nothing while the activity has no
    // WebView.
    if (which == 0) {
      ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
          .setPrimaryClip(ClipData.newPlainText("Image address", image));
    } else if (activity.webView != null) {
      // No disposition or MIME type is passed, so the rename dialog's suggested name is guessed
      // from the image address alone, and the page's user agent goes along with it.
      activity.startDownload(image, activity.webView.getSettings().getUserAgentString(), null, null, 0);
    }
  }
}
