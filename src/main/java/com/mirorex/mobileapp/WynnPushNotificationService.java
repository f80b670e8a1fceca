/*
 * Rewrites each incoming push payload before passing it to the PNService base class, and posts its
 * own notification when the app is in the foreground. onMessageReceived parses the JSON string
 * under the "message" data key. It prefixes a non-empty "__link" with the handlePush deep-link
 * scheme and reads the title and text from the nested "data" map. It then serializes the map into
 * a new RemoteMessage and hands that message, not the original, to super.onMessageReceived. Any
 * exception along the way is printed and the message goes no further.
 */
package com.mirorex.mobileapp;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mirorex.mobileapp.R;

import java.util.List;
import java.util.Map;

import m.z1.push.PNService;
import m.z1.util.JsonMarshaller;

public class WynnPushNotificationService extends PNService {

    public void onMessageReceviedOld() {


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            String notificationText = "";
            String messageBody = "";
            String title = "";

            String js = remoteMessage.getData().get("message");
            JsonMarshaller marshaller = new JsonMarshaller();
            Map<String, Object> map = marshaller.readAsMap(js);

            // Title and text are read only when the payload has a "__link" key; otherwise both
            // stay empty strings in the notification below.
            if (map.containsKey("__link")) {
                messageBody = (String) map.get("__link");

                if (messageBody != null)
                    if (!messageBody.isEmpty()) {
                        map.put("__link", "com.mirorex.mobileapp://handlePush?urlTarget=" + messageBody);
                    }

                // The nested "data" entry must be a map; if it is missing, the next line throws
                // and control goes to the catch block.
                Map<String, Object> data = (Map) map.get("data");

                title = (String) data.get("title");
                notificationText = (String) data.get("message");
            }

            JsonMarshaller serializer = new JsonMarshaller();
            String newJS = serializer.serialize(map);

            // The rebuilt message carries only the re-serialized "message" entry, so other keys in
            // the original data do not reach the base class.
            RemoteMessage.Builder remoteMessageBuilder = new RemoteMessage.Builder("z1wynn");
            remoteMessageBuilder.addData("message", newJS);
            RemoteMessage rebuiltMessage = remoteMessageBuilder.build();

            if (isApplicationInForeground()) {

                // The local variable still holds the raw link value, so the deep-link scheme
                // appears here exactly once.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.mirorex.mobileapp://handlePush?urlTarget=" + messageBody));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets this pending intent fire only a single time.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Default")
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(notificationText)
                        .setSound(defaultSoundUri)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26 on, and the id "Default" must match
                // the channel id given to the builder above.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String channelId = "Default";
                    NotificationChannel channel = new NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
                // The notification id is fixed at 0, so a newer foreground push replaces one that
                // is still shown.
                notificationManager.notify(0, notificationBuilder.build());

            }

            // The base class gets the rewritten message whether or not a local notification was
            // posted.
            super.onMessageReceived(rebuiltMessage);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // True when this app's process runs in the foreground and has at least one package.
    private boolean isApplicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; in that case the app counts as not in the
        // foreground.
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.processName.equals(getApplication().getPackageName())
                        && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcessName : processInfo.pkgList) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


}
