/*
 * Checks MainActivity's kiosk mode, task pinning, customer screen, soft-input mode, bring-to-front
 * and configuration broadcast. Each test drives the activity either through its static methods or
 * through bridge lines sent to a JsSide started fresh before the test, then reads back the state
 * the app reports. The screen helper scans the lines returned by "@display" for one display id: 0
 * is the main window and 1 is the customer display. The reset after each test keeps one test's
 * pinned or suppressed state from leaking into the next.
 */
package app.velriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A new instance is created in start before every test, so the only state that can cross tests
   * is what lives on MainActivity's static side.
   */
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  /** The flags live as long as the process, so each test leaves them as it found them. */
  @After
  public void reset() {
    // Unpin and restore run whether or not the test pinned or suppressed, so both must tolerate
    // being called when there is nothing to undo.
    MainActivity.unpinApplication();
    MainActivity.restoreSecondaryScreen();
  }

  private JSONObject screen(int display) throws Exception {
    for (String line : js.call("@display")) {
      JSONObject o = new JSONObject(line);
      if (o.getInt("display") == display) return o;
    }
    return null;
  }

  /**
   * The 600 ms wait lets an added or removed display, or a suppress or restore, take effect before
   * reading. Returning null when display 1 is absent is what tells a removed display apart from an
   * empty one ("[]").
   */
  private String customerScreen() throws Exception {
    js.call("@wait 600");
    JSONObject o = screen(1);
    return o == null ? null : o.getJSONArray("shows").toString();
  }

  @Test
  public void kioskModeHidesTheSystemBarsUntilTurnedOff() throws Exception {
    MainActivity.setKioskModeEnabled(true);
    // Display 0 reports its bars as the string hidden or shown, so the check compares text, not a
    // boolean.
    assertEquals("hidden", screen(0).getString("systemBars"));
    MainActivity.setKioskModeEnabled(false);
    assertEquals("shown", screen(0).getString("systemBars"));
  }

  @Test
  public void pinLocksTheTaskAndUnpinReleasesIt() throws Exception {
    MainActivity.pinApplicationOnce();
    assertEquals(true, screen(0).getBoolean("lockTask"));
    MainActivity.unpinApplication();
    assertEquals(false, screen(0).getBoolean("lockTask"));
  }

  @Test
  public void leavingInKioskModeBringsTheAppBack() {
    js.call("MainActivity.setKioskModeEnabled true");
    js.call("@home");
    // The wait after "@home" returns what happened meanwhile; one start line for MainActivity
    // shows that kiosk mode relaunched the app after it left the foreground.
    assertEquals("[{\"started\":\"app.velriren.MainActivity\"}]", js.call("@wait 300").toString());
  }

  @Test
  public void leavingOutsideKioskModeIsLeftAlone() {
    js.call("@home");
    // Kiosk mode is never switched on in this test, so the same 300 ms wait must return no start
    // line.
    assertEquals("[]", js.call("@wait 300").toString());
  }

  @Test
  public void customerScreenShowsOnAPresentationDisplayUntilItIsRemoved() throws Exception {
    // The word presentation marks the added display as one meant for presentations; the Plain
    // display in the next test lacks it and stays empty.
    js.call("@display add Customer presentation");
    assertEquals("[\"customerPresentation\"]", customerScreen());
    js.call("@display remove Customer");
    // This is null rather than "[]" because display 1 no longer exists after the remove.
    assertNull(customerScreen());
  }

  @Test
  public void aDisplayThatIsNotForPresentationsStaysEmpty() throws Exception {
    js.call("@display add Plain");
    assertEquals("[]", customerScreen());
  }

  @Test
  public void suppressTakesTheCustomerScreenDownAndRestoreBringsItBack() throws Exception {
    js.call("@display add Customer presentation");
    MainActivity.suppressSecondaryScreen();
    // Suppress empties display 1 while keeping it listed, unlike a removal.
    assertEquals("[]", customerScreen());
    MainActivity.restoreSecondaryScreen();
    assertEquals("[\"customerPresentation\"]", customerScreen());
  }

  @Test
  public void softInputSwitchesBetweenPanAndResize() throws Exception {
    js.call("DeviceModule.setSoftInputAdjustPan");
    assertEquals("pan", screen(0).getString("softInput"));
    js.call("DeviceModule.setSoftInputAdjustResize");
    assertEquals("resize", screen(0).getString("softInput"));
  }

  @Test
  public void bringToFrontReordersTheRunningActivity() {
    // The start line comes straight back from the bridge call itself, with no "@wait" needed.
    assertEquals("[{\"started\":\"app.velriren.MainActivity\"}]", js.call("MainActivity.bringVelrirenToFront").toString());
  }

  @Test
  public void aConfigurationChangeIsBroadcast() {
    // Rotating to landscape yields a single broadcast line that names the onConfigurationChanged
    // event and the new orientation.
    assertEquals("[{\"broadcast\":\"onConfigurationChanged\",\"orientation\":\"landscape\"}]",
        js.call("@orientation landscape").toString());
  }
}
