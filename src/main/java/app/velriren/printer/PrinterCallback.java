/*
 * Binder stub that receives results from the external printer service; both callbacks only log the
 * value they get, at warning level.
 */
package app.velriren.printer;

import android.os.RemoteException;
import android.util.Log;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

public class PrinterCallback extends IPosPrinterCallback.Stub {
    @Override
    public void onRunResult(final boolean isSuccess) throws RemoteException {
        Log.w("PrinterCallback", "Result successful: " + isSuccess);
    }

    @Override
    public void onReturnString(final String value) throws RemoteException {
        Log.w("PrinterCallback", "Result message: " + value);
    }
}
