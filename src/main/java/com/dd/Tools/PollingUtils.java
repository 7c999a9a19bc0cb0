/*
 * Schedules a repeating AlarmManager alarm that starts the given service class with the given
 * action, first one interval from now.
 */
package com.dd.Tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 定时轮询
 */
public class PollingUtils {

	/**
	 * 每隔seconds秒以action启动一次service
	 */
	public static void startPolling(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same class and
		// action, so a second call replaces that alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Long arithmetic keeps large second counts from overflowing int; 5 seconds gives 5000 ms.
		long interval = seconds * 1000L;
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
				interval, pendingIntent);
	}
}
