package app.velriren.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import app.velriren.common.Utilities;

import org.json.JSONException;

/**
 * Batch close on Sunmi terminals: the professional batch keep-alive service, and an exact alarm at
 * the due time. When the alarm fires, BatchCloseAlarmReceiver records it, takes a wake lock and
 * brings the app to the front; JS then consumes the fired mark and releases the wake lock.
 */
public final class SunmiBatchCloseBridge {
	private static final String TAG = "BatchCloseAlarm";
	private static final String FIRED_KEY = "batch_close_alarm_fired";
	static final String SETTINGS_KEY = "professional_batch_keep_alive_settings";
	private static final int ALARM_REQUEST_CODE = 4100;

	private static PowerManager.WakeLock wakeLock;

	private SunmiBatchCloseBridge() {
	}

	/**
	 * True on a Sunmi terminal, as Build reports the maker.
	 */
	public static boolean available() {
		return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER) || "SUNMI".equalsIgnoreCase(Build.BRAND);
	}

	/**
	 * Starts the keep-alive service; a non-empty request is kept as its settings first.
	 */
	public static void start(Context context, String request) throws JSONException {
		Log.w(TAG, "keep-alive start");
		ServiceSupport.start(context, ProfessionalBatchKeepAliveService.class, SETTINGS_KEY, request);
	}

	public static void stop(Context context, String request) {
		Log.w(TAG, "keep-alive stop");
		ServiceSupport.stop(context, ProfessionalBatchKeepAliveService.class);
	}

	/**
	 * Keeps the keep-alive's "notificationTitle" and "notificationText". A request that is not a
	 * JSON object throws.
	 */
	public static void configure(Context context, String request) throws JSONException {
		ServiceSupport.configure(context, SETTINGS_KEY, request);
	}

	/**
	 * Sets the exact alarm at dueAt (wall-clock milliseconds), replacing an earlier one.
	 */
	public static void schedule(Context context, long dueAt) {
		AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueAt, alarmIntent(context));
		Log.w(TAG, "scheduled dueAt=" + dueAt);
	}

	/**
	 * Cancels the alarm and drops a fired mark that was not consumed.
	 */
	public static void clear(Context context) {
		context.getSystemService(AlarmManager.class).cancel(alarmIntent(context));
		Utilities.setSharedPreference(context, FIRED_KEY, null);
		Log.w(TAG, "cleared");
	}

	/**
	 * True once after the alarm fired; the mark is then gone.
	 */
	public static synchronized boolean consumeFired(Context context) {
		boolean fired = Utilities.getSharedPreference(context, FIRED_KEY) != null;
		Utilities.setSharedPreference(context, FIRED_KEY, null);
		return fired;
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.w(TAG, "wake lock released");
		}
	}

	/**
	 * Called by BatchCloseAlarmReceiver: records the fired mark and holds the wake lock until
	 * releaseWakeLock.
	 */
	static synchronized void fired(Context context) {
		Utilities.setSharedPreference(context, FIRED_KEY, String.valueOf(System.currentTimeMillis()));
		if (wakeLock == null) {
			PowerManager powerManager = context.getApplicationContext().getSystemService(PowerManager.class);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velriren:batchClose");
			// One release ends it however often the alarm fired.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private static PendingIntent alarmIntent(Context context) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, BatchCloseAlarmReceiver.class);
		return PendingIntent.getBroadcast(appContext, ALARM_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
