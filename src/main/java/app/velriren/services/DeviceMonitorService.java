/*
 * Runs location tracking as a foreground service, driven by the action extra of each start intent.
 * START posts a notification built from the serialized request and registers one listener with the
 * GPS and network providers. STOP unregisters the listener and ends the service. The updating flag
 * keeps that registration single and lets stopUpdates skip removal when nothing was registered.
 * Each fix overwrites the four MONITORS_ keys, so only the latest fix is kept.
 */
package app.velriren.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.velriren.common.Utilities;
import app.velriren.device.DeviceMonitorStartRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Foreground service started by DeviceModule.start: it takes location updates and keeps the last
 * fix in the preferences, where DeviceModule's timer reads it. The "action" extra starts or stops it.
 */
public class DeviceMonitorService extends Service {
	public static final String ACTION_START = "app.velriren.services.DeviceMonitorService.START";
	public static final String ACTION_STOP = "app.velriren.services.DeviceMonitorService.STOP";

	private static final String TAG = "DeviceMonitorService";
	private static final int NOTIFICATION_ID = 1001;
	/**
	 * The minimum time between fixes for each provider. The minimum distance passed with it is 0,
	 * so a fix does not need any movement.
	 */
	private static final long UPDATE_INTERVAL_MILLIS = 10 * 1000;

	private LocationManager locationManager;
	private boolean updating = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			storeLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action neither starts nor stops anything. START_NOT_STICKY
		// asks the system not to recreate the service after it is killed.
		String action = intent == null ? null : intent.getStringExtra("action");
		if (ACTION_STOP.equals(action)) {
			Log.w(TAG, "stop");
			stopUpdates();
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
			return START_NOT_STICKY;
		}
		if (ACTION_START.equals(action)) {
			// notificationThicker is passed to the notification as its ticker text.
			DeviceMonitorStartRequest request = (DeviceMonitorStartRequest) intent.getSerializableExtra("request");
			startForeground(NOTIFICATION_ID, ServiceSupport.notification(this,
					request.notificationTitle, request.notificationText, request.notificationThicker));
			startUpdates();
		}
		return START_NOT_STICKY;
	}

	private void startUpdates() {
		// A second START while updates run only refreshes the notification and does not register
		// the listener twice.
		if (updating) {
			return;
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Both providers are asked; whichever is enabled delivers the fixes.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, 0, locationListener, Looper.getMainLooper());
				// Set as soon as one provider accepts, so a missing provider or permission on one
				// still leaves the other delivering. If both fail, the flag stays false and
				// stopUpdates has nothing to remove.
				updating = true;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e(TAG, "requestLocationUpdates " + provider, e);
			}
		}
	}

	private void stopUpdates() {
		if (updating) {
			locationManager.removeUpdates(locationListener);
			updating = false;
		}
	}

	private void storeLocation(Location location) {
		// The stored time is the fix's own timestamp, not the time it was saved, formatted in UTC
		// with a literal Z suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Values are stored as decimal strings. Accuracy is the fix's accuracy radius in meters.
		Utilities.setSharedPreference(this, Utilities.MONITORS_LATITUDE, String.valueOf(location.getLatitude()));
		Utilities.setSharedPreference(this, Utilities.MONITORS_LONGITUDE, String.valueOf(location.getLongitude()));
		Utilities.setSharedPreference(this, Utilities.MONITORS_ACCURACY, String.valueOf(location.getAccuracy()));
		Utilities.setSharedPreference(this, Utilities.MONITORS_DATE, format.format(new Date(location.getTime())));
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener when the service is destroyed without a STOP action.
		stopUpdates();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
