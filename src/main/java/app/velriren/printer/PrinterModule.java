/*
 * React Native module that JS uses to drive one printer backend. initializeService creates that
 * backend lazily from a type string and binds it. print forwards payloads to the backend, and
 * releaseService unbinds it and forgets it. Until initializeService succeeds, print does nothing
 * at all. When the React instance is destroyed, the backend is unbound.
 */
package app.velriren.printer;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PrinterModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PrinterModule";

    private final ReactApplicationContext reactApplicationContext;
    private Handler handler;
    private PrinterServiceInterface printerService = null;

    PrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "PrinterModule";
    }

    @ReactMethod
    void getActivityName(Callback callback) {
        Activity currentActivity = getCurrentActivity();
        // With no current activity the callback is never invoked, so the JS side gets no reply at
        // all.
        if (currentActivity != null) {
            String activityName = currentActivity.getClass().getSimpleName();
            callback.invoke(activityName);
        }
    }

    @ReactMethod
    void initializeService(String printerType) {
        Log.w(TAG, "initialize PrinterModule " + printerType);

        try {
            // While a backend exists, later calls are ignored even if they pass a different type;
            // call releaseService first to switch type.
            if (printerService == null) {
                printerService = PrinterServiceManager.getPrinterFromType(getCurrentActivity(), printerType);
                printerService.bindService(reactApplicationContext);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Reset after any failure, whether an unsupported type, a reflection error or a bind
            // error, so that the next call tries again from scratch.
            printerService = null;
        }
    }

    @ReactMethod
    void releaseService() {
        Log.w(TAG, "release PrinterModule");

        try {
            if (printerService != null) {
                printerService.unbindService(reactApplicationContext);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // The field is cleared even when unbinding threw, so a later initializeService always
        // creates a fresh backend.
        printerService = null;
    }

    @ReactMethod
    void print(String payload) {
        Log.w(TAG, "integrated print");

        try {
            if (printerService != null) {
                // The current activity is handed on as the context that a disconnected backend can
                // use to rebind.
                printerService.print(getCurrentActivity(), payload);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        try {
            if (printerService != null) {
                printerService.unbindService(reactApplicationContext);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        super.onCatalystInstanceDestroy();
    }
}
