/*
 * Holds static wrappers for Android 11 window calls: one keeps content inside the system bars, and
 * one lets a swipe show hidden bars for a short time.
 */
package app.browser;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

  public static void enableDecorFitSystemWindows(Window window) {
    window.setDecorFitsSystemWindows(true);
  }

  public static void applySystemBarsBehavior(WindowInsetsController controller) {
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
