/*
 * Checks DebugModule's logcat streaming and its last-exit query through a fresh JsSide per test.
 * The logged helper sends bridge lines, then polls in 100 ms waits until a marker text appears,
 * and keeps only the data of onLogReceive events. Stopping the module after each test keeps a
 * reader from one test feeding events into the next.
 */
package app.velriren.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.velriren.JsSide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugModuleTest {
  /**
   * This is the first line logcat prints for the main buffer, and it arrives as an event of its
   * own; counting it shows whether a second reader was started.
   */
  private static final String DIVIDER = "--------- beginning of main";
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  @After
  public void stop() {
    js.call("DebugModule.stop");
  }

  /** Runs the lines, then gives logcat time until `last` has been emitted; returns the log events. */
  private List<JSONObject> logged(String last, String... calls) throws Exception {
    List<String> lines = new ArrayList<>();
    for (String call : calls) lines.addAll(js.call(call));
    // The loop runs at most 20 waits of 100 ms, about two seconds, and stops early once any
    // collected line contains the marker. If the marker never arrives, the events gathered so far
    // are returned without failing here.
    for (int i = 0; i < 20 && !lines.toString().contains(last); i++) lines.addAll(js.call("@wait 100"));
    List<JSONObject> events = new ArrayList<>();
    for (String l : lines) {
      JSONObject o = new JSONObject(l);
      if ("onLogReceive".equals(o.optString("event"))) events.add(o.getJSONObject("data"));
    }
    return events;
  }

  @Test
  public void logLinesOfTheFollowedTagsStreamUntilStop() throws Exception {
    // The line with tag Other must never appear, while the PaymentModule line, logged last, must
    // be the last event.
    List<JSONObject> events = logged("card declined", "DebugModule.start", "@log I Other not followed",
        "@log W PaymentModule card declined: 51");
    JSONObject last = events.get(events.size() - 1);
    // raw keeps the whole "level/tag: message" line, and level, tag and message hold its three
    // parts; the message still keeps the later colon in "declined: 51".
    assertEquals("W/PaymentModule: card declined: 51", last.getString("raw"));
    assertEquals("W", last.getString("level"));
    assertEquals("PaymentModule", last.getString("tag"));
    assertEquals("card declined: 51", last.getString("message"));
    assertFalse(events.toString().contains("not followed"));
    // stop resolves with a null value; after it, a followed tag produces no event even after the
    // full two-second poll.
    assertTrue(js.call("DebugModule.stop").contains("{\"resolve\":\"DebugModule.stop\",\"value\":null}"));
    assertEquals(0, logged("after stop", "@log W PaymentModule after stop").size());
  }

  @Test
  public void aSecondStartSpawnsNoSecondLogcat() throws Exception {
    List<JSONObject> events = logged("once", "DebugModule.start", "DebugModule.start", "@log W MainActivity once");
    // There are two starts but only one divider and one copy of the logged line, so the second
    // start must not add a second reader.
    assertEquals(1, events.stream().filter(e -> e.optString("raw").equals(DIVIDER)).count());
    assertEquals(1, events.stream().filter(e -> e.optString("raw").endsWith("once")).count());
  }

  @Test
  public void aLineWithoutTagOrColonIsSentWhole() throws Exception {
    List<JSONObject> events = logged(DIVIDER, "DebugModule.start");
    // A line without the level/tag form gets level "-" and an empty tag, and the whole line
    // becomes its message.
    assertEquals("{\"raw\":\"" + DIVIDER + "\",\"level\":\"-\",\"tag\":\"\",\"message\":\"" + DIVIDER + "\"}",
        events.get(0).toString());
  }

  private JSONObject lastExit(String line) throws Exception {
    js.call(line);
    return new JSONObject(js.call("DebugModule.getLastExitReason").get(0)).getJSONObject("value");
  }

  @Test
  public void theLastExitIsAnsweredWithItsCrashTrace() throws Exception {
    JSONObject exit = lastExit("@exit CRASH {\"description\":\"crash\",\"trace\":\"java.lang.IllegalStateException: boom\"}");
    assertEquals("CRASH", exit.getString("reasonName"));
    assertEquals("crash", exit.getString("description"));
    assertEquals("java.lang.IllegalStateException: boom", exit.getString("trace"));
  }

  @Test
  public void anExitThatIsNotACrashHasNoTrace() throws Exception {
    JSONObject exit = lastExit("@exit USER_REQUESTED {\"description\":\"remove task\",\"trace\":\"unused\"}");
    assertEquals("USER_REQUESTED", exit.getString("reasonName"));
    // A USER_REQUESTED exit leaves out the trace key even though a trace was supplied with it.
    assertFalse(exit.has("trace"));
  }
}
