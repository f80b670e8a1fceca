/*
 * Runs the app's launch path through AppStart.launch and checks that the resulting activity is a
 * MainActivity whose application is MainApplication.
 */
package com.mirorex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirorex.mobileapp.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherStartsMainActivityInMainApplication() throws Exception {
        Activity activity = AppStart.launch();

        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals(MainActivity.class, activity.getClass());
    }
}
