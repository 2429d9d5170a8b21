package app.velriren.device;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class DeviceManager {

    private Context context;

    public DeviceManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when reflection or either lookup throws.
     */
    public String getSerialNumber() {
        String serialNumber = null;

        try {
            // Get the SystemProperties class
            Class<?> clazz = Class.forName("android.os.SystemProperties");

            // Get the get() method of SystemProperties
            Method method = clazz.getMethod("get", String.class);

            // Check Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10+
                try {
                    // Get serial number using the get() method
                    serialNumber = (String) method.invoke(clazz, "ro.sunmi.serial");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For Android 9 and below
                serialNumber = Build.getSerial();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNumber;
    }
}
