/*
 * Connects to an external scanner service over AIDL and, at the same time, listens for scan
 * broadcasts. Every code received is emitted to JS as an "onScannerReceive" event carrying a map
 * with a "code" entry. The binder interface is stored when the service connects and cleared when
 * it disconnects. Calls must be paired: bindService binds and registers the receiver, and
 * unbindService undoes both.
 */
package app.velriren.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sunmi.scanner.IScanInterface;

public class ScannerService {
    private static final String TAG = "ScannerService";
    private static final String EVENT_ON_SCANNER_RECEIVE = "onScannerReceive";
    private IScanInterface scannerService;
    private Context context;
    private ReactApplicationContext reactApplicationContext;

    private final ScannerBroadcastReceiver receiver = new ScannerBroadcastReceiver(new ScannerBroadcastReceiver.Callback() {
        @Override
        public void onCodeReceived(String code) {
            Log.w(TAG, "onCodeReceived " + code);
            // Events are emitted only while a React context is held.
            if (reactApplicationContext != null) {
                WritableMap scannerReceiveParams = Arguments.createMap();
                scannerReceiveParams.putString("code", code);
                // The event name must match the name the JS listener subscribes to.
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_ON_SCANNER_RECEIVE, scannerReceiveParams);
            }
        }
    });

    /**
     * This must equal the action ScannerBroadcastReceiver checks; otherwise the receiver is handed
     * intents it then ignores.
     */
    private static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(TAG, "Scanner service connected.");
            scannerService = IScanInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Scanner service disconnected.");
            scannerService = null;
        }
    };

    public ScannerService(Context context, ReactApplicationContext reactApplicationContext) {
        this.context = context;
        this.reactApplicationContext = reactApplicationContext;
    }

    public void bindService(Context context) {
        Log.w(TAG, "bindService");
        Intent intent = new Intent();
        intent.setAction("com.sunmi.scanner.IScanInterface");
        intent.setPackage("com.sunmi.scanner");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // From API 33 on, a receiver for broadcasts that are not system broadcasts must be
        // registered as exported or not exported. Exported lets the scanner app's broadcasts
        // arrive from its own package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, new IntentFilter(ACTION_DATA_CODE_RECEIVED), Context.RECEIVER_EXPORTED);
        }
        else {
            this.context.registerReceiver(receiver, new IntentFilter(ACTION_DATA_CODE_RECEIVED));
        }

    }

    public void unbindService(Context context) {
        try {
            context.unbindService(serviceConnection);
        } finally {
            // Placed in finally so the receiver is unregistered even when unbinding throws. If it
            // is not registered, for example on a second call, unregisterReceiver itself throws.
            this.context.unregisterReceiver(receiver);
        }
    }
}
