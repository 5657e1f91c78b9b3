/*
 * Schedules and cancels alarms that deliver a message to LocalpushReceiver after a delay.
 * configure must supply the AppActivity used for system services. Each alarm is a broadcast
 * PendingIntent keyed by its tag, so scheduling, replacing and cancelling all depend on the tag.
 */
package com.velrevan.zikirifree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class Localpush {
	
	private final static String TAG = "Localpush_TAG";
	private static Context context = null;
	private static AppActivity app = null;
	private static Localpush instance = null;
	
	public static Localpush getInstance() {
		if(instance == null) {
			instance = new Localpush();
		}
		return instance;
	}
	
	public void configure(Context context) {
		this.context = context;
		this.app = (AppActivity) context;
		
	}
	
	/**
	 * time is in seconds from now, so 3600 fires an hour later and wakes the device. A new call
	 * with the same tag replaces the pending alarm and, through FLAG_UPDATE_CURRENT, its message.
	 */
	public static void showLocalNotification(String message, int time, int tag) {
		Log.d(TAG, "showLocalNotification");
		PendingIntent sender = Localpush.getPendingIntent(message, tag);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, time);
		
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public static void cancelLocalNotification(int tag) {
		Log.d(TAG, "cancelLocalNotification");
		// Extras are ignored when PendingIntents are matched, so a null message still finds the
		// alarm set with this tag.
		PendingIntent sender = Localpush.getPendingIntent(null,tag);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	/**
	 * Cancels the alarms for tags 0, 1 and 2.
	 */
	public static void cancelAllLocalNotification(int tag) {
		Log.d(TAG, "cancelAll LocalNotification");
		for(int i=0;i<3;i++)
		{
			PendingIntent sender = Localpush.getPendingIntent(null,i);
			AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
	}
	
	private static PendingIntent getPendingIntent(String message, int tag) {
		Intent i = new Intent(app.getApplicationContext(), LocalpushReceiver.class);
		i.putExtra("notification_id", tag);
		i.putExtra("message", message);
		return PendingIntent.getBroadcast(app, tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
