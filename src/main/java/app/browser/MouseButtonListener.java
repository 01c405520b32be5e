/*
 * Turns mouse Back and Forward button presses on a view into the activity's goBack and goForward.
 */
package app.browser;

import android.view.MotionEvent;
import android.view.View;

import vip.thatiam.nanoweb.MainActivity;

public final class MouseButtonListener implements View.OnGenericMotionListener {
    public final MainActivity activity;

    public MouseButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onGenericMotion(View view, MotionEvent event) {
        // Only ACTION_BUTTON_PRESS is handled; returning false for any other event, such as wheel
        // scrolling, leaves it to the view.
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS) {
            int actionButton = event.getActionButton();
            if (actionButton == MotionEvent.BUTTON_BACK) {
                activity.goBack();
                return true;
            }
            if (actionButton == MotionEvent.BUTTON_FORWARD) {
                activity.goForward();
                return true;
            }
        }
        return false;
    }
}
