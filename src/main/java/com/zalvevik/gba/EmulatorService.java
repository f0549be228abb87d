/*
 * Keeps a notification up while the emulator runs, showing it as a foreground notification.
 * onCreate looks up startForeground and stopForeground by reflection. If they are missing, it
 * falls back to setForeground plus a plain notify and cancel through NotificationManager. Both
 * start hooks build a notification that opens EmulatorActivity and post it, and onDestroy removes
 * it again. The resource id R.string.app_running doubles as the notification id.
 */
package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalvevik.gbafree.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EmulatorService extends Service
{
	private NotificationManager notificationManager;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method setForegroundMethod;
	/**
	 * Argument arrays are reused on every reflective call rather than allocated each time.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	private Object[] setForegroundArgs = new Object[1];

	private static final Class<?>[] startForegroundSig = new Class[] {
		int.class, Notification.class
	};
	private static final Class<?>[] stopForegroundSig = new Class[] {
		boolean.class
	};
	private static final Class<?>[] setForegroundSig = new Class[] {
		boolean.class
	};

	/**
	 * Exceptions from Method.invoke are swallowed, so a failed call is silently ignored.
	 */
	private void invokeReflective(Method method, Object[] args)
	{
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException ex) {
			// Should not happen.
		} catch (IllegalAccessException ex) {
			// Should not happen.
		}
	}

	private void postNotification(int notificationId, Notification notification)
	{
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = notificationId;
			startForegroundArgs[1] = notification;
			invokeReflective(startForegroundMethod, startForegroundArgs);
		} else {
			setForegroundArgs[0] = Boolean.TRUE;
			invokeReflective(setForegroundMethod, setForegroundArgs);
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * stopForeground(true) also removes the notification, so only the fallback path cancels it
	 * explicitly before clearing the foreground flag.
	 */
	private void cancelNotification(int notificationId)
	{
		if (stopForegroundMethod != null) {
			stopForegroundArgs[0] = Boolean.TRUE;
			invokeReflective(stopForegroundMethod, stopForegroundArgs);
		} else {
			notificationManager.cancel(notificationId);
			setForegroundArgs[0] = Boolean.FALSE;
			invokeReflective(setForegroundMethod, setForegroundArgs);
		}
	}

	@Override
	public void onCreate()
	{
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			// If either method is missing, both references are reset to null, so posting and
			// cancelling always pick the same path.
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundSig);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSig);
		} catch (NoSuchMethodException ex) {
			// Old API, ensure we don't use it.
			startForegroundMethod = stopForegroundMethod = null;
			try {
				setForegroundMethod = getClass().getMethod("setForeground", setForegroundSig);
			} catch (NoSuchMethodException e) {
				// Impossible!
			}
		}
	}

	@Override
	public void onDestroy()
	{
		cancelNotification(R.string.app_running);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
		showRunningNotification(intent);
	}

	/**
	 * Overrides the onStartCommand hook (which exists in API level 5 or
	 * higher). On older platforms onStart is called instead.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showRunningNotification(intent);
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void showRunningNotification(Intent intent)
	{
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, EmulatorActivity.class), 0);
		Notification notification;
		String channelId = ensureChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            		? R.drawable.ic_notification
            		: R.drawable.app_icon)
            .setContentTitle(getText(R.string.app_name))
            .setOngoing(false)
            .setContentText(getText(R.string.app_running))
            .setContentIntent(contentIntent);
        notification = builder.build();

		postNotification(R.string.app_running, notification);
	}

	/**
	 * On API 26 and later, registers a low-importance channel under a fixed id; older platforms
	 * ignore the id.
	 */
	private String ensureChannel() {
		String id = "myboy";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					id, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		return id;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only started and stopped.
		return null;
	}
}
