/*
 * Turns an alarm broadcast into a notification titled with the app name that shows the message
 * and, when tapped, opens AppActivity with extra keyName "push". notification_id defaults to 0,
 * and a new notification with the same id replaces the one on screen.
 */
package com.velrevan.zikirifree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class LocalpushReceiver extends BroadcastReceiver{
	public void onReceive(Context context, Intent intent){
		int notification_id = intent.getIntExtra("notification_id", 0);
		String message = intent.getStringExtra("message");

		Intent newintent = new Intent(context, AppActivity.class);
		newintent.putExtra("keyName","push");  // custom (each of the game)

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one content
		// PendingIntent; because every one carries identical extras, that sharing changes nothing.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_noti);
		builder.setTicker(message);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
        nm.notify(notification_id, builder.build());
	}
}
