/*
 * Broadcast receiver that handles scanner intents: when the action matches, it reads the "data"
 * string extra and passes it to the callback given at construction.
 */
package app.velriren.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScannerBroadcastReceiver extends BroadcastReceiver {
    public interface Callback {
        void onCodeReceived(String code);
    }

    private static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private static final String DATA = "data";
    private final Callback callback;

    public ScannerBroadcastReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_DATA_CODE_RECEIVED.equals(intent.getAction())) {
            // getStringExtra returns null when the extra is missing, and that null is passed on as
            // the code.
            String code = intent.getStringExtra(DATA);
            Log.d("ScannerReceiver", "Code: " + code);

            // A receiver built with a null callback only logs the codes it receives.
            if (callback != null) {
                callback.onCodeReceived(code);
            }
        }
    }
}
