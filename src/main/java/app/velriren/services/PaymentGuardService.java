package app.velriren.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps the app alive while a payment is handed to the payment app. Each
 * start opens a new generation; a stop that names a generation ends the guard only while that
 * generation is the current one, so a late stop from an earlier payment leaves a newer guard on.
 */
public class PaymentGuardService extends Service {
	private static final String TAG = "PaymentGuardService";
	private static final String SETTINGS_KEY = "payment_guard_settings";
	private static final String EXTRA_OPERATION = "operation";
	private static final int NOTIFICATION_ID = 1002;

	private static int lastGeneration = 0;
	/**
	 * The generation of the guard that is on; 0 while none is.
	 */
	private static int activeGeneration = 0;

	/**
	 * Starts (or renews) the guard and returns its generation. The payload names the operation under
	 * "operation" when it is a JSON object that has one.
	 */
	public static int start(Context context, String payload) {
		int generation;
		synchronized (PaymentGuardService.class) {
			generation = ++lastGeneration;
			activeGeneration = generation;
		}
		String operation = "payment";
		try {
			operation = new JSONObject(payload).optString("operation", operation);
		} catch (Exception ignored) {
			// A payload that is not a JSON object (or null) names no operation.
		}
		Log.w(TAG, "start generation=" + generation + " operation=" + operation);
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, PaymentGuardService.class);
		intent.putExtra(EXTRA_OPERATION, operation);
		appContext.startForegroundService(intent);
		return generation;
	}

	/**
	 * Ends the guard only when the generation is the current one; a stale generation is ignored.
	 */
	public static void stop(Context context, String payload, int generation) {
		synchronized (PaymentGuardService.class) {
			if (generation != activeGeneration) {
				Log.w(TAG, "ignoring stale stop generation=" + generation + " active=" + activeGeneration);
				return;
			}
			stop(context, payload);
		}
	}

	/**
	 * Ends whatever guard is on.
	 */
	public static void stop(Context context, String payload) {
		synchronized (PaymentGuardService.class) {
			Log.w(TAG, "stop generation=" + activeGeneration + " payload=" + payload);
			activeGeneration = 0;
		}
		Context appContext = context.getApplicationContext();
		appContext.stopService(new Intent(appContext, PaymentGuardService.class));
	}

	/**
	 * Keeps the settings that the guard's notification uses: "notificationTitle" and
	 * "notificationText". A payload that is not a JSON object throws.
	 */
	public static void configure(Context context, String payload) throws JSONException {
		ServiceSupport.configure(context, SETTINGS_KEY, payload);
		Log.w(TAG, "configured");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JSONObject settings = ServiceSupport.settings(this, SETTINGS_KEY);
		String operation = intent == null ? null : intent.getStringExtra(EXTRA_OPERATION);
		String title = settings.optString("notificationTitle", "Payment in progress");
		String text = settings.optString("notificationText", "Waiting for the payment app");
		startForeground(NOTIFICATION_ID, ServiceSupport.notification(this, title, text, operation));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
