/*
 * Handles the confirm button of the download rename dialog. It checks the typed name, builds a
 * DownloadInfo from it and the stored request details, and starts the download. On older Android
 * without storage permission, it instead parks the download on the activity and requests
 * permission.
 */
package app.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import download.DownloadInfo;

import vip.thatiam.nanoweb.MainActivity;

public final class FilenameConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final AlertDialog dialog;

    public FilenameConfirmListener(AlertDialog dialog, EditText input, String url,
                                          String userAgent, String contentDisposition,
                                          MainActivity activity) {
        this.activity = activity;
        this.input = input;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        String rawName = input.getText().toString().trim();
        // An empty or whitespace-only name sets an error on the field and returns without
        // dismissing, so the user can correct it.
        if (rawName.isEmpty()) {
            input.setError("Enter a filename");
            return;
        }

        // The page's own web address goes with the download as its Referer.
        String page = activity.webView == null ? null : activity.webView.getUrl();
        DownloadInfo info = new DownloadInfo(url, userAgent, rawName, MainActivity.isWebUrl(page) ? page : null);
        // The dialog is dismissed before either branch, so it closes even when the permission
        // request fails.
        dialog.dismiss();

        // On Android 9 and older the storage permission is requested before the download starts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // pendingDownload is set before the request with code 170 and cleared if the request
            // throws, so no unstarted download is left waiting.
            activity.pendingDownload = info;
            try {
                activity.requestPermissions(
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    170);
            } catch (RuntimeException requestFailure) {
                activity.pendingDownload = null;
                activity.showMessage("Storage permission could not be requested. Download not started.");
            }
        } else {
            activity.startDownload(info);
        }
    }
}
