/*
 * Turns each received push message into a local notification. The message's notification title and
 * body become the notification's title and text, and the launcher icon is used as the large image.
 * Tapping the notification opens MainActivity and dismisses it. Every message is posted under id
 * 11, so a newer message replaces one that is still shown.
 */
package com.calteto.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.calteto.activities.MainActivity;

import swmr.dancehall.pro.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();

        Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_radio_notification)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
            .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(11, notification);
    }
}
