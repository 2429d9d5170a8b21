/* Stand-in for androidx AppCompatActivity: a plain activity with the support fragment manager. */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
  private final FragmentManager supportFragmentManager = new FragmentManager();

  public FragmentManager getSupportFragmentManager() {
    return supportFragmentManager;
  }
}
