/*
 * Exposes Android USB host operations to React Native JavaScript as promise-based methods. Each
 * bridge method fetches the UsbManager and locates a device by the numeric id that
 * listDevicesWithEndpoints reports, using the linear scan in findDevice. The expected order is to
 * list devices to learn ids, interface indexes and endpoint addresses, then check or request
 * permission, then call bulkTransferOut with values from that listing. No connection is kept
 * between calls: each transfer opens, claims, writes, releases and closes on its own.
 */
package app.velriren.usbhost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

/**
 * Modul USB Host: enumerasi perangkat, izin, bulk-out mentah, deskriptor endpoint.
 */
public class UsbHostModule extends ReactContextBaseJavaModule {

  private static final String TAG = "UsbHostModule";
  /**
   * The same action string builds both the PendingIntent and the IntentFilter in
   * requestPermission; if the two ever differed, the receiver would never hear the dialog's
   * result.
   */
  private static final String ACTION_USB_PERMISSION = "app.velriren.USB_HOST_PERMISSION";
  /**
   * Applies to each bulkTransfer call separately, so a 40000-byte payload, needing at least three
   * calls, can wait up to 15 seconds on each.
   */
  private static final int BULK_TRANSFER_TIMEOUT_MS = 15000;
  /**
   * Upper bound on the bytes handed to one bulkTransfer call; the last chunk of a payload is
   * usually smaller.
   */
  private static final int BULK_CHUNK_BYTES = 16384;

  /**
   * Kept to reach the USB system service and the application context on every call.
   */
  private final ReactApplicationContext reactApplicationContext;

  UsbHostModule(ReactApplicationContext context) {
    super(context);
    reactApplicationContext = context;
  }

  @Override
  public String getName() {
    return "UsbHostModule";
  }

  /**
   * Matches on getDeviceId rather than on the map's key, so callers pass the id seen in the device
   * listing; returns the first match, or null when nothing matches.
   */
  private UsbDevice findDevice(UsbManager usb, int deviceId) {
    HashMap<String, UsbDevice> map = usb.getDeviceList();
    // A missing map is treated the same as an empty one.
    if (map == null) return null;
    for (UsbDevice d : map.values()) {
      if (d != null && d.getDeviceId() == deviceId) {
        return d;
      }
    }
    return null;
  }

  /**
   * A false result covers a missing UsbManager, an unknown id and a device without permission
   * alike; only an unexpected exception rejects.
   */
  @ReactMethod
  public void hasPermission(int deviceId, Promise promise) {
    try {
      UsbManager usb =
          (UsbManager) reactApplicationContext.getSystemService(Context.USB_SERVICE);
      if (usb == null) {
        promise.resolve(false);
        return;
      }
      UsbDevice device = findDevice(usb, deviceId);
      if (device == null) {
        promise.resolve(false);
        return;
      }
      promise.resolve(usb.hasPermission(device));
    } catch (Exception e) {
      Log.e(TAG, "hasPermission", e);
      promise.reject("E_USB_HOST", e.getMessage(), e);
    }
  }

  /**
   * Minta izin USB untuk deviceId; resolve(true|false) setelah dialog selesai.
   */
  @ReactMethod
  public void requestPermission(int deviceId, Promise promise) {
    try {
      UsbManager usb =
          (UsbManager) reactApplicationContext.getSystemService(Context.USB_SERVICE);
      if (usb == null) {
        promise.reject("E_USB_HOST", "UsbManager unavailable");
        return;
      }
      UsbDevice device = findDevice(usb, deviceId);
      if (device == null) {
        promise.reject("E_USB_HOST", "USB device not found for id " + deviceId);
        return;
      }
      // Already-granted devices resolve at once, without showing a dialog or registering a
      // receiver.
      if (usb.hasPermission(device)) {
        promise.resolve(true);
        return;
      }

      // The same context registers the receiver and unregisters it inside onReceive, so both calls
      // must use this object.
      Context ctx = reactApplicationContext.getApplicationContext();
      // Since API 31 a PendingIntent must state its mutability. It is mutable because the system
      // fills in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. The explicit package on the intent
      // limits delivery to this app.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
      PendingIntent pi =
          PendingIntent.getBroadcast(
              ctx,
              0,
              new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()),
              flags);

      BroadcastReceiver receiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
              try {
                // Unregistering first makes the receiver single-use, so a later permission
                // broadcast cannot reach this already-settled promise; a failure to unregister is
                // ignored.
                ctx.unregisterReceiver(this);
              } catch (Exception ignored) {
              }
              UsbDevice d;
              // API 33 added the typed getParcelableExtra overload; older versions use the untyped
              // one.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                d =
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
              } else {
                d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              }
              boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
              // The promise resolves true only if access was granted and the broadcast names the
              // requested device; for example, a grant for device 1003 while waiting for 1002
              // resolves false.
              if (granted && d != null && d.getDeviceId() == deviceId) {
                promise.resolve(true);
              } else {
                promise.resolve(false);
              }
            }
          };

      // The receiver is registered before usb.requestPermission runs, so the result broadcast
      // cannot arrive while nothing is listening.
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering this action
        // to the receiver.
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        ctx.registerReceiver(receiver, filter);
      }

      usb.requestPermission(device, pi);
    } catch (Exception e) {
      Log.e(TAG, "requestPermission", e);
      promise.reject("E_USB_HOST", e.getMessage(), e);
    }
  }

  /**
   * Compares the whole address byte, which includes the direction bit, so 0x01 (OUT endpoint 1)
   * and 0x81 (IN endpoint 1) never match each other; returns null when the interface has no such
   * address.
   */
  private static UsbEndpoint findEndpoint(UsbInterface iface, int addressByte) {
    for (int j = 0; j < iface.getEndpointCount(); j++) {
      UsbEndpoint ep = iface.getEndpoint(j);
      if (ep != null && ep.getAddress() == addressByte) {
        return ep;
      }
    }
    return null;
  }

  /**
   * Translates the transfer-type constant into a readable label; any unrecognised value becomes
   * OTHER.
   */
  private static String endpointTypeLabel(int type) {
    switch (type) {
      case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
        return "CONTROL";
      case UsbConstants.USB_ENDPOINT_XFER_ISOC:
        return "ISOC";
      case UsbConstants.USB_ENDPOINT_XFER_BULK:
        return "BULK";
      case UsbConstants.USB_ENDPOINT_XFER_INT:
        return "INT";
      default:
        return "OTHER";
    }
  }

  /**
   * Builds a nested tree of devices, interfaces and endpoints, and resolves an empty array instead
   * of rejecting when the manager or the device list is missing.
   */
  @ReactMethod
  public void listDevicesWithEndpoints(Promise promise) {
    try {
      WritableArray arr = Arguments.createArray();
      UsbManager usb =
          (UsbManager) reactApplicationContext.getSystemService(Context.USB_SERVICE);
      if (usb == null) {
        promise.resolve(arr);
        return;
      }
      HashMap<String, UsbDevice> map = usb.getDeviceList();
      if (map == null) {
        promise.resolve(arr);
        return;
      }
      for (UsbDevice device : map.values()) {
        if (device == null) continue;
        WritableMap dm = Arguments.createMap();
        dm.putInt("deviceId", device.getDeviceId());
        dm.putInt("vendorId", device.getVendorId());
        dm.putInt("productId", device.getProductId());
        String devName = device.getDeviceName();
        // Null names become empty strings, so JavaScript always receives a string for these keys.
        dm.putString("deviceName", devName != null ? devName : "");
        String prod = device.getProductName();
        String manu = device.getManufacturerName();
        dm.putString("productName", prod != null ? prod : "");
        dm.putString("manufacturerName", manu != null ? manu : "");

        WritableArray ifaces = Arguments.createArray();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
          UsbInterface iface = device.getInterface(i);
          if (iface == null) continue;
          WritableMap im = Arguments.createMap();
          // interfaceIndex is the position passed to getInterface and the value bulkTransferOut
          // expects; it can differ from id, which alternate settings of one interface share.
          im.putInt("interfaceIndex", i);
          im.putInt("id", iface.getId());
          im.putInt("interfaceClass", iface.getInterfaceClass());
          im.putInt("interfaceSubclass", iface.getInterfaceSubclass());
          im.putInt("interfaceProtocol", iface.getInterfaceProtocol());

          WritableArray endpoints = Arguments.createArray();
          for (int e = 0; e < iface.getEndpointCount(); e++) {
            UsbEndpoint ep = iface.getEndpoint(e);
            if (ep == null) continue;
            WritableMap em = Arguments.createMap();
            int addr = ep.getAddress();
            em.putInt("address", addr);
            // Masks the address to 0..255 before formatting, so 129 gives "0x81" and 2 gives
            // "0x02".
            em.putString("addressHex", String.format("0x%02x", addr & 0xff));
            int epType = ep.getType();
            em.putInt("type", epType);
            em.putString("typeLabel", endpointTypeLabel(epType));
            int dir = ep.getDirection();
            em.putInt("direction", dir);
            em.putString(
                "directionLabel",
                dir == UsbConstants.USB_DIR_IN ? "IN" : "OUT");
            em.putInt("maxPacketSize", ep.getMaxPacketSize());
            // Marks the endpoints bulkTransferOut accepts; their address, together with
            // interfaceIndex, forms its arguments.
            boolean bulkOut =
                epType == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && dir == UsbConstants.USB_DIR_OUT;
            em.putBoolean("bulkOut", bulkOut);
            endpoints.pushMap(em);
          }
          im.putArray("endpoints", endpoints);
          ifaces.pushMap(im);
        }
        dm.putArray("interfaces", ifaces);
        arr.pushMap(dm);
      }
      promise.resolve(arr);
    } catch (Exception e) {
      Log.e(TAG, "listDevicesWithEndpoints", e);
      promise.reject("E_USB_HOST", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void bulkTransferOut(
      int deviceId,
      int interfaceIndex,
      int endpointAddress,
      String base64Data,
      Promise promise) {
    // Declared outside the try so the finally block can release and close whatever was acquired.
    UsbDeviceConnection connection = null;
    UsbInterface claimed = null;
    try {
      UsbManager usb =
          (UsbManager) reactApplicationContext.getSystemService(Context.USB_SERVICE);
      if (usb == null) {
        promise.reject("E_USB_HOST", "UsbManager unavailable");
        return;
      }
      UsbDevice device = findDevice(usb, deviceId);
      if (device == null) {
        promise.reject("E_USB_HOST", "USB device not found for id " + deviceId);
        return;
      }
      if (!usb.hasPermission(device)) {
        promise.reject("E_USB_HOST", "No USB permission for device " + deviceId);
        return;
      }
      // Checked before getInterface, so an index outside the device's range rejects with a clear
      // message.
      if (interfaceIndex < 0 || interfaceIndex >= device.getInterfaceCount()) {
        promise.reject("E_USB_HOST", "Invalid interface index " + interfaceIndex);
        return;
      }
      // Decoding comes before openDevice, so malformed Base64 throws, lands in the catch and
      // rejects without ever opening the device.
      byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
      connection = usb.openDevice(device);
      if (connection == null) {
        promise.reject("E_USB_HOST", "openDevice failed");
        return;
      }
      claimed = device.getInterface(interfaceIndex);
      // Passing true forces Android to detach any kernel driver bound to the interface before
      // claiming it.
      if (!connection.claimInterface(claimed, true)) {
        promise.reject("E_USB_HOST", "claimInterface failed for index " + interfaceIndex);
        return;
      }
      UsbEndpoint ep = findEndpoint(claimed, endpointAddress);
      if (ep == null) {
        promise.reject(
            "E_USB_HOST",
            "Endpoint 0x"
                + Integer.toHexString(endpointAddress)
                + " not found on interface "
                + interfaceIndex);
        return;
      }
      if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
        promise.reject("E_USB_HOST", "Endpoint is not bulk (type=" + ep.getType() + ")");
        return;
      }
      if (ep.getDirection() != UsbConstants.USB_DIR_OUT) {
        promise.reject("E_USB_HOST", "Endpoint is not OUT");
        return;
      }
      // Walks the payload in chunks: 40000 bytes, each written in full, go out as 16384, 16384 and
      // 7232.
      int offset = 0;
      while (offset < data.length) {
        int remaining = data.length - offset;
        int chunkLen = Math.min(BULK_CHUNK_BYTES, remaining);
        int n =
            connection.bulkTransfer(ep, data, offset, chunkLen, BULK_TRANSFER_TIMEOUT_MS);
        if (n < 0) {
          promise.reject(
              "E_USB_HOST",
              "bulkTransfer failed at offset " + offset + " (code " + n + ")");
          return;
        }
        // Advancing by the count actually written, not by chunkLen, resends the unwritten tail of
        // a partial write in the next call.
        offset += n;
      }
      // Empty data skips the loop and resolves here, after the device was still opened and the
      // interface claimed.
      promise.resolve(null);
    } catch (Exception e) {
      Log.e(TAG, "bulkTransferOut", e);
      promise.reject("E_USB_HOST", e.getMessage(), e);
    } finally {
      // claimed is set before claimInterface reports success, so release is also tried after a
      // failed claim; errors are swallowed so cleanup cannot change the promise's outcome.
      if (connection != null && claimed != null) {
        try {
          connection.releaseInterface(claimed);
        } catch (Exception ignored) {
        }
      }
      // Closing runs whenever openDevice returned a connection, on success, rejection and
      // exception paths alike.
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception ignored) {
        }
      }
    }
  }
}
