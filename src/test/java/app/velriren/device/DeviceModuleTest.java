/*
 * Drives DeviceModule's location monitor, location query, customer-display keep-alive and
 * batch-close bridge through a fresh JsSide per test. Each test checks the lines returned by
 * bridge calls and simulated waits, the notifications Robolectric records as posted, and the wake
 * lock. Permissions, location fixes, displays and the device maker are set with "@" commands
 * before the calls that depend on them; without them, the calls in these tests answer with false
 * or null results or post nothing. MainActivity's suppress flag is restored after each test
 * because the keep-alive test leaves it set.
 */
package app.velriren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import app.velriren.JsSide;
import app.velriren.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceModuleTest {
  /**
   * notificationThicker carries the ticker text, which shows up as the third part, Tick, in
   * notifications().
   */
  private static final String MONITOR =
      "{\"notificationTitle\":\"Monitor\",\"notificationText\":\"On duty\",\"notificationThicker\":\"Tick\"}";
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  /** The suppress flag lives as long as the process. */
  @After
  public void reset() {
    MainActivity.restoreSecondaryScreen();
  }

  /** The title, text and ticker of each notification that is up. */
  private List<String> notifications() {
    List<String> shown = new ArrayList<>();
    // This reads Robolectric's notification manager shadow, so the list becomes empty again once a
    // service takes its notification down.
    for (Notification n : shadowOf(js.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT) + "/" + n.tickerText);
    }
    return shown;
  }

  /**
   * Reads display 1's shows array at once, with no wait, so callers wait beforehand; it returns
   * null when display 1 is not listed.
   */
  private String customerScreen() throws Exception {
    for (String line : js.call("@display")) {
      JSONObject o = new JSONObject(line);
      if (o.getInt("display") == 1) return o.getJSONArray("shows").toString();
    }
    return null;
  }

  @Test
  public void monitorReportsTheStoredFixEveryTenSecondsUntilStopped() throws Exception {
    // Fine location is granted before start; monitorNeedsALocationPermission shows that without a
    // permission nothing is posted.
    js.call("@grant ACCESS_FINE_LOCATION");
    js.call("DeviceModule.start " + MONITOR);
    assertEquals("[Monitor/On duty/Tick]", notifications().toString());
    // The arguments are latitude, longitude and accuracy.
    js.call("@location 41.5 2.25 5");
    // The first report arrives within a second of the fix and is the only line in that window.
    List<String> first = js.call("@wait 1000");
    assertEquals(1, first.size());
    JSONObject data = new JSONObject(first.get(0)).getJSONObject("data");
    assertEquals("onBackgroundLocationUpdate", new JSONObject(first.get(0)).getString("event"));
    assertEquals(41.5, data.getDouble("latitude"), 0);
    assertEquals(2.25, data.getDouble("longitude"), 0);
    assertEquals(5, data.getDouble("accuracy"), 0);
    // date must be an ISO-8601 UTC time with three fractional digits and a Z suffix.
    assertTrue(data.getString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    // Ten seconds later the same stored fix is reported again line for line, with no new fix
    // needed.
    assertEquals(first, js.call("@wait 10000"));
    js.call("@location 41.75 2.5 8");
    // After a new fix, the next ten-second report carries the new latitude.
    assertTrue(js.call("@wait 10000").get(0).contains("\"latitude\":41.75"));
    js.call("DeviceModule.stop");
    assertEquals("[]", notifications().toString());
    // Eleven seconds is longer than one ten-second period, so an empty result proves the timer has
    // ended.
    assertEquals("[]", js.call("@wait 11000").toString());
  }

  @Test
  public void aSecondStartKeepsOneTimerThatStopEnds() {
    js.call("@grant ACCESS_FINE_LOCATION");
    js.call("DeviceModule.start " + MONITOR);
    // Starting twice must not add a second timer: there is one line in the first window, and a
    // single stop silences everything.
    js.call("DeviceModule.start " + MONITOR);
    js.call("@location 41.5 2.25 5");
    assertEquals(1, js.call("@wait 1000").size());
    js.call("DeviceModule.stop");
    assertEquals("[]", js.call("@wait 11000").toString());
  }

  @Test
  public void monitorNeedsALocationPermission() {
    js.call("DeviceModule.start " + MONITOR);
    assertEquals("[]", notifications().toString());
    // Without any location permission, no notification is posted and two seconds pass with no
    // report.
    assertEquals("[]", js.call("@wait 2000").toString());
  }

  @Test
  public void getLocationAnswersTheLastFixAndNullWithoutPermission() {
    js.call("@grant ACCESS_COARSE_LOCATION");
    js.call("@location 48.25 11.5 12");
    // Coarse permission is enough for getLocation. The fix comes back as the callback argument,
    // and accuracy 12 prints as an integer.
    assertEquals("[{\"callback\":\"DeviceModule.getLocation\",\"args\":[{\"latitude\":48.25,\"longitude\":11.5,\"accuracy\":12}]}]",
        js.call("DeviceModule.getLocation").toString());
    js.call("@revoke ACCESS_COARSE_LOCATION");
    // After the permission is revoked, the callback's single argument is null.
    assertEquals("[{\"callback\":\"DeviceModule.getLocation\",\"args\":[null]}]", js.call("DeviceModule.getLocation").toString());
  }

  @Test
  public void customerDisplayKeepAliveRestoresTheScreenOnItsIntervalUntilStopped() throws Exception {
    js.call("@display add Customer presentation");
    // A JSON object configures the keep-alive: intervalMs 5000 sets the restore period, and
    // notificationTitle becomes the title of the keep-alive notification.
    assertEquals("[{\"callback\":\"DeviceModule.configureCustomerDisplayKeepAlive\",\"args\":[{\"configured\":true}]}]",
        js.call("DeviceModule.configureCustomerDisplayKeepAlive {\"intervalMs\":5000,\"notificationTitle\":\"Screen\"}").toString());
    // The settings come from the earlier configure call; start is given an empty JSON string here.
    js.call("DeviceModule.startCustomerDisplayKeepAlive \"\"");
    assertTrue(notifications().get(0).startsWith("Screen/"));
    MainActivity.suppressSecondaryScreen();
    // The 2 s wait falls before the 5000 ms interval, so display 1 must still be empty; by 5.6 s
    // in total the keep-alive has restored the presentation.
    js.call("@wait 2000");
    assertEquals("[]", customerScreen());
    js.call("@wait 3600");
    assertEquals("[\"customerPresentation\"]", customerScreen());
    js.call("DeviceModule.stopCustomerDisplayKeepAlive \"\"");
    assertEquals("[]", notifications().toString());
    // After stop, a new suppress is left alone: six seconds, more than one interval, pass with
    // display 1 still empty.
    MainActivity.suppressSecondaryScreen();
    js.call("@wait 6000");
    assertEquals("[]", customerScreen());
  }

  @Test
  public void keepAliveSettingsMustBeAJsonObject() {
    // A JSON string given to configure and a JSON array given to start are both refused, with
    // false in the callback, and no notification is posted.
    assertEquals("[{\"callback\":\"DeviceModule.configureCustomerDisplayKeepAlive\",\"args\":[{\"configured\":false}]}]",
        js.call("DeviceModule.configureCustomerDisplayKeepAlive \"30s\"").toString());
    assertEquals("[{\"callback\":\"DeviceModule.startCustomerDisplayKeepAlive\",\"args\":[{\"started\":false}]}]",
        js.call("DeviceModule.startCustomerDisplayKeepAlive [1]").toString());
    assertEquals("[]", notifications().toString());
  }

  @Test
  public void batchCloseAlarmFiresOnceBringsTheAppUpAndHoldsAWakeLock() {
    // The maker is set to SUNMI, for which the batch-close calls answer; with Generic, every one
    // answers false.
    js.call("@maker SUNMI");
    js.call("DeviceModule.configureProfessionalBatchKeepAlive {\"notificationTitle\":\"Night close\"}");
    assertEquals("[{\"callback\":\"DeviceModule.startProfessionalBatchKeepAlive\",\"args\":[{\"started\":true}]}]",
        js.call("DeviceModule.startProfessionalBatchKeepAlive \"\"").toString());
    assertTrue(notifications().get(0).startsWith("Night close/"));
    // The due time is a quoted string of epoch milliseconds, ten seconds from now.
    String due = "DeviceModule.scheduleBatchCloseDue \"" + (System.currentTimeMillis() + 10000) + "\"";
    assertEquals("[{\"callback\":\"DeviceModule.scheduleBatchCloseDue\",\"args\":[{\"scheduled\":true}]}]", js.call(due).toString());
    String notFired = "[{\"callback\":\"DeviceModule.consumeBatchCloseAlarmFired\",\"args\":[{\"fired\":false}]}]";
    assertEquals(notFired, js.call("DeviceModule.consumeBatchCloseAlarmFired").toString());
    // When the due time passes, the alarm brings MainActivity up and takes a wake lock.
    assertEquals("[{\"started\":\"app.velriren.MainActivity\"}]", js.call("@wait 10000").toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("[{\"callback\":\"DeviceModule.consumeBatchCloseAlarmFired\",\"args\":[{\"fired\":true}]}]",
        js.call("DeviceModule.consumeBatchCloseAlarmFired").toString());
    // Consuming resets the flag, so it reads true once and then false again.
    assertEquals(notFired, js.call("DeviceModule.consumeBatchCloseAlarmFired").toString());
    // The wake lock stays held until it is released through the bridge.
    js.call("DeviceModule.releaseBatchCloseWakeLock");
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    js.call("DeviceModule.stopProfessionalBatchKeepAlive \"\"");
    assertEquals("[]", notifications().toString());
  }

  @Test
  public void aClearedBatchCloseNeverFires() {
    js.call("@maker SUNMI");
    js.call("DeviceModule.scheduleBatchCloseDue \"" + (System.currentTimeMillis() + 10000) + "\"");
    // Clearing the due time answers cleared true, and the alarm then never sets the fired flag.
    assertEquals("[{\"callback\":\"DeviceModule.clearBatchCloseDue\",\"args\":[{\"cleared\":true}]}]",
        js.call("DeviceModule.clearBatchCloseDue").toString());
    js.call("@wait 10000");
    assertEquals("[{\"callback\":\"DeviceModule.consumeBatchCloseAlarmFired\",\"args\":[{\"fired\":false}]}]",
        js.call("DeviceModule.consumeBatchCloseAlarmFired").toString());
  }

  @Test
  public void aDeviceOfAnotherMakerHasNoBatchCloseBridge() {
    js.call("@maker Generic");
    // Every call must answer false. The short wait would surface an alarm due now, yet no start
    // line appears in out and no notification is posted.
    List<String> out = new ArrayList<>();
    out.addAll(js.call("DeviceModule.startProfessionalBatchKeepAlive {}"));
    out.addAll(js.call("DeviceModule.configureProfessionalBatchKeepAlive {}"));
    out.addAll(js.call("DeviceModule.scheduleBatchCloseDue \"" + System.currentTimeMillis() + "\""));
    out.addAll(js.call("@wait 100"));
    out.addAll(js.call("DeviceModule.consumeBatchCloseAlarmFired"));
    assertEquals("[{\"callback\":\"DeviceModule.startProfessionalBatchKeepAlive\",\"args\":[{\"started\":false}]},"
        + " {\"callback\":\"DeviceModule.configureProfessionalBatchKeepAlive\",\"args\":[{\"configured\":false}]},"
        + " {\"callback\":\"DeviceModule.scheduleBatchCloseDue\",\"args\":[{\"scheduled\":false}]},"
        + " {\"callback\":\"DeviceModule.consumeBatchCloseAlarmFired\",\"args\":[{\"fired\":false}]}]", out.toString());
    assertEquals("[]", notifications().toString());
  }
}
