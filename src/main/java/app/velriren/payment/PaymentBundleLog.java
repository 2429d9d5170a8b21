package app.velriren.payment;

import android.os.Bundle;
import android.util.Log;

/**
 * Verbose key=value dumps for inbound {@link Bundle}s (Android extras from activity results).
 */
public final class PaymentBundleLog {

  private PaymentBundleLog() {
  }

  /**
   * Logs every extras key for {@code bundle}. Safe when {@code bundle} is null.
   *
   * @param logTag Logcat tag, typically the feature’s {@code TAG} constant
   * @param label  Short line prefix (which callback / which field we read)
   * @param bundle Intent extras or {@code null}
   */
  public static void extras(String logTag, String label, Bundle bundle) {
    // Null bundle logs one "label: extras=null" line instead of throwing.
    if (bundle == null) {
      Log.d(logTag, label + ": extras=null");
      return;
    }
    bundle.size();
    StringBuilder sb = new StringBuilder();
    sb.append(label).append(':');
    // Every value is written in full at debug level, whatever it contains.
    for (String k : bundle.keySet()) {
      sb.append(' ').append(k).append('=').append(bundle.get(k));
    }
    Log.d(logTag, sb.toString());
  }
}
