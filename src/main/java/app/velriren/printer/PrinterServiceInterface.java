/*
 * Contract every printer backend meets: bind, unbind, and print a payload string.
 */
package app.velriren.printer;

import android.content.Context;

public interface PrinterServiceInterface {
    void bindService(Context context);
    void unbindService(Context context);
    void print(Context context, String payload);
}
