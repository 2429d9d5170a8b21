/*
 * Drives the app under Robolectric through the lines of a calls file. Plain lines call a module
 * method by reflection, lines starting with @ change host state, and HostDevices handles the
 * device words. Every result reaches the shared out list as one JSON line through emit, whether it
 * comes from a callback, promise, JavaScript event, broadcast or host report. After each line,
 * settle keeps pumping the main looper, services, activity starts, results and due alarms until no
 * work or output has come for 300 ms. The constructor must finish before call, since it creates
 * the activity and React context that invoke uses.
 */
package app.velriren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Plays the JavaScript side of the app, and the host's part, for the start runner and the tests: it
 * starts the app under Robolectric, calls the @ReactMethods of the modules that the app created, and
 * records every callback, promise result and emitted event as a JSON line.
 */
public final class JsSide {
  /**
   * Every emitted line lands here, possibly from threads other than the caller's. The
   * copy-on-write list lets settle read its size and call copy a range while other threads append.
   */
  public final List<String> out = new CopyOnWriteArrayList<>();
  public final Application app;
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ReactContext context;
  /** Set by the start runner: each line is printed as it comes. */
  public boolean echo;
  /**
   * Holds one controller per service class from its first start until it is stopped, so later
   * starts send a new command to the same instance.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private long waitedMillis;
  private boolean away;

  public static JsSide start() {
    return new JsSide();
  }

  private JsSide() {
    app = RuntimeEnvironment.getApplication();
    // The host's other activities, services, log buffer and receiver go in before the activity is
    // built, so its startup finds them.
    installStandIns();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    context = ((ReactApplication) app).getReactHost().getCurrentReactContext();
    // Events the app sends to JavaScript become event lines carrying the event name and its data.
    context.setJavaScriptSide((eventName, data) -> emit("event", eventName, "data", data));
    // Lets startup work finish, so its output is not counted toward the first call.
    settle();
  }

  /** The other programs that the host has installed: stand-ins from stubs/. */
  private void installStandIns() {
    // The payment terminal app and the CloudCommerce app.
    ComponentName terminal = new ComponentName("com.necomplus.tpv", "com.necomplus.tpv.TerminalActivity");
    // Registering each activity together with an intent filter lets resolveActivity find it, which
    // runForResult needs in order to launch it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(terminal);
    IntentFilter request = new IntentFilter("com.necomplus.tpv.transaction.REQUEST");
    request.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(terminal, request);
    ComponentName cloud = new ComponentName("com.cloudcommerce.app", "com.cloudcommerce.app.CloudPaymentActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(cloud);
    IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
    deepLink.addCategory(Intent.CATEGORY_DEFAULT);
    deepLink.addDataScheme("cloud_payment");
    deepLink.addDataAuthority("cloudcommerce", null);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(cloud, deepLink);
    // The printer and scanner services, displays, USB, the log buffer and exit reasons.
    HostDevices.install(app);
    // The receiver of MainActivity's configuration broadcast, which is outside this project.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Reports only the orientation: anything other than landscape is written as portrait.
        Configuration config = intent.getParcelableExtra("newConfig", Configuration.class);
        emit("broadcast", intent.getAction(),
            "orientation", config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
      }
    }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
  }

  /** Runs one line of a calls file and returns the lines that it produced. */
  public List<String> call(String line) {
    // Every line emitted from here on, including those during settle, is returned; the
    // getActivityName line in AppStartTest yields one callback line.
    int from = out.size();
    line = line.trim();
    // Blank lines and # lines return nothing and skip settle.
    if (line.isEmpty() || line.startsWith("#")) return new ArrayList<>();
    try {
      if (line.startsWith("@")) {
        // Host words are split on any run of whitespace, so "@wait   100" gives wait and 100.
        host(line.substring(1).split("\\s+"));
      } else {
        invoke(line);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(line, e);
    }
    settle();
    return new ArrayList<>(out.subList(from, out.size()));
  }

  public NativeModule module(String name) {
    return context.getNativeModule(name);
  }

  /** The texts that a view shows, depth first. */
  public static List<String> shows(View view) {
    List<String> texts = new ArrayList<>();
    // A view adds its own text before its children's, so texts come out in pre-order.
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shows(((ViewGroup) view).getChildAt(i)));
    }
    return texts;
  }

  private void invoke(String line) throws Exception {
    int space = line.indexOf(' ');
    // A line is the target Module.method followed by its arguments as JSON values separated by
    // spaces, such as DeviceModule.getActivityName with none.
    String target = space < 0 ? line : line.substring(0, space);
    int dot = target.indexOf('.');
    // MainActivity's static entry points have no module in this project; their native caller is
    // played here too, with the application as the Context they take.
    boolean statics = target.startsWith("MainActivity.");
    // Static targets have no receiver, so invoke passes null as the object.
    Object module = statics ? null : module(target.substring(0, dot));
    if (module == null && !statics) throw new IllegalArgumentException("no module " + target);
    Method method = null;
    // Searches the class, then its superclasses, stopping at the first class with a match; within
    // one class, a later match by name replaces an earlier one.
    for (Class<?> c = statics ? MainActivity.class : module.getClass(); c != null && method == null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        boolean callable = statics ? Modifier.isStatic(m.getModifiers()) : m.isAnnotationPresent(ReactMethod.class);
        if (m.getName().equals(target.substring(dot + 1)) && callable) method = m;
      }
    }
    if (method == null) throw new IllegalArgumentException("no @ReactMethod " + target);
    JSONTokener tokens = new JSONTokener(space < 0 ? "" : line.substring(space + 1));
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      // Callback, Promise and Context parameters are filled here and consume no JSON value. Every
      // other parameter takes the next value in order, so for (String, int, Promise) the text "a"
      // 3 gives "a", 3 and a promise.
      if (types[i] == Callback.class) {
        // Each call of the callback emits one line with its values as args, so a callback invoked
        // twice yields two lines.
        args[i] = (Callback) values -> emit("callback", target, "args", values);
      } else if (types[i] == Promise.class) {
        args[i] = promise(target);
      } else if (types[i] == android.content.Context.class) {
        args[i] = app;
      } else {
        // Too few JSON values makes nextValue throw a checked JSONException, which call wraps in
        // IllegalStateException.
        Object value = tokens.nextValue();
        if (value == JSONObject.NULL) args[i] = null;
        else if (types[i] == String.class) args[i] = value instanceof String ? value : value.toString();
        else if (types[i] == int.class) args[i] = ((Number) value).intValue();
        else if (types[i] == double.class) args[i] = ((Number) value).doubleValue();
        else args[i] = value;
      }
    }
    // Needed for non-public methods, since getDeclaredMethods also lists private ones.
    method.setAccessible(true);
    try {
      method.invoke(module, args);
    } catch (InvocationTargetException e) {
      // An exception thrown by the method becomes a thrown line instead of failing the call, so a
      // calls file can expect it.
      emit("thrown", target, "message", String.valueOf(e.getCause()));
    }
  }

  private Promise promise(String target) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        emit("resolve", target, "value", value);
      }

      @Override
      public void reject(String code, String message) {
        emit("reject", target, "code", code, "message", message);
      }

      @Override
      public void reject(String code, String message, Throwable throwable) {
        // The throwable is dropped; the line carries only the code and message.
        reject(code, message);
      }
    };
  }

  private void host(String[] words) throws Exception {
    switch (words[0]) {
      case "wait":
        // Time advances in 50 ms steps with a pump after each, so the total rounds up: @wait 120
        // runs steps at 0, 50 and 100, 150 ms in all.
        for (long t = 0; t < Long.parseLong(words[1]); t += 50) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
          waitedMillis += 50;
          pump();
          // The short real sleep lets threads outside the looper run between steps.
          Thread.sleep(2);
        }
        break;
      case "grant":
        // Names without a dot get the android.permission. prefix, so CAMERA becomes
        // android.permission.CAMERA.
        shadowOf(app).grantPermissions(permission(words[1]));
        break;
      case "revoke":
        shadowOf(app).denyPermissions(permission(words[1]));
        break;
      case "location": {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Enables the GPS provider before posting the fix; the three words are latitude, longitude
        // and accuracy, in that order.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(words[1]));
        location.setLongitude(Double.parseDouble(words[2]));
        location.setAccuracy(Float.parseFloat(words[3]));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        break;
      }
      case "home":
        // The user leaves the app for the home screen.
        controller.userLeaving().pause().stop();
        away = true;
        break;
      case "notifications":
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
          emit("notification", n.extras.getCharSequence(Notification.EXTRA_TITLE),
              "text", n.extras.getCharSequence(Notification.EXTRA_TEXT), "ticker", n.tickerText);
        }
        break;
      case "orientation":
        // The device is turned: the application's configuration changes and reaches the activity.
        RuntimeEnvironment.setQualifiers(words[1].equals("landscape") ? "+land" : "+port");
        controller.configurationChange();
        break;
      case "maker":
        // Manufacturer and brand both take the same word.
        ShadowBuild.setManufacturer(words[1]);
        ShadowBuild.setBrand(words[1]);
        break;
      case "printer":
      case "scan":
      case "log":
      case "exit":
      case "display":
      case "usb":
        HostDevices.line(this, words);
        break;
      case "serial":
        ShadowSystemProperties.override("ro.sunmi.serial", words[1]);
        break;
      default:
        throw new IllegalArgumentException("unknown host line @" + String.join(" ", words));
    }
  }

  private static String permission(String name) {
    return name.contains(".") ? name : "android.permission." + name;
  }

  /** Lets the host do what Android would until nothing is left to do for a short while. */
  public void settle() {
    // Returns once 300 ms of real time pass with pump doing nothing and no new line emitted. It
    // gives up without error after 5 s, even if work continues.
    long deadline = System.currentTimeMillis() + 5000;
    long quietSince = System.currentTimeMillis();
    int seen = out.size();
    while (System.currentTimeMillis() < deadline) {
      // New lines from other threads count as activity too and restart the quiet period.
      if (pump() || out.size() != seen) {
        seen = out.size();
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince >= 300) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private boolean pump() {
    boolean worked = false;
    // Each pass runs looper tasks, service starts and stops, self-stopped services, activity
    // starts, results and due alarms, in that order. The return value says whether any of them did
    // work.
    if (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).idle();
      worked = true;
    }
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      worked |= startService(intent);
    }
    // Stops are not counted as work, so a pass that only stops services still counts as quiet.
    while ((intent = shadowOf(app).getNextStoppedService()) != null) {
      if (intent.getComponent() != null) stopService(intent.getComponent().getClassName());
    }
    // Iterates over a copy because stopService removes entries from the map.
    for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
      if (shadowOf(e.getValue().get()).isStoppedBySelf()) stopService(e.getKey().getName());
    }
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      // Starts of any other activity are taken from the queue and dropped.
      if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(MainActivity.class.getName())) continue;
      // MainActivity is singleTask: a start brings the running one to the front with the intent.
      emit("started", intent.getComponent().getClassName());
      controller.newIntent(intent);
      if (away) controller.start().resume();
      away = false;
      worked = true;
    }
    ShadowActivity.IntentForResult started;
    while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      runForResult(started);
      worked = true;
    }
    // Due alarms fire during the pass. RTC types compare against the real clock plus waited time;
    // the others compare against elapsed realtime.
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
      long now = wallClock ? System.currentTimeMillis() + waitedMillis : SystemClock.elapsedRealtime();
      if (alarm.getTriggerAtMs() <= now) {
        shadowOf(alarms).fireAlarm(alarm);
        worked = true;
      }
    }
    return worked;
  }

  private boolean startService(Intent intent) {
    ComponentName component = intent.getComponent();
    // An intent with no component is dropped and does not count as work.
    if (component == null) return false;
    try {
      Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> service = services.get(type);
      if (service == null) {
        // The service is built and created on its first start only.
        service = Robolectric.buildService(type, intent).create();
        services.put(type, service);
      }
      // Each start delivers a command with this intent to the held instance.
      service.withIntent(intent).startCommand(0, services.size());
      return true;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private void stopService(String className) {
    // A class name with no held service changes nothing.
    services.entrySet().removeIf(e -> {
      if (!e.getKey().getName().equals(className)) return false;
      e.getValue().destroy();
      return true;
    });
  }

  /** The started activity is the installed stand-in app; its result goes back as Android would. */
  private void runForResult(ShadowActivity.IntentForResult started) {
    // Negative request codes get no result, and neither does an intent that no installed activity
    // matches.
    if (started.requestCode < 0) return;
    ResolveInfo info = app.getPackageManager().resolveActivity(started.intent, 0);
    if (info == null) return;
    try {
      Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
      // The resolved class must be on the test classpath. It runs through setup, and whatever
      // result it has set by then is passed to MainActivity before it is torn down.
      ActivityController<? extends Activity> other = Robolectric.buildActivity(type, started.intent).setup();
      ShadowActivity result = shadowOf(other.get());
      activity.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
      other.pause().stop().destroy();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  void emit(Object... keysAndValues) {
    JSONObject line = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        // Arguments alternate key and value, so emit("resolve", t, "value", v) gives
        // {"resolve":t,"value":v}. Android's JSONObject keeps insertion order, which
        // AppStartTest's whole-line comparison relies on.
        line.put((String) keysAndValues[i], json(keysAndValues[i + 1]));
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    out.add(line.toString());
    if (echo) System.out.println(line);
  }

  private static Object json(Object value) throws Exception {
    if (value == null) return JSONObject.NULL;
    // React maps and arrays are converted to plain collections that JSONObject.wrap can turn into
    // JSON.
    if (value instanceof WritableMap) return JSONObject.wrap(((WritableMap) value).toHashMap());
    if (value instanceof WritableArray) return JSONObject.wrap(((WritableArray) value).toArrayList());
    // Object arrays, such as the values passed to a Callback, become JSON arrays element by
    // element; the callback in AppStartTest gives args ["MainActivity"].
    if (value instanceof Object[]) {
      JSONArray array = new JSONArray();
      for (Object item : (Object[]) value) array.put(json(item));
      return array;
    }
    Object wrapped = JSONObject.wrap(value);
    // A value that wrap cannot represent is written as its string form.
    return wrapped == null ? String.valueOf(value) : wrapped;
  }
}
