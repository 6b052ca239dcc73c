/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming data message's "message" value becomes
 * a notification whose tap opens MainActivity. Each new registration token is stored and triggers
 * a rescheduled notification update. On Android O and later, the notification is posted on a fixed
 * channel id and only when notifications are enabled for the app. Earlier versions use
 * NotificationCompat with maximum priority and default sound, vibration and lights.
 */
package com.evlalor.mymoonphase.models;

import app.core.MoonWeatherUpdater;
import app.core.PushRegistration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.controllers.MainActivity;

import java.util.Date;
import java.util.Random;

public class NotificationIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This is null when the data payload has no "message" key.
        String message = remoteMessage.getData().get("message");

        System.err.println("Message received");
        // The id is the current epoch seconds, reduced modulo Integer.MAX_VALUE to fit an int,
        // plus a random 0–99. Messages in the same second therefore usually get different ids, and
        // each stays as its own notification instead of replacing the last.
        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        id += new Random().nextInt(100);
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(
                    this,"com.example.mymoonphase.alerts");
            builder.setSmallIcon(R.drawable.ic_newnotification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setStyle(
                            new Notification.BigTextStyle()
                                    .bigText(message))
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(message);

            // The large icon is set only below Android 13 (TIRAMISU).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                builder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon)));
            }

            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent. CLEAR_TOP and SINGLE_TOP bring an existing MainActivity forward
            // instead of stacking a new copy.
            PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi);
            try {
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    notificationManager.notify(id, builder.build());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon)))
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setTicker(message)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(message);

            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            builder.setContentIntent(pi);
            try {
                notificationManager.notify(id, builder.build());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        System.err.println("Token refresh");
        // Null or empty tokens are ignored. A failure while storing the token or scheduling the
        // update is printed and swallowed, so the callback does not throw.
        if (token != null) {
            try {
                if (token.length() > 0) {
                    PushRegistration.storeRegistration(this.getApplicationContext(), token);
                    MoonWeatherUpdater.scheduleNotificationUpdate(this.getApplicationContext(), false);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
