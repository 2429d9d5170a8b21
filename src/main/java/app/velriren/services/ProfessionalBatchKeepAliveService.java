package app.velriren.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

/**
 * Foreground service that SunmiBatchCloseBridge.start runs so that the app stays alive, and may come
 * to the front, when the batch close alarm fires.
 */
public class ProfessionalBatchKeepAliveService extends Service {
	private static final String TAG = "ProfessionalBatchKeepAliveService";
	private static final int NOTIFICATION_ID = 1004;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(TAG, "running");
		JSONObject settings = ServiceSupport.settings(this, SunmiBatchCloseBridge.SETTINGS_KEY);
		startForeground(NOTIFICATION_ID, ServiceSupport.notification(this,
				settings.optString("notificationTitle", "Batch close"),
				settings.optString("notificationText", "Waiting for the batch close"), null));
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "stopped");
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
