/*
 * React Native module that streams this app's own log lines, limited to a fixed set of tags, to
 * JavaScript as events, and reports why the app's previous process ended. start launches a logcat
 * child process and a daemon thread that reads its output line by line; emitLine splits each line
 * into level, tag and message and emits it. The process and reader thread are shared fields that
 * stop tears down; stop is called from the JS stop method, after a failed start, and from the
 * destroy callbacks. getLastExitReason reads the most recent exit record on Android 11 and later,
 * adding a capped trace for crashes and ANRs.
 */
package app.velriren.debug;

import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  private static final String EVENT_NAME = "onLogReceive";
  private static final String TAG_APP_EXIT_REASON = "AppExitReason";
  /**
   * Caps both the bytes collected from an exit trace and the characters kept after decoding.
   */
  private static final int MAX_TRACE_CHARS = 8000;

  /**
   * Both fields are null when streaming is not running; stop nulls them so start can run again.
   */
  private Process process;
  private Thread readerThread;

  public DebugModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registering lets onHostDestroy stop the logcat process when the host goes away.
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return "DebugModule";
  }

  @ReactMethod
  public void start() {
    // Prevents a second reader thread while one is still running.
    if (readerThread != null && readerThread.isAlive()) {
      return;
    }

    try {
      // --pid limits output to this process; the filter spec makes each listed tag verbose and
      // "*:S" silences every other tag.
      String currentPid = Integer.toString(android.os.Process.myPid());
      // -v tag -> "<P>/<TAG>: <rest>"; the whole line and the parsed parts are sent to JS.
      ProcessBuilder builder = new ProcessBuilder(
        "logcat", "--pid=" + currentPid, "-v", "tag",
        "PaymentModule:V", "PaymentServiceSunmi:V",
        "PrinterModule:V", "PrinterServicePosQ:V",
        "ScannerModule:V", "ScannerService:V",
        "PrinterServiceSunmi:V",
        "PaymentServiceSunmiSunbay:V",
        "PrinterServiceNecomplus:V",
        "PaymentServiceNecomplus:V",
        "MastercardModule:V",
        "MastercardCallbackActivity:V",
        "AbsTransHandle:V",
        "PrintContentUtil:V",
        "DeviceInformationModule:V",
        "DeviceInformationServiceManager:V",
        "DeviceInfoServiceInterface:V",
        "DeviceInfoServiceSunmi:V",
        "DeviceInfoServiceNecomplus:V",
        "PaymentServiceArtemis:V",
        "AgoraDeviceInfoHelper:V",
        "ArtemisPayClient:V",
        "MainActivity:V",
        "PaymentGuardService:V",
        "CustomerDisplayKeepAliveService:V",
        "ProfessionalBatchKeepAliveService:V",
        "BatchCloseAlarm:V",
        "BatchCloseAlarmReceiver:V",
        TAG_APP_EXIT_REASON + ":V",
        "*:S"
      );
      // Merged stderr means logcat's own error messages arrive as ordinary lines on the same
      // stream.
      builder.redirectErrorStream(true);
      process = builder.start();

      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // readLine blocks, so the interrupt flag is only checked between lines; stop also destroys
      // the process, which ends the stream and lets the loop exit.
      readerThread = new Thread(() -> {
        try {
          String line;
          while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
            emitLine(line);
          }
        } catch (IOException ignored) {
        } finally {
          try { reader.close(); } catch (IOException ignored) {}
        }
      });
      // Daemon status means this thread does not keep the runtime alive on its own.
      readerThread.setDaemon(true);
      readerThread.start();
    } catch (Exception ex) {
      // Clears whatever was set before the failure, such as a started process with no reader.
      stop();
    }
  }

  @ReactMethod
  public void stop(Promise promise) {
    stop();
    promise.resolve(null);
  }

  private void stop() {
    try {
      if (readerThread != null) {
        readerThread.interrupt();
        readerThread = null;
      }
      if (process != null) {
        process.destroy();
        process = null;
      }
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void getLastExitReason(Promise promise) {
    try {
      // ApplicationExitInfo exists only from Android 11 (R); older devices get null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        promise.resolve(null);
        return;
      }
      AppExitInfoHelper.resolve(getReactApplicationContext(), promise);
    } catch (Throwable t) {
      Log.e(TAG_APP_EXIT_REASON, "getLastExitReason failed: " + t, t);
      promise.resolve(null);
    }
  }

  /**
   * Holds every reference to the Android 11 exit-info classes, and it is only reached after the
   * SDK check.
   */
  private static final class AppExitInfoHelper {
    static void resolve(ReactApplicationContext ctx, Promise promise) {
      android.app.ActivityManager am =
        (android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
      if (am == null) { promise.resolve(null); return; }

      java.util.List<android.app.ApplicationExitInfo> list =
        am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 1);
      if (list == null || list.isEmpty()) { promise.resolve(null); return; }

      android.app.ApplicationExitInfo info = list.get(0);
      WritableMap map = Arguments.createMap();
      map.putInt("reason", info.getReason());
      map.putString("reasonName", reasonToName(info.getReason()));
      map.putInt("importance", info.getImportance());
      map.putInt("status", info.getStatus());
      // WritableMap has no long setter, so millisecond timestamps and memory sizes are stored as
      // doubles.
      map.putDouble("timestamp", info.getTimestamp());
      map.putString("processName", info.getProcessName());
      String description = info.getDescription();
      map.putString("description", description);
      map.putDouble("pss", info.getPss());
      map.putDouble("rss", info.getRss());

      // The "trace" key is omitted entirely when no trace could be read.
      String trace = readTraceIfAvailable(info);
      if (trace != null) {
        map.putString("trace", trace);
      }

      // Uses the AppExitReason tag, which start subscribes to, so this summary also reaches the JS
      // log stream.
      Log.w(TAG_APP_EXIT_REASON,
        "Previous exit: reason=" + reasonToName(info.getReason())
          + " status=" + info.getStatus()
          + " importance=" + info.getImportance()
          + " timestamp=" + info.getTimestamp()
          + " description=" + description);
      if (trace != null) {
        Log.w(TAG_APP_EXIT_REASON, "Previous exit trace:\n" + trace);
      }

      promise.resolve(map);
    }

    private static String readTraceIfAvailable(android.app.ApplicationExitInfo info) {
      int reason = info.getReason();
      // Only these three reasons are given a trace here; all others return null.
      if (reason != android.app.ApplicationExitInfo.REASON_CRASH
        && reason != android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
        && reason != android.app.ApplicationExitInfo.REASON_ANR) {
        return null;
      }
      java.io.InputStream stream = null;
      try {
        stream = info.getTraceInputStream();
        if (stream == null) return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read, total = 0;
        // The cap is checked before each read, so up to one extra buffer is kept: after two full
        // reads total is 8192, which is at least 8000, and the loop stops.
        while ((read = stream.read(buf)) != -1 && total < MAX_TRACE_CHARS) {
          out.write(buf, 0, read);
          total += read;
        }
        String trace = out.toString("UTF-8");
        // Trims the decoded text back to 8000 characters and marks the cut.
        if (trace.length() > MAX_TRACE_CHARS) {
          trace = trace.substring(0, MAX_TRACE_CHARS) + "\n...[truncated]";
        }
        return trace;
      } catch (Exception e) {
        Log.w(TAG_APP_EXIT_REASON, "readTraceIfAvailable failed: " + e);
        return null;
      } finally {
        if (stream != null) {
          try { stream.close(); } catch (IOException ignored) {}
        }
      }
    }
  }

  /**
   * Local copies of the exit reason codes so reasonToName needs no Android 11 class.
   */
  private static final int REASON_UNKNOWN = 0;
  private static final int REASON_EXIT_SELF = 1;
  private static final int REASON_SIGNALED = 2;
  private static final int REASON_LOW_MEMORY = 3;
  private static final int REASON_CRASH = 4;
  private static final int REASON_CRASH_NATIVE = 5;
  private static final int REASON_ANR = 6;
  private static final int REASON_INITIALIZATION_FAILURE = 7;
  private static final int REASON_PERMISSION_CHANGE = 8;
  private static final int REASON_EXCESSIVE_RESOURCE_USAGE = 9;
  private static final int REASON_USER_REQUESTED = 10;
  private static final int REASON_USER_STOPPED = 11;
  private static final int REASON_DEPENDENCY_DIED = 12;
  private static final int REASON_OTHER = 13;

  private static String reasonToName(int reason) {
    switch (reason) {
      case REASON_EXIT_SELF: return "EXIT_SELF";
      case REASON_SIGNALED: return "SIGNALED";
      case REASON_LOW_MEMORY: return "LOW_MEMORY";
      case REASON_CRASH: return "CRASH";
      case REASON_CRASH_NATIVE: return "CRASH_NATIVE";
      case REASON_ANR: return "ANR";
      case REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
      case REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
      case REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
      case REASON_USER_REQUESTED: return "USER_REQUESTED";
      case REASON_USER_STOPPED: return "USER_STOPPED";
      case REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
      case REASON_OTHER: return "OTHER";
      // Any code outside 1–13 is reported as UNKNOWN.
      case REASON_UNKNOWN: default: return "UNKNOWN";
    }
  }

  private void emitLine(String line) {
    // Expected format: "<P>/<TAG>: <message>"
    String level = line.length() > 0 ? line.substring(0, 1) : "";
    String tag = "";
    // Defaults: a line with no recognizable tag keeps an empty tag and the full line as message.
    String message = line;

    // Example: "I/PaymentModule: charge ok" gives slash 1 and colon 15, so tag "PaymentModule" and
    // message "charge ok"; a banner line without a slash keeps an empty tag.
    int slash = line.indexOf('/');
    int colon = line.indexOf(':');
    if (slash >= 0 && colon > slash) {
      tag = line.substring(slash + 1, colon).trim();
    }
    // A colon that is the last character leaves message as the whole raw line.
    if (colon >= 0 && colon + 1 < line.length()) {
      message = line.substring(colon + 1).trim();
    }

    // Null once the React instance is gone; the line is then dropped without emitting.
    ReactApplicationContext ctx = getReactApplicationContextIfActiveOrWarn();
    if (ctx == null) return;
    WritableMap params = Arguments.createMap();
    params.putString("raw", line);
    params.putString("level", level);   // V/D/I/W/E/F
    params.putString("tag", tag);
    params.putString("message", message);
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(EVENT_NAME, params);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Releases the logcat process when the React instance is torn down.
    stop();
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
    // Resume and pause do nothing, so streaming continues while backgrounded and ends only here or
    // on explicit stop.
    stop();
  }
}
