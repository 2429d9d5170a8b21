/*
 * Exercises the payment guard, which keeps a notification up while a payment runs. Tests call
 * PaymentModule through the JavaScript harness or PaymentGuardService directly. They read the
 * posted notifications back as title/ticker pairs from the shadow NotificationManager. Starting
 * returns a generation number, and a stop carrying an older one must leave the newer guard up.
 */
package app.velriren.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import app.velriren.JsSide;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentGuardTest {
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  /** The title and ticker of each notification that is up. */
  private String notifications() {
    List<String> shown = new ArrayList<>();
    for (Notification n : shadowOf(js.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      // Title from the extras, then the ticker text, which carries the operation name, e.g.
      // "Payment in progress/sale".
      shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.tickerText);
    }
    return shown.toString();
  }

  @Test
  public void startPutsTheGuardUpAndStopTakesItDown() {
    assertEquals("[{\"callback\":\"PaymentModule.startPaymentGuard\",\"args\":[{\"started\":true}]}]",
        js.call("PaymentModule.startPaymentGuard {\"operation\":\"sale\"}").toString());
    assertEquals("[Payment in progress/sale]", notifications());
    assertEquals("[{\"callback\":\"PaymentModule.stopPaymentGuard\",\"args\":[{\"stopped\":true}]}]",
        js.call("PaymentModule.stopPaymentGuard {}").toString());
    assertEquals("[]", notifications());
  }

  @Test
  public void configureKeepsTheNotificationSettingsAndRejectsWhatIsNotAnObject() {
    assertEquals("[{\"callback\":\"PaymentModule.configurePaymentGuard\",\"args\":[{\"configured\":true}]}]",
        js.call("PaymentModule.configurePaymentGuard {\"notificationTitle\":\"Paying\"}").toString());
    assertEquals("[{\"callback\":\"PaymentModule.configurePaymentGuard\",\"args\":[{\"resultCode\":\"error\","
        + "\"resultMessage\":\"Value [] of type org.json.JSONArray cannot be converted to JSONObject\"}]}]",
        js.call("PaymentModule.configurePaymentGuard []").toString());
    // Options that are not JSON still start the guard: the configured title is kept and the ticker
    // falls back to "payment".
    js.call("PaymentModule.startPaymentGuard \"not json\"");
    assertEquals("[Paying/payment]", notifications());
  }

  @Test
  public void onlyTheCurrentGenerationEndsTheGuard() {
    // Two starts in a row each return their own generation; only one notification stays up,
    // showing the later "refund" operation.
    int first = PaymentGuardService.start(js.context, "{\"operation\":\"sale\"}");
    int second = PaymentGuardService.start(js.context, "{\"operation\":\"refund\"}");
    js.settle();
    // A stop with the stale first generation is ignored, so the refund guard stays up; settle lets
    // the service handle each request before the check.
    PaymentGuardService.stop(js.context, "{}", first);
    js.settle();
    assertEquals("[Payment in progress/refund]", notifications());
    PaymentGuardService.stop(js.context, "{}", second);
    js.settle();
    assertEquals("[]", notifications());
  }
}
