/*
 * Exposes a React Native module through which JavaScript starts and stops a foreground
 * device-monitor service, drives two keep-alive features and a batch-close alarm through static
 * service classes, switches the soft-input mode, and reads the device location. Most bridge
 * methods wrap their native call in try/catch and answer through a JS callback carrying one
 * boolean flag, so JS gets a result instead of an exception. start() also arms a Handler timer
 * that reads the latest monitored location from shared preferences and emits it to JS as an event.
 * stop() sends the stop action and cancels that timer. The handler field and the timerTick
 * runnable are the state that start, stop and the timer share.
 */
package app.velriren.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.velriren.MainActivity;
import app.velriren.common.Utilities;
import app.velriren.services.CustomerDisplayKeepAliveService;
import app.velriren.services.DeviceMonitorService;
import app.velriren.services.SunmiBatchCloseBridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class DeviceModule extends ReactContextBaseJavaModule {
	@NonNull
	@Override
	public Map<String, Object> getConstants() {
		Map<String, Object> map = new HashMap<>();
		// The flag is hard-coded true rather than detected at runtime.
		map.put("IS_NEW_ARCHITECTURE_ENABLED", true);
		return map;
	}

	DeviceModule(ReactApplicationContext context) {
		super(context);
		// Kept in a field so dispatchEvent and the service and bridge calls can use the context
		// directly.
		reactApplicationContext = context;
	}
	
	@Override
	@NonNull
	public String getName() {
		return NAME;
	}
	
	@ReactMethod
	void setSoftInputAdjustPan() {
		MainActivity.setSoftInputAdjustPan();
	}
	
	@ReactMethod
	void setSoftInputAdjustResize() {
		MainActivity.setSoftInputAdjustResize();
	}
	
	@ReactMethod
	void getActivityName(Callback callback) {
		Activity activity = getCurrentActivity();
		
		// With no attached activity the callback is never invoked, so JS waiting on it gets no
		// answer.
		if(activity != null) {
			callback.invoke(activity.getClass().getSimpleName());
		}
	}
	
	public void dispatchEvent(String eventName, WritableMap params) {
		// JS receives this by subscribing to eventName on the device event emitter; the timer uses
		// it to deliver onBackgroundLocationUpdate.
		reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
	}
	
	@ReactMethod
	void start(String requestString) {
		Log.w(NAME, requestString);
		
		try {
			Context context = getReactApplicationContext().getApplicationContext();
			
			// Either fine or coarse permission is enough; with neither, no service and no timer
			// start, and JS sees nothing beyond the log.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED) {
				Log.e(NAME, "Cannot start DeviceMonitorService: location permission not granted");
				return;
			}
			
			// Parsing comes before the intent is built, so malformed JSON or a missing key throws
			// JSONException into the catch below and neither the service nor the timer starts.
			DeviceMonitorStartRequest request = new DeviceMonitorStartRequest(requestString);
			
			Intent intent = new Intent(context, DeviceMonitorService.class);
			intent.putExtra("action", DeviceMonitorService.ACTION_START);
			// The request travels as a Serializable extra, which is why DeviceMonitorStartRequest
			// implements Serializable.
			intent.putExtra("request", request);
			context.startForegroundService(intent);
			
			// The Handler binds to this thread's Looper. The first report comes after 1 s, then
			// every 10 s until stop(). A timer left by an earlier start is cancelled first.
			if(handler != null) {
				handler.removeCallbacks(timerTick);
			}
			handler = new Handler();
			// timerTick reads this field each time it runs, so it always reposts on the newest
			// Handler.
			handler.postDelayed(timerTick, INITIAL_TIMER_START_MILLIS);
		} catch(Exception e) {
			Log.e(NAME, "start: "+e.toString(), e);
		}
	}

	@ReactMethod
	void startCustomerDisplayKeepAlive(String requestString, Callback callback) {
		try {
			// JS gets {started: true} only if start returned without throwing; any exception maps
			// to {started: false}.
			CustomerDisplayKeepAliveService.start(reactApplicationContext, requestString);
			WritableMap response = Arguments.createMap();
			response.putBoolean("started", true);
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "startCustomerDisplayKeepAlive", e);
			WritableMap response = Arguments.createMap();
			response.putBoolean("started", false);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void stopCustomerDisplayKeepAlive(String requestString, Callback callback) {
		try {
			CustomerDisplayKeepAliveService.stop(reactApplicationContext, requestString);
			WritableMap response = Arguments.createMap();
			response.putBoolean("stopped", true);
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "stopCustomerDisplayKeepAlive", e);
			WritableMap response = Arguments.createMap();
			// Both branches report stopped: true, so the response does not show whether the stop
			// call threw.
			response.putBoolean("stopped", true);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void configureCustomerDisplayKeepAlive(String requestString, Callback callback) {
		try {
			CustomerDisplayKeepAliveService.configure(reactApplicationContext, requestString);
			WritableMap response = Arguments.createMap();
			response.putBoolean("configured", true);
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "configureCustomerDisplayKeepAlive", e);
			WritableMap response = Arguments.createMap();
			response.putBoolean("configured", false);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void startProfessionalBatchKeepAlive(String requestString, Callback callback) {
		// One response map serves every path, and each path invokes the callback exactly once.
		WritableMap response = Arguments.createMap();
		try {
			// An unavailable bridge answers {started: false} without attempting a start.
			if (!SunmiBatchCloseBridge.available()) {
				response.putBoolean("started", false);
				callback.invoke(response);
				return;
			}
			SunmiBatchCloseBridge.start(reactApplicationContext, requestString);
			response.putBoolean("started", true);
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "startProfessionalBatchKeepAlive", e);
			response.putBoolean("started", false);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void stopProfessionalBatchKeepAlive(String requestString, Callback callback) {
		WritableMap response = Arguments.createMap();
		try {
			// With the bridge unavailable there is nothing to stop, and the response is still
			// stopped: true.
			if (SunmiBatchCloseBridge.available()) {
				SunmiBatchCloseBridge.stop(reactApplicationContext, requestString);
			}
			response.putBoolean("stopped", true);
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "stopProfessionalBatchKeepAlive", e);
			response.putBoolean("stopped", true);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void configureProfessionalBatchKeepAlive(String requestString, Callback callback) {
		WritableMap response = Arguments.createMap();
		try {
			if (SunmiBatchCloseBridge.available()) {
				SunmiBatchCloseBridge.configure(reactApplicationContext, requestString);
			}
			// available() is queried again, so configured is false when the bridge is unavailable
			// even though nothing threw.
			response.putBoolean("configured", SunmiBatchCloseBridge.available());
			callback.invoke(response);
		} catch (Exception e) {
			Log.e(NAME, "configureProfessionalBatchKeepAlive", e);
			response.putBoolean("configured", false);
			callback.invoke(response);
		}
	}

	@ReactMethod
	void scheduleBatchCloseDue(String dueAtString, Callback callback) {
		WritableMap response = Arguments.createMap();
		try {
			if (!SunmiBatchCloseBridge.available()) {
				response.putBoolean("scheduled", false);
				callback.invoke(response);
				return;
			}
			// dueAtString must be a decimal long: "42" becomes 42L, while "abc" throws
			// NumberFormatException and the response becomes scheduled: false.
			long dueAt = Long.parseLong(dueAtString);
			SunmiBatchCloseBridge.schedule(reactApplicationContext, dueAt);
			response.putBoolean("scheduled", true);
		} catch (Exception e) {
			Log.e(NAME, "scheduleBatchCloseDue", e);
			response.putBoolean("scheduled", false);
		}
		// Runs after the try/catch, so the success and exception paths share one callback call.
		callback.invoke(response);
	}

	@ReactMethod
	void clearBatchCloseDue(Callback callback) {
		WritableMap response = Arguments.createMap();
		try {
			if (SunmiBatchCloseBridge.available()) {
				SunmiBatchCloseBridge.clear(reactApplicationContext);
			}
			response.putBoolean("cleared", true);
		} catch (Exception e) {
			Log.e(NAME, "clearBatchCloseDue", e);
			response.putBoolean("cleared", false);
		}
		callback.invoke(response);
	}

	@ReactMethod
	void consumeBatchCloseAlarmFired(Callback callback) {
		WritableMap response = Arguments.createMap();
		try {
			// Short-circuit: consumeFired is called only when the bridge is available; otherwise
			// fired is false without touching it.
			boolean fired = SunmiBatchCloseBridge.available()
					&& SunmiBatchCloseBridge.consumeFired(reactApplicationContext);
			response.putBoolean("fired", fired);
		} catch (Exception e) {
			Log.e(NAME, "consumeBatchCloseAlarmFired", e);
			response.putBoolean("fired", false);
		}
		callback.invoke(response);
	}

	@ReactMethod
	void releaseBatchCloseWakeLock() {
		try {
			if (SunmiBatchCloseBridge.available()) {
				SunmiBatchCloseBridge.releaseWakeLock();
			}
		} catch (Exception e) {
			Log.e(NAME, "releaseBatchCloseWakeLock", e);
		}
	}

	@ReactMethod
	void stop() {
		try {
			Context context = getReactApplicationContext().getApplicationContext();
			Intent intent = new Intent(context, DeviceMonitorService.class);
			intent.putExtra("action", DeviceMonitorService.ACTION_STOP);
			context.startService(intent);
		} catch(Exception e) {
			Log.e(NAME, "stop: "+e.toString(), e);
		}
		
		// Cancelled outside the try, so a failure to send the stop intent still halts the periodic
		// location events.
		if(handler != null) {
			handler.removeCallbacks(timerTick);
		}
	}

	@ReactMethod
	void getLocation(Callback callback) {
		Activity activity = getCurrentActivity();
		if (activity == null) {
			// Wrapping null in an Object[] makes JS receive one null argument; a bare null would
			// reach the varargs invoke as a null array.
			callback.invoke(new Object[]{null});
			return;
		}

		Context context = activity.getApplicationContext();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Permission check
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {

			Log.e("DeviceLocation", "Location permission not granted");
			callback.invoke(new Object[]{null});
			return;
		}

		// 1) Try last known location (fast)
		Location lastKnown = null;
		try {
			// GPS is tried first and network only when GPS gave nothing; a disabled provider is
			// skipped. Example: GPS enabled with no cached fix yields null, then the network fix
			// is used if network is enabled.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (lastKnown == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (lastKnown != null) {
				WritableMap map = Arguments.createMap();
				map.putDouble("latitude", lastKnown.getLatitude());
				map.putDouble("longitude", lastKnown.getLongitude());
				map.putDouble("accuracy", lastKnown.getAccuracy());
				callback.invoke(map);
				return;
			}
		} catch (Exception e) {
			// Any exception here falls through to the fresh-update request instead of ending the
			// call.
			Log.e("DeviceLocation", "getLastKnownLocation error: ", e);
		}

		// 2) Request a single fresh update
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				WritableMap map = Arguments.createMap();
				map.putDouble("latitude", location.getLatitude());
				map.putDouble("longitude", location.getLongitude());
				map.putDouble("accuracy", location.getAccuracy());
				callback.invoke(map);

				try {
					// Unregistering right after the first fix keeps the listener from reporting
					// again.
					locationManager.removeUpdates(this);
				} catch (Exception e) {
					Log.e("DeviceLocation", "removeUpdates error: ", e);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
		};

		try {
			// GPS is chosen whenever it is enabled; otherwise network is used without checking
			// that it is enabled.
			String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					? LocationManager.GPS_PROVIDER
					: LocationManager.NETWORK_PROVIDER;

			// A null Looper delivers the listener callbacks on the calling thread's Looper.
			locationManager.requestSingleUpdate(provider, listener, null);
		} catch (Exception e) {
			Log.e("DeviceLocation", "requestSingleUpdate error: ", e);
			// Only a failure to register answers null here; once registered, the result arrives
			// through onLocationChanged.
			callback.invoke(new Object[]{null});
		}
	}
	
	private void reportDeviceLocation() {
		Activity activity = getCurrentActivity();
		// The activity may already be gone while the timer keeps running
		if (activity == null) {
			return;
		}
		// Latitude, longitude and accuracy are stored as strings in shared preferences and parsed
		// to doubles here; date is passed through unparsed.
		Double latitude = Double.parseDouble(Utilities.getSharedPreference(activity.getApplicationContext(), Utilities.MONITORS_LATITUDE));
		Double longitude = Double.parseDouble(Utilities.getSharedPreference(activity.getApplicationContext(), Utilities.MONITORS_LONGITUDE));
		Double accuracy = Double.parseDouble(Utilities.getSharedPreference(activity.getApplicationContext(), Utilities.MONITORS_ACCURACY));
		String date = Utilities.getSharedPreference(activity.getApplicationContext(), Utilities.MONITORS_DATE);

		WritableMap params = Arguments.createMap();
		params.putDouble("latitude", latitude);
		params.putDouble("longitude", longitude);
		params.putDouble("accuracy", accuracy);
		params.putString("date", date);
		
		// The event carries the keys latitude, longitude, accuracy and date.
		dispatchEvent(EVENT_ON_BACKGROUND_LOCATION_UPDATES, params);
	}
	
	private static final String NAME = "DeviceModule";
	private static final String EVENT_ON_BACKGROUND_LOCATION_UPDATES = "onBackgroundLocationUpdate";
	private static final String TAG = "DeviceModule";
	/**
	 * Delay between reports after the first, 10 000 ms; the first report waits
	 * INITIAL_TIMER_START_MILLIS, 1000 ms.
	 */
	private static final int FREQUENCY_TIMER_MILLIS = 10 * 1000;
	private static final int INITIAL_TIMER_START_MILLIS = 1000;
	private final ReactApplicationContext reactApplicationContext;
	/**
	 * Null until the first start(); replaced on each start and bound to the Looper of the thread
	 * that called it.
	 */
	private Handler handler;
	/**
	 * Self-rescheduling tick: each run emits one report and then queues the next on the current
	 * handler, until stop() removes it.
	 */
	private Runnable timerTick = new Runnable() {
		public void run() {
			reportDeviceLocation();
			handler.postDelayed(this, FREQUENCY_TIMER_MILLIS);
		}
	};
}
