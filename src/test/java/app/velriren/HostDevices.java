/*
 * Keeps the host's device state in static fields, because Robolectric creates the shadow classes
 * here and they write into that state. requestPermission fills the dialog map and bulkTransfer
 * fills the received map; the usb line handler reads and clears both. install must run once per
 * start before any line, since it binds the services the printer and scan lines call and it resets
 * the maps. line dispatches each device word to its handler, and those handlers report back
 * through JsSide.emit.
 */
package app.velriren;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.app.Presentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.iposprinter.iposprinterservice.IPosPrintService;
import com.sunmi.scanner.ScanService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's devices, for JsSide: the installed printer and scanner services, the displays, USB
 * devices and their permission dialog, the log buffer that the stand-in logcat follows, and the
 * exit reasons that Android reports. It plays the @printer, @scan, @display, @usb, @log and @exit
 * lines of a calls file.
 */
public final class HostDevices {
  /** Beside stubs/bin/logcat, which reads it; relative to the project root, where Maven runs. */
  static final String LOG_BUFFER = "target/logcat.buffer";

  /**
   * Set by install; the printer and scan lines call these directly, so they are null and those
   * lines fail until install has run.
   */
  private static IPosPrintService printer;
  private static ScanService scanner;
  /** The USB permission dialog that is open for each device name: its reply goes to this intent. */
  private static final Map<String, PendingIntent> usbDialogs = new HashMap<>();
  /** What each USB device took in, one entry per bulk transfer. */
  private static final Map<String, List<byte[]>> usbReceived = new HashMap<>();

  private HostDevices() {}

  /**
   * Runs before the activity is built, so the services are bound when it starts. Both maps are
   * static and would otherwise keep dialogs and transfers from an earlier start; opening the
   * buffer afresh also empties the file.
   */
  static void install(Application app) {
    printer = bind(app, IPosPrintService.class, "com.iposprinter.iposprinterservice.IPosPrintService", "com.iposprinter.iposprinterservice");
    scanner = bind(app, ScanService.class, "com.sunmi.scanner.IScanInterface", "com.sunmi.scanner");
    usbDialogs.clear();
    usbReceived.clear();
    try {
      // Autoflush sends each Log line to the file as it is printed, so a reader following the file
      // sees it without waiting for a close.
      ShadowLog.stream = new PrintStream(new FileOutputStream(LOG_BUFFER), true, "UTF-8");
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Binding the action and package reaches the service, as Android resolves it to the other app. */
  private static <T extends Service> T bind(Application app, Class<T> type, String action, String pkg) {
    // setupService creates the service and runs its onCreate; the binder from onBind is registered
    // so a later bindService with the same action and package connects to this instance.
    T service = Robolectric.setupService(type);
    Intent intent = new Intent(action).setPackage(pkg);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(pkg, type.getName()), service.onBind(intent));
    return service;
  }

  /**
   * w holds the words of a host line without its @, and w[0] is the device word. rest joins the
   * words from the third on with single spaces, so JSON split on whitespace comes back whole:
   * ["log","W","Net","timed","out"] gives "Net timed out". With fewer than three words rest is
   * empty.
   */
  static void line(JsSide js, String[] w) throws Exception {
    String rest = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : "";
    switch (w[0]) {
      case "printer":
        // Reports whatever takePrinted returns, as Base64 with no line breaks so the JSON line
        // stays on one line.
        js.emit("printed", Base64.encodeToString(printer.takePrinted(), Base64.NO_WRAP));
        break;
      case "scan":
        scanner.scanned(w[1]);
        break;
      case "log":
        // The level letter's place in VDIWEA is added to Log.VERBOSE, so W gives 3 + 2 = 5,
        // Log.WARN. The message is rest after the tag, so tag Net with rest "Net timed out" logs
        // "timed out".
        Log.println("VDIWEA".indexOf(w[1]) + Log.VERBOSE, w[2], rest.substring(w[2].length()).trim());
        break;
      case "exit":
        // A line without JSON gets an empty object, so status falls back to 0 and description to
        // null.
        exit(js.app, w[1], new JSONObject(rest.isEmpty() ? "{}" : rest));
        break;
      case "display":
        display(js, w);
        break;
      case "usb":
        // A missing second word is passed as an empty string; attach ignores it and reads rest
        // instead.
        usb(js, w[1], w.length > 2 ? w[2] : "", rest);
        break;
      default:
        throw new IllegalArgumentException("unknown host line @" + String.join(" ", w));
    }
  }

  /** `@exit REASON {"description":..,"status":..,"trace":..}`: how the app's last process ended. */
  private static void exit(Application app, String reason, JSONObject o) throws Exception {
    // The reason word names an ApplicationExitInfo constant: CRASH reads REASON_CRASH by
    // reflection. A name with no such field throws NoSuchFieldException, which JsSide.call wraps.
    ShadowActivityManager.ApplicationExitInfoBuilder info = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(app.getPackageName())
        .setReason(ApplicationExitInfo.class.getField("REASON_" + reason).getInt(null))
        .setTimestamp(System.currentTimeMillis())
        .setStatus(o.optInt("status"))
        .setDescription(o.optString("description", null));
    // The trace text becomes the stream that getTraceInputStream returns, encoded as UTF-8.
    if (o.has("trace")) info.setTraceInputStream(new ByteArrayInputStream(o.getString("trace").getBytes(StandardCharsets.UTF_8)));
    shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(info.build());
  }

  /**
   * `@display add NAME [presentation]` connects a second display, `@display remove NAME`
   * disconnects it, and `@display` reports each display and what it shows.
   */
  private static void display(JsSide js, String[] w) {
    DisplayManager manager = js.app.getSystemService(DisplayManager.class);
    // A bare @display reports every display, the default one included.
    if (w.length == 1) {
      for (Display display : manager.getDisplays()) report(js, display);
    } else if (w[1].equals("add")) {
      DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
      // Copying the default display's info gives the new display the same size and density,
      // changing only name, type and flags.
      DisplayInfo info = new DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY));
      info.name = w[2];
      info.type = Display.TYPE_EXTERNAL;
      info.flags = w.length > 3 && w[3].equals("presentation") ? Display.FLAG_PRESENTATION : 0;
      // addDisplay is reached by reflection on the shadow of the global display manager, which
      // registers the display so later getDisplays calls list it.
      ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "addDisplay", ClassParameter.from(DisplayInfo.class, info));
    } else {
      // Any second word other than add is taken as remove. Every display whose name equals the
      // third word is removed; a name matching none changes nothing.
      for (Display display : manager.getDisplays()) {
        if (display.getName().equals(w[2])) ShadowDisplayManager.removeDisplay(display.getDisplayId());
      }
    }
  }

  private static void report(JsSide js, Display display) {
    int id = display.getDisplayId();
    List<String> shows = new ArrayList<>();
    // Only the default display shows the activity. It also reports lock task mode, the system bars
    // and the soft input adjust mode of the activity's window.
    if (id == Display.DEFAULT_DISPLAY) {
      shows.addAll(JsSide.shows(js.activity.getWindow().getDecorView()));
      // systemBars is hidden only when neither status nor navigation bars are requested visible;
      // if either is visible, it counts as shown.
      int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
      // Only the adjust bits of softInputMode are kept, so state bits do not matter. Any adjust
      // mode other than pan or resize, nothing included, reports unspecified.
      int adjust = js.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
      js.emit("display", id, "name", display.getName(), "shows", shows,
          "lockTask", js.app.getSystemService(ActivityManager.class).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE,
          "systemBars", (js.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0 ? "hidden" : "shown",
          "softInput", adjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ? "pan"
              : adjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ? "resize" : "unspecified");
      return;
    }
    // Other displays collect the texts of each showing Presentation placed on them, in the order
    // the shown dialogs are listed; with none, shows is an empty list.
    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof Presentation && dialog.isShowing() && ((Presentation) dialog).getDisplay().getDisplayId() == id) {
        shows.addAll(JsSide.shows(dialog.getWindow().getDecorView()));
      }
    }
    js.emit("display", id, "name", display.getName(), "shows", shows,
        "presentation", (display.getFlags() & Display.FLAG_PRESENTATION) != 0);
  }

  /**
   * `@usb attach {"name":"/dev/bus/usb/001/002","vendorId":..,"productId":..,"manufacturer":..,
   * "product":..,"interfaces":[{"class":..,"subclass":..,"protocol":..,"endpoints":[{"address":..,
   * "type":..,"maxPacketSize":..}]}]}` plugs a device in; `@usb detach ID` pulls it out; `@usb allow
   * ID` and `@usb deny ID` answer its permission dialog (or grant and revoke when none is open);
   * `@usb received ID` reports what the device took in.
   */
  private static void usb(JsSide js, String what, String arg, String rest) throws Exception {
    UsbManager manager = js.app.getSystemService(UsbManager.class);
    ShadowUsbManager shadow = shadowOf(manager);
    if (what.equals("attach")) {
      // The device is added without permission, so the app must request it or a later allow must
      // grant it.
      shadow.addOrUpdateUsbDevice(device(new JSONObject(rest)), false);
      return;
    }
    UsbDevice device = null;
    // Devices are found by the id that UsbDeviceShadow derives from the name, 1002 for
    // /dev/bus/usb/001/002; an id that matches nothing fails the line.
    for (UsbDevice d : manager.getDeviceList().values()) {
      if (d.getDeviceId() == Integer.parseInt(arg)) device = d;
    }
    if (device == null) throw new IllegalArgumentException("no USB device " + arg);
    String name = device.getDeviceName();
    switch (what) {
      case "detach":
        shadow.removeUsbDevice(device);
        break;
      case "allow":
      case "deny":
        boolean granted = what.equals("allow");
        // allow grants permission to the device; deny revokes it for this app's package. Either
        // one then answers the open dialog, if there is one.
        if (granted) shadow.addOrUpdateUsbDevice(device, true);
        else shadow.revokePermission(device, js.app.getPackageName());
        // Removing the pending intent means each dialog is answered at most once; when none was
        // open, the line only changes the permission.
        PendingIntent reply = usbDialogs.remove(name);
        if (reply != null) {
          // The reply carries the two extras UsbManager defines for a permission result: the
          // device and the grant flag.
          reply.send(js.app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
              .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
        break;
      default:
        // Joins every recorded transfer into one Base64 string and lists each transfer's length.
        // Transfers of 3 and 5 bytes give 8 bytes of data and transfers [3,5]; a device that took
        // nothing gives an empty string and [].
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        JSONArray transfers = new JSONArray();
        for (byte[] chunk : usbReceived.getOrDefault(name, new ArrayList<>())) {
          all.write(chunk);
          transfers.put(chunk.length);
        }
        // Clearing after the report means each received line covers only the transfers since the
        // previous one.
        usbReceived.remove(name);
        js.emit("usb", device.getDeviceId(), "received", Base64.encodeToString(all.toByteArray(), Base64.NO_WRAP), "transfers", transfers);
    }
  }

  private static UsbDevice device(JSONObject o) throws Exception {
    JSONArray interfaces = o.optJSONArray("interfaces");
    // Without an interfaces key, the device has no interfaces. Each listed interface must have an
    // endpoints array, or getJSONArray throws.
    Parcelable[] ifaces = new Parcelable[interfaces == null ? 0 : interfaces.length()];
    for (int i = 0; i < ifaces.length; i++) {
      JSONObject io = interfaces.getJSONObject(i);
      // An interface's id is its position in the list, with alternate setting 0 and no name.
      UsbInterface iface = new UsbInterface(i, 0, null, io.optInt("class"), io.optInt("subclass"), io.optInt("protocol"));
      JSONArray endpoints = io.getJSONArray("endpoints");
      Parcelable[] eps = new Parcelable[endpoints.length()];
      for (int e = 0; e < eps.length; e++) {
        JSONObject eo = endpoints.getJSONObject(e);
        // address and type are required; maxPacketSize defaults to 64 and the interval is 0.
        eps[e] = new UsbEndpoint(eo.getInt("address"), eo.getInt("type"), eo.optInt("maxPacketSize", 64), 0);
      }
      iface.setEndpoints(eps);
      ifaces[i] = iface;
    }
    // All interfaces go into a single configuration, which is the device's only one.
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 250);
    configuration.setInterfaces(ifaces);
    return new UsbDevice.Builder(o.getString("name"), o.optInt("vendorId"), o.optInt("productId"), 0, 0, 0,
        o.optString("manufacturer", null), o.optString("product", null), "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return null;
          }
        });
  }

  /** Android numbers a USB device from its /dev/bus/usb/BBB/DDD name: bus * 1000 + device. */
  @Implements(UsbDevice.class)
  public static class UsbDeviceShadow {
    @Implementation
    protected static int native_get_device_id(String name) {
      String[] parts = name.split("/");
      return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
  }

  /** A permission request opens the system's dialog, which `@usb allow|deny` answers. */
  @Implements(UsbManager.class)
  public static class UsbManagerShadow extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
      usbDialogs.put(device.getDeviceName(), pi);
    }
  }

  /** The device takes in each bulk transfer whole. */
  @Implements(UsbDeviceConnection.class)
  public static class UsbConnectionShadow extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection real;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      // The device comes from the connection's private mDevice field, since the transfer call
      // receives only the endpoint.
      UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
      // Records a copy of length bytes from offset, so later reuse of the caller's buffer leaves
      // the record unchanged. It then reports every byte as sent.
      usbReceived.computeIfAbsent(device.getDeviceName(), k -> new ArrayList<>())
          .add(Arrays.copyOfRange(buffer, offset, offset + length));
      return length;
    }
  }
}
