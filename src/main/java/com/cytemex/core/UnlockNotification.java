/*
 * Builds the notification that SeosAPI gives to the SDK's foreground scanning. It is low
 * importance, alerts only once and is hidden on the lock screen.
 */
package com.cytemex.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public final class UnlockNotification {
  public static final String CHANNEL_ID = "unlock";

  private UnlockNotification() {
  }

  public static Notification create(Context context) {
    // NotificationChannel exists only from API 26, and notifications there need a channel.
    // Creating an existing channel ID again does not change it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(context);
    }

    return notificationBuilder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle("Unlock")
        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("Unlock"))
        // This is so that updated notifications don't make a sound
        .setOnlyAlertOnce(true)
        // hide on the lock screen
        .setVisibility(Notification.VISIBILITY_SECRET)
        .build();
  }

  private static void createNotificationChannel(Context context) {
    CharSequence name = "Running foreground scan service";
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    // Throws NullPointerException if the platform returns no NotificationManager.
    NotificationManager nm = Objects.requireNonNull(context.getSystemService(NotificationManager.class));
    nm.createNotificationChannel(channel);
  }

  /**
   * Builds on the given channel ID without creating that channel.
   */
  public static NotificationCompat.Builder notificationBuilder(Context context, String channelId) {
    return new NotificationCompat.Builder(context, channelId);
  }
}
