/* Stand-in for androidx ActivityCompat: the permission check that the modules call. */
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
