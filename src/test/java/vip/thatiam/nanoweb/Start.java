/*
 * The start command's host (README): Robolectric builds MainActivity, with an ACTION_VIEW intent
 * when -Daddress is given, runs its queued work and prints the WebView's address and the last
 * message shown. Surefire runs it only when named with -Dtest=Start.
 */
package vip.thatiam.nanoweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        String address = System.getProperty("address", "");
        Intent intent = address.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && activity.webView.getUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Nanoweb shows: " + activity.webView.getUrl());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
