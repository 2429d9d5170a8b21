/*
 * Printer backend that binds to an external printer service over AIDL and sends it base64 payloads
 * as raw bytes. Payloads that arrive while no service is connected are queued and a bind is
 * requested. onServiceConnected then sends the queued payloads in order. The printerService field
 * is shared by the connection callbacks and print. For example, a 4-character base64 payload sent
 * while disconnected is queued; once the service connects it is decoded to 3 bytes on a pool
 * thread and printed.
 */
package app.velriren.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.velriren.common.ThreadPoolManager;

import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PrinterServiceIPosQ implements PrinterServiceInterface {

    private final PrinterCallback callback = new PrinterCallback();
    private static final String TAG = "PrinterServiceIPosQ";

    private IPosPrinterService printerService;
    /** What was asked to print before the service connected; printed once it does. */
    private final List<String> pendingPayloads = new ArrayList<>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w(TAG, "Printer service connected.");
            printerService = IPosPrinterService.Stub.asInterface(service);
            for (String payload : pendingPayloads) {
                // A null context is fine here, because printerService is already set, so print
                // takes the submitting branch and never tries to bind.
                print(null, payload);
            }
            pendingPayloads.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Printer service disconnected.");
            // From this point new print calls queue their payload and request a bind again.
            printerService = null;
        }
    };

    @Override
    public void bindService(Context context) {
        Log.w(TAG, "bindService");
        Intent intent = new Intent();
        intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
        intent.setPackage("com.iposprinter.iposprinterservice");

        // The application context is used so the binding is not tied to the activity that asked
        // for it. The explicit package makes the intent meet Android's rule against implicit
        // service binds.
        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService(Context context) {
        // This must go through the same application context that bindService used.
        context.getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public void print(Context context, String payload) {
        if (printerService != null) {
            ThreadPoolManager.getInstance().executeTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Decoding happens on the worker thread, so malformed base64
                                // throws there, is printed, and never reaches the caller.
                                final byte[] rawData = Base64.getDecoder().decode(payload);
                                // Handle binary data using AIDL interface
                                printerService.printRawData(rawData, callback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            // Each print made while disconnected queues its payload and calls bindService again.
            pendingPayloads.add(payload);
            bindService(context);
        }
    }
}
