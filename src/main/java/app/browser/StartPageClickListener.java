/*
 * Handles the start page chooser's confirm button. The first two list positions store the History
 * or Blank mode and close the dialog. Any other position, including none checked, closes it and
 * opens a second dialog for a custom address.
 */
package app.browser;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import vip.thatiam.nanoweb.MainActivity;

/** Persists a checked start-page preset, or asks for a custom start page. */
public final class StartPageClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public StartPageClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override public final void onClick(View view) {
        int checkedItem = dialog.getListView().getCheckedItemPosition();
        // Each preset write is skipped when prefs is null, but the message is still shown and the
        // dialog dismissed.
        if (checkedItem == 0) {
            if (activity.startPagePrefs != null)
                activity.startPagePrefs.edit().putString("start_page_mode", "history").apply();
            activity.showMessage("Start page set to History");
            dialog.dismiss();
            return;
        }
        if (checkedItem == 1) {
            if (activity.startPagePrefs != null)
                activity.startPagePrefs.edit().putString("start_page_mode", "blank").apply();
            activity.showMessage("Start page set to Blank");
            dialog.dismiss();
            return;
        }

        dialog.dismiss();
        // The custom dialog is not built for an activity that is finishing.
        if (activity.isFinishing()) return;
        EditText customPageInput = new EditText(activity);
        customPageInput.setSingleLine(true);
        customPageInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        customPageInput.setHint("https://example.com");
        customPageInput.setText(activity.startPagePrefs == null
            ? "" : activity.startPagePrefs.getString("custom_start_page", ""));
        customPageInput.setSelectAllOnFocus(true);
        // Twenty density-independent pixels are converted to pixels, giving 55 at a density of
        // 2.75.
        int pad = Math.round(20f * activity.getResources().getDisplayMetrics().density);
        customPageInput.setPadding(pad, 0, pad, 0);
        // Set and Cancel get null listeners here, so any check on Set must come from the show
        // listener attached below, before show is called.
        AlertDialog customDialog = new AlertDialog.Builder(activity).setTitle("Custom start page")
            .setMessage("Enter an HTTP or HTTPS address.").setView(customPageInput)
            .setPositiveButton("Set", null).setNegativeButton("Cancel", null).create();
        activity.prepareDialog(customDialog);
        customDialog.setOnShowListener(new DialogShowListener(1, customDialog,
            customPageInput, activity));
        customDialog.show();
    }
}
