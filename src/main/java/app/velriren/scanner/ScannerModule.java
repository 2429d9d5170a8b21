/*
 * React Native module that owns at most one ScannerService for JS. initializeService builds it
 * with the current activity and binds it, releaseService unbinds it and drops it, and the
 * instance-destroy hook unbinds it too. Scanned codes reach JS as events emitted by
 * ScannerService, not through this module's methods. The scannerType argument is only logged.
 */
package app.velriren.scanner;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ScannerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ScannerModule";

    private final ReactApplicationContext reactApplicationContext;
    private ScannerService scannerService = null;

    ScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "ScannerModule";
    }

    @ReactMethod
    void getActivityName(Callback callback) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            String activityName = currentActivity.getClass().getSimpleName();
            callback.invoke(activityName);
        }
    }

    @ReactMethod
    void initializeService(String scannerType) {
        Log.w(TAG, "initialize ScannerModule " + scannerType);

        try {
            if (scannerService == null) {
                // The current activity becomes both the stored context that registers the receiver
                // and the context used for the bind. A null activity makes the constructor call or
                // the bind throw, and the field is then reset.
                scannerService = new ScannerService(getCurrentActivity(), reactApplicationContext);
                scannerService.bindService(getCurrentActivity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            scannerService = null;
        }
    }

    @ReactMethod
    void releaseService() {
        Log.w(TAG, "release ScannerModule");

        try {
            if (scannerService != null) {
                // Unbinding goes through whatever activity is current at release time. The
                // receiver is unregistered from the context that was stored at initialization.
                scannerService.unbindService(getCurrentActivity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // The field is cleared even if unbinding threw, so a later initializeService starts over.
        scannerService = null;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        try {
            if (scannerService != null) {
                scannerService.unbindService(getCurrentActivity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        super.onCatalystInstanceDestroy();
    }
}
