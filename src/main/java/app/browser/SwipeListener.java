/*
 * Detects single-finger horizontal swipes that start at a screen edge on the main WebView and
 * posts a SwipeNavTask for them, keeping the start point and candidate flag on MainActivity
 * between touch events. ACTION_DOWN records the start, a second pointer or a cancel disqualifies
 * the gesture, and ACTION_UP measures it. onTouch always returns false so the WebView still
 * receives every event for scrolling and taps.
 */
package app.browser;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import vip.thatiam.nanoweb.MainActivity;

public final class SwipeListener implements View.OnTouchListener
{

    public final MainActivity activity;

    public SwipeListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (activity.webView == null || event == null) return false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN ->
            {
                activity.touchStartX = event.getX();
                activity.touchStartY = event.getY();
                // A gesture is a candidate only if it began with exactly one pointer.
                activity.swipeCandidate = event.getPointerCount() == 1;
            }
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL ->
                    activity.swipeCandidate = false;
            case MotionEvent.ACTION_UP ->
            {
                if (activity.swipeCandidate)
                {
                    activity.swipeCandidate = false;
                    int swipeType = swipeNavigationType(event, activity.getResources().getDisplayMetrics());
                    // Type 2 (from the left edge) posts SwipeNavTask mode 0 and type 3 (from the
                    // right edge) mode 1; posting runs the navigation after the current touch
                    // event has been dispatched.
                    if (swipeType == 2)
                    {
                        activity.webView.post(new SwipeNavTask(activity, 0));
                    }
                    else if (swipeType == 3)
                    {
                        activity.webView.post(new SwipeNavTask(activity, 1));
                    }
                }
            }
            default ->
            {
            }
        }
        return false;
    }

    // Returns 2 for a swipe in from the left edge, 3 for one from the right edge, 0 otherwise.
    private static int horizontalSwipeDirection(float startX, float startY, float endX,
                                                float endY, float screenWidth, float density)
    {
        // A zero width, such as a view not yet laid out, or a zero density never yields a swipe.
        if (screenWidth <= 0 || density <= 0) return 0;
        // With width 1080 and density 3: edge is min(216, 144) = 144, minDistance is max(270, 216)
        // = 270 and the vertical limit is 240, so a move from x 100 to 450 with 50 of drift
        // returns 2, while the same move from x 200 returns 0.
        float edge = Math.min(screenWidth * 0.20f, 48f * density);
        float minDistance = Math.max(screenWidth * 0.25f, 72f * density);
        float deltaX = endX - startX;
        float deltaY = Math.abs(endY - startY);
        if (deltaY > 80f * density || Math.abs(deltaX) < minDistance)
        {
            return 0;
        }
        if (startX <= edge && deltaX > 0) return 2;
        if (startX >= screenWidth - edge && deltaX < 0) return 3;
        return 0;
    }

    private int swipeNavigationType(MotionEvent event, DisplayMetrics metrics)
    {
        // The WebView's own width is used with event coordinates, which are relative to the view
        // the listener is attached to.
        return horizontalSwipeDirection(activity.touchStartX, activity.touchStartY, event.getX(), event.getY(),
                activity.webView.getWidth(), metrics.density);
    }
}
