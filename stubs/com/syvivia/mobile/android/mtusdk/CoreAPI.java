/*
 * Stand-in for the card-reader SDK's CoreAPI: discovery, reader sessions and system status, over
 * simulated readers. The readers present are listed by the system property velriren.syvivia.readers
 * (default READERS_DEFAULT): entries separated by ';', each "deviceType,connectionType,address,name".
 */
package com.syvivia.mobile.android.mtusdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoreAPI {
    public static final String READERS_PROPERTY = "velriren.syvivia.readers";
    public static final String READERS_DEFAULT = "MMS,USB,USB-0001,Sim Reader USB"
            + ";MMS,BLUETOOTH_LE,00:1B:2C:3D:4E:5F,Sim Reader BLE"
            + ";MMS,SERIAL,/dev/ttyS1,Sim Reader Serial";

    private static volatile ISystemStatusCallback sSystemStatusCallback;

    public static void setSystemStatusCallback(ISystemStatusCallback callback) {
        sSystemStatusCallback = callback;
    }

    /** Entries of the readers setting that parse, as sessions not yet opened. */
    static List<SimulatedDevice> presentReaders(boolean reportFailures) {
        List<SimulatedDevice> readers = new ArrayList<>();
        for (String entry : System.getProperty(READERS_PROPERTY, READERS_DEFAULT).split(";")) {
            String[] f = entry.trim().split(",", 4);
            try {
                readers.add(new SimulatedDevice(DeviceType.valueOf(f[0].trim()), ConnectionType.valueOf(f[1].trim()),
                        f[2].trim(), f[3].trim()));
            } catch (RuntimeException e) {
                ISystemStatusCallback callback = sSystemStatusCallback;
                if (reportFailures && callback != null) {
                    callback.OnError(ErrorType.DiscoveryFailed, "unreadable reader entry: " + entry);
                }
            }
        }
        return readers;
    }

    /**
     * After timeoutMs on the host's uptime clock, on another thread, hands the callback the present readers of the given
     * types. An unreadable entry of the setting is reported to the system status callback first.
     */
    public static void getDeviceList(Context context, List<DeviceType> deviceTypes, IDeviceListCallback callback, int timeoutMs) {
        SimulatedDevice.after(timeoutMs, () -> {
            List<IDevice> found = new ArrayList<>();
            for (SimulatedDevice reader : presentReaders(true)) {
                if (deviceTypes.contains(reader.getConnectionInfo().getDeviceType())) found.add(reader);
            }
            callback.OnDeviceList(found);
        });
    }

    /** A session for the reader at address; it opens only if such a reader is present. */
    public static IDevice createDevice(Context context, DeviceType deviceType, ConnectionType connectionType,
                                       String address, String model, String name, String serialNumber) {
        return new SimulatedDevice(deviceType, connectionType, address, name);
    }
}
