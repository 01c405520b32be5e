package vip.thatiam.nanoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchOpensTheHistoryStartPage() {
        MainActivity activity = Host.launch(null);
        assertEquals("vip.thatiam.nanoweb", activity.getPackageName());
        assertEquals("nanoweb://history", activity.webView.getUrl());
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("const visits=[];"));
    }
}
