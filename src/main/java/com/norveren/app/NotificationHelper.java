/*
 * Sets up two notification channels and builds the notifications that use them. A low-importance
 * channel carries the ongoing service notification, and a high-importance channel carries alarms
 * with sound, vibration and lock-screen visibility. Both builder methods call createChannels
 * first, so they work even if no earlier caller created the channels. Tapping either notification
 * opens MainActivity through an immutable PendingIntent.
 */
package com.norveren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    /**
     * Android identifies channels by ID, and the importance and sound of an existing channel
     * cannot be changed by the app, so changing those settings requires a new ID.
     */
    public static final String CHANNEL_SERVICE_ID = "norveren_service_channel_v2";
    public static final String CHANNEL_ALERT_ID = "norveren_alert_channel_v2";

    public static void createChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification manager, channel setup is skipped without any error.
        if (nm == null) return;

        // Servis sessiz kanalı
        NotificationChannel srvChannel = new NotificationChannel(
                CHANNEL_SERVICE_ID,
                "NorveRen Servis Durumu",
                NotificationManager.IMPORTANCE_LOW
        );
        srvChannel.setDescription("NorveRen arka plan servis durumunu gösterir");
        srvChannel.setShowBadge(false);
        // Creating a channel whose ID already exists keeps the user's settings for it, so this
        // method can safely run before every notification.
        nm.createNotificationChannel(srvChannel);

        // Alarm yüksek öncelikli kanalı
        NotificationChannel alertChannel = new NotificationChannel(
                CHANNEL_ALERT_ID,
                "NorveRen Kamera ve Sistem Alarmları",
                NotificationManager.IMPORTANCE_HIGH
        );
        alertChannel.setDescription("Kamera, araç tespiti, DMSS ve ev alarmları");
        alertChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds: no delay, a 300 ms buzz, a
        // 200 ms pause, then another 300 ms buzz.
        alertChannel.setVibrationPattern(new long[]{0, 300, 200, 300});
        alertChannel.enableLights(true);
        alertChannel.setShowBadge(true);
        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        alertChannel.setSound(alarmSound, audioAttributes);
        nm.createNotificationChannel(alertChannel);
    }

    public static Notification buildServiceNotification(Context context) {
        createChannels(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Recent Android versions require a mutability flag on PendingIntents, and
        // FLAG_UPDATE_CURRENT refreshes an existing matching intent instead of creating a new one.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        
        // Request code 0 means every service notification shares one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, pendingFlags);

        // setOngoing stops the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(context, CHANNEL_SERVICE_ID)
                .setContentTitle("NorveRen Bildirim Dinleyici")
                .setContentText("Kamera ve ev alarmları canlı dinleniyor")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    public static void showAlertNotification(Context context, String title, String message, String category) {
        try {
            createChannels(context);

            NotificationManagerCompat compatNM = NotificationManagerCompat.from(context);
            // If the user has turned off notifications for the app, the method only logs a warning
            // and shows nothing.
            if (!compatNM.areNotificationsEnabled()) {
                Log.w(TAG, "Bildirim izni verilmediği için sistem bildirimi gösterilemiyor!");
                return;
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            
            // Using the current time, truncated to int, as the request code gives each alert its
            // own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the intent of an
            // earlier alert.
            PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, pendingFlags);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // On channel-based Android versions, the alert channel's sound and vibration take
            // precedence over the ones set on this builder.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERT_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 300, 200, 300})
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pi);

            // The modulo keeps IDs between 0 and 99999, so two alerts posted in the same
            // millisecond, or exactly 100 seconds apart, share an ID and the later one replaces
            // the earlier.
            int notifId = (int) (System.currentTimeMillis() % 100000);
            nm.notify(notifId, builder.build());
            Log.i(TAG, "Sistem bildirimi gösterildi: " + title);
        } catch (Exception e) {
            Log.e(TAG, "Bildirim oluşturma hatası", e);
        }
    }
}
