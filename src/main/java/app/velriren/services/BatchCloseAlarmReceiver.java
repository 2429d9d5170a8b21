package app.velriren.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.velriren.MainActivity;

/**
 * Receives the batch close alarm that SunmiBatchCloseBridge sets: records it, holds the wake lock
 * and brings the app to the front.
 */
public class BatchCloseAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "BatchCloseAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "batch close due");
		SunmiBatchCloseBridge.fired(context);
		MainActivity.bringVelrirenToFront(context);
	}
}
