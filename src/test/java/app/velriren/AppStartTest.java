/*
 * Starts the app once and checks two things. A view in the main window shows exactly the text
 * velriren, and a module method called from the JavaScript side answers its callback with
 * MainActivity.
 */
package app.velriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void appStartsShowingVelrirenAndModulesAnswerJavaScript() {
    JsSide js = JsSide.start();
    assertTrue(JsSide.shows(js.activity.getWindow().getDecorView()).contains("velriren"));
    List<String> lines = js.call("DeviceModule.getActivityName");
    assertEquals("[{\"callback\":\"DeviceModule.getActivityName\",\"args\":[\"MainActivity\"]}]", lines.toString());
  }
}
