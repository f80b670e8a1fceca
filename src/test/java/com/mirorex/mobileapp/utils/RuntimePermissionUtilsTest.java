/*
 * Checks RuntimePermissionUtils.requestLocationPermissions on a plain activity in the app theme.
 * When the package manager shadow says a rationale is due for coarse location, a dialog appears,
 * and only its settings button goes on to request the permissions. Without a rationale, the
 * request happens at once with no dialog. click shows the dialog, presses one view, checks the
 * dialog closed, and returns the last request the activity shadow recorded, or null if there was
 * none.
 */
package com.mirorex.mobileapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.mirorex.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuntimePermissionUtilsTest {
    /**
     * The request must carry this exact array in this order for assertArrayEquals to pass.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static Activity activity(boolean rationale) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Only coarse location is flagged; the rationale decision follows that one flag.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, rationale);
        return activity;
    }

    /** Shows the rationale dialog and clicks one of its views. */
    private static ShadowActivity.PermissionsRequest click(Activity activity, int viewId) {
        // Request code 7 is checked later to show the code passes through unchanged.
        RuntimePermissionUtils.requestLocationPermissions(activity, LOCATION, 7);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(viewId).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void theRationaleDialogsSettingsButtonRequestsThePermissions() {
        ShadowActivity.PermissionsRequest request = click(activity(true), R.id.location_alert_setting_btn);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }

    @Test
    public void notNowAndCloseDismissTheDialogOnly() {
        // Each call builds a fresh activity, so a null request means that button alone requested
        // nothing.
        assertNull(click(activity(true), R.id.location_alert_not_now_btn));
        assertNull(click(activity(true), R.id.alert_close_img));
    }

    @Test
    public void withoutARationaleThePermissionsAreRequestedAtOnce() {
        Activity activity = activity(false);
        RuntimePermissionUtils.requestLocationPermissions(activity, LOCATION, 7);
        // No dialog of any kind is created, yet the request still carries code 7.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
