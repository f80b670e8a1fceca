/*
 * Builds InboxActivity through Robolectric and checks how it uses its intent. The sitecode_param
 * extra chooses the header logo drawable. The back chevron finishes the activity and, once a
 * JsHost is running, sends events to JavaScript, which the test reads from the host's log.
 */
package com.mirorex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.mirorex.mobileapp.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

    /**
     * Returns the resource id the header ImageView's drawable was created from, so logos can be
     * compared by id.
     */
    private static int logo(InboxActivity inbox) {
        return shadowOf(((ImageView) inbox.findViewById(R.id.header_logo_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSitecodePicksTheLogo() {
        Intent wlv = new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class).putExtra("sitecode_param", "wlv");
        // A sitecode of "wlv" selects one logo, and an intent without the extra falls back to the
        // other.
        assertEquals(R.drawable.header_wynn_logo_brown, logo(Robolectric.buildActivity(InboxActivity.class, wlv).setup().get()));
        Intent noSitecode = new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class);
        assertEquals(R.drawable.header_encore_logo_brown, logo(Robolectric.buildActivity(InboxActivity.class, noSitecode).setup().get()));
    }

    @Test
    public void backEmitsTheBadgeCountWhenReactRuns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class).putExtra("sitecode_param", "ECL");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        // With no JsHost started, the click still finishes the activity.
        inbox.findViewById(R.id.back_chevron).performClick();
        assertTrue(inbox.isFinishing());

        JsHost js = JsHost.started(RuntimeEnvironment.getApplication());
        // Once JsHost is started, a second click on the same activity sends the back-press event,
        // and the badge count is the last entry logged.
        inbox.findViewById(R.id.back_chevron).performClick();
        // Braze answers -1 until it has synced content cards (no API key here).
        assertEquals("emit inboxBadgeCount: -1", js.log.get(js.log.size() - 1));
        assertTrue(js.log.contains("emit hardwareBackPress: null"));
    }
}
