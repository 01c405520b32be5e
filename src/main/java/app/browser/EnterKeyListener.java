/*
 * Makes a text field's IME Go action, or a hardware Enter key-down, act as a click on the given
 * button.
 */
package app.browser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EnterKeyListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean enterPressed = event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        // Enter key-up and other editor actions return false, so the field handles them itself;
        // acting only on key-down gives one click per press.
        if (actionId != EditorInfo.IME_ACTION_GO && !enterPressed) {
            return false;
        }
        button.performClick();
        return true;
    }
}
