/*
 * Starts ConfigurationActivity with the ISFROMSITESETTING extra set to true and checks that the
 * switch shows it. The test then flips the switch and presses back. The activity must finish with
 * RESULT_OK and return the switch's new state, false, under the differently named
 * isFromSiteSettings extra.
 */
package com.mirorex.mobileapp.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.mirorex.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationActivityTest {

    private ConfigurationActivity start(Intent intent) {
        // setup takes the activity through create, start and resume so its views exist and the
        // switch has read the intent.
        return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    }

    @Test
    public void switchShowsLaunchFlagAndBackReturnsItsState() {
        Intent intent = new Intent().putExtra("ISFROMSITESETTING", true);
        ConfigurationActivity activity = start(intent);
        Switch toggle = activity.findViewById(R.id.from_site_settings_switch);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        activity.onBackPressed();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of true means only an explicitly returned false passes.
        assertFalse(shadow.getResultIntent().getBooleanExtra("isFromSiteSettings", true));
    }
}
