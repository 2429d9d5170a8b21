package app.velriren.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.velriren.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps the customer screen up: while it runs, it asks MainActivity to
 * restore the secondary screen every "intervalMs" (configure or start request; 30 s by default).
 */
public class CustomerDisplayKeepAliveService extends Service {
	private static final String TAG = "CustomerDisplayKeepAliveService";
	private static final String SETTINGS_KEY = "customer_display_keep_alive_settings";
	private static final int NOTIFICATION_ID = 1003;
	private static final long DEFAULT_INTERVAL_MILLIS = 30 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable keepAlive = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "restoring the customer screen");
			MainActivity.restoreSecondaryScreen();
			handler.postDelayed(this, interval());
		}
	};

	/**
	 * Starts the keep-alive; a non-empty request is kept as its settings first, as configure does.
	 */
	public static void start(Context context, String request) throws JSONException {
		Log.w(TAG, "start");
		ServiceSupport.start(context, CustomerDisplayKeepAliveService.class, SETTINGS_KEY, request);
	}

	public static void stop(Context context, String request) {
		Log.w(TAG, "stop");
		ServiceSupport.stop(context, CustomerDisplayKeepAliveService.class);
	}

	/**
	 * Keeps "intervalMs", "notificationTitle" and "notificationText"; a running keep-alive uses the
	 * new interval from its next round. A request that is not a JSON object throws.
	 */
	public static void configure(Context context, String request) throws JSONException {
		ServiceSupport.configure(context, SETTINGS_KEY, request);
		Log.w(TAG, "configured");
	}

	private long interval() {
		long interval = ServiceSupport.settings(this, SETTINGS_KEY).optLong("intervalMs", DEFAULT_INTERVAL_MILLIS);
		return interval > 0 ? interval : DEFAULT_INTERVAL_MILLIS;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JSONObject settings = ServiceSupport.settings(this, SETTINGS_KEY);
		startForeground(NOTIFICATION_ID, ServiceSupport.notification(this,
				settings.optString("notificationTitle", "Customer display"),
				settings.optString("notificationText", "Keeping the customer screen up"), null));
		// A repeated start restarts the rounds rather than adding a second one.
		handler.removeCallbacks(keepAlive);
		handler.post(keepAlive);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(keepAlive);
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
