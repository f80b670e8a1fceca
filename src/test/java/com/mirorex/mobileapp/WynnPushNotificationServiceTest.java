/*
 * Drives WynnPushNotificationService.onMessageReceived with pushes whose "message" data entry is a
 * JSON string, then checks two outputs: notifications posted to the NotificationManager shadow and
 * the message text the service logs under the "PNService" tag. In the foreground, a non-empty
 * "__link" is rewritten to an app deep link, shown as a notification and handed on in rewritten
 * form. In the background, or with an empty or missing link, the message is only handed on. A link
 * with no "data" object produces neither output. Each test builds and creates its own service with
 * Robolectric.
 */
package com.mirorex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WynnPushNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records every notification the service posts during the test, so get(0) below is
     * the first one.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Only the "message" data key is set. The "z1" builder argument is passed as is.
     */
    private static RemoteMessage push(String message) {
        return new RemoteMessage.Builder("z1").addData("message", message).build();
    }

    /** What the ZineOne push service was handed. */
    private static List<ShadowLog.LogItem> handedOn() {
        return ShadowLog.getLogsForTag("PNService");
    }

    @Test
    public void aLinkBecomesTheDeepLinkOfAForegroundNotification() throws Exception {
        // No process list is set on the ActivityManager shadow here, unlike the next test, so this
        // is the foreground case the test name describes.
        WynnPushNotificationService service = Robolectric.buildService(WynnPushNotificationService.class).create().get();
        service.onMessageReceived(push("{\"__link\":\"offers/1\",\"data\":{\"title\":\"Tonight\",\"message\":\"Two shows\"}}"));

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Default", shown.getChannelId());
        assertEquals("Tonight", shadowOf(shown).getContentTitle());
        assertEquals("Two shows", shadowOf(shown).getContentText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.mirorex.mobileapp://handlePush?urlTarget=offers/1", tap.getDataString());
        // Resolving the tap intent through the package manager proves the manifest routes that URI
        // to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // The handed-on JSON is the whole push with only "__link" replaced; the "data" object
        // passes through unchanged.
        JSONObject rewritten = new JSONObject(handedOn().get(0).msg);
        assertEquals("com.mirorex.mobileapp://handlePush?urlTarget=offers/1", rewritten.getString("__link"));
        assertEquals("Tonight", rewritten.getJSONObject("data").getString("title"));
    }

    @Test
    public void inTheBackgroundOrWithAnEmptyLinkOnlyZineOneGetsTheMessage() throws Exception {
        // A process entry named after the app package, with 1 as its pid argument.
        // IMPORTANCE_CACHED below makes the service treat the app as backgrounded.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        WynnPushNotificationService service = Robolectric.buildService(WynnPushNotificationService.class).create().get();
        // Two cases: an explicitly empty "__link", then a message with no "__link" key at all.
        service.onMessageReceived(push("{\"__link\":\"\",\"data\":{\"title\":\"T\",\"message\":\"M\"}}"));
        service.onMessageReceived(push("{\"alert\":\"no link\"}"));

        // Neither case posts a notification, and both messages reach the log in arrival order
        // without being rewritten.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("", new JSONObject(handedOn().get(0).msg).getString("__link"));
        assertEquals("no link", new JSONObject(handedOn().get(1).msg).getString("alert"));
    }

    @Test
    public void aLinkWithoutDataIsDropped() {
        WynnPushNotificationService service = Robolectric.buildService(WynnPushNotificationService.class).create().get();
        // A link with no "data" object is neither shown nor handed on.
        service.onMessageReceived(push("{\"__link\":\"offers/1\"}"));
        assertTrue(handedOn().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
