/*
 * Exercises PaymentModule with the Necomplus service through a fresh JsSide per test. Each bridge
 * line is expected to produce one callback whose first argument is the result. Operations follow
 * initializeService with "necomplus". The tests check approved amounts, transaction ids numbered
 * in the order operations reach the terminal, journal queries, and PaymentGuard stop counts for
 * sale and closeBatch read from Robolectric's ShadowLog. Two tests go around the terminal: one
 * swaps in a proxy service by reflection, the other delivers onActivityResult by hand.
 */
package app.velriren.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import app.velriren.JsSide;
import app.velriren.payment.transaction.TransactionCallbackInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** PaymentModule's operations on the Necomplus terminal app, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class PaymentNecomplusTest {
  /**
   * A sale body with %d filled in as the amount; its tip of 150 comes back as approvedTip.
   */
  private static final String SALE = "{\"currency\":\"EUR\",\"amount\":%d,\"tip\":150,\"cashback\":0,\"surcharge\":0,"
      + "\"tax\":210,\"taxSecondary\":0,\"merchantFee\":0,\"paymentType\":\"card\",\"installments\":1}";
  /**
   * These fields tie a follow-up operation to an earlier one; %s is the original's transactionId,
   * such as 00000001 for the first sale.
   */
  private static final String ORIGINAL = "\"originalOrderId\":\"o\",\"originalTransactionId\":\"%s\","
      + "\"originalApprovalCode\":\"a\",\"originalRetrievalReferenceNum\":\"r\",\"currency\":\"EUR\"";
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  /** The first argument of the one callback that the line produced. */
  private JSONObject answer(String line) throws Exception {
    List<String> lines = js.call(line);
    // Fails, with the lines themselves as the message, when the call produced no callback or more
    // than one.
    assertEquals(lines.toString(), 1, lines.size());
    return new JSONObject(lines.get(0)).getJSONArray("args").getJSONObject(0);
  }

  private JSONObject sale(int amount) throws Exception {
    return answer("PaymentModule.sale " + String.format(SALE, amount));
  }

  /**
   * Counts PaymentModule log lines that start with the stop text for this operation; the trailing
   * space keeps one name from matching a longer name that begins with it. The count grows with
   * each call within a test, reaching 2 after two sales.
   */
  private long guardStops(String operation) {
    return ShadowLog.getLogsForTag("PaymentModule").stream()
        .filter(log -> log.msg.startsWith("PaymentGuard stop for operation=" + operation + " ")).count();
  }

  private void initialized() throws Exception {
    // A successful initialize answers with batchNumber 1.
    assertEquals(1, answer("PaymentModule.initializeService \"necomplus\" \"{}\"").getInt("batchNumber"));
  }

  @Test
  public void saleAuthAndIndependentRefundAreApprovedByTheTerminal() throws Exception {
    initialized();
    JSONObject sale = sale(1250);
    assertEquals("0", sale.getString("resultCode"));
    assertEquals(1250, sale.getInt("approvedAmount"));
    assertEquals(150, sale.getInt("approvedTip"));
    // Ids count up per operation: the sale is 00000001, the following auth gets authCode 000002,
    // and the refund gets 00000003.
    assertEquals("00000001", sale.getString("transactionId"));
    assertEquals(1, guardStops("sale"));
    JSONObject auth = answer("PaymentModule.auth {\"currency\":\"EUR\",\"amount\":800,\"tax\":0}");
    assertEquals("000002", auth.getString("authCode"));
    JSONObject refund = answer("PaymentModule.independentRefund {\"currency\":\"EUR\",\"amount\":300,\"refundType\":\"card\"}");
    assertEquals(300, refund.getInt("approvedAmount"));
    assertEquals("00000003", refund.getString("transactionId"));
  }

  @Test
  public void captureTipAdjustmentRefundAndVoidReferToTheOriginal() throws Exception {
    initialized();
    sale(1000);
    answer("PaymentModule.auth {\"currency\":\"EUR\",\"amount\":800,\"tax\":0}");
    // capture names the auth as its original through the auth's id, 00000002.
    JSONObject capture = answer("PaymentModule.capture {" + String.format(ORIGINAL, "00000002")
        + ",\"amount\":900,\"tax\":0,\"tip\":0,\"surcharge\":0}");
    assertEquals("00000002", capture.getString("originalTransactionId"));
    assertEquals(900, capture.getInt("approvedAmount"));
    JSONObject tip = answer("PaymentModule.tipAdjustment {" + String.format(ORIGINAL, "00000001") + ",\"amount\":200}");
    // tipAdjustment echoes the original under oriTransactionId, while capture and refund use
    // originalTransactionId.
    assertEquals("00000001", tip.getString("oriTransactionId"));
    assertEquals(200, tip.getInt("approvedTip"));
    JSONObject refund = answer("PaymentModule.refund {" + String.format(ORIGINAL, "00000001") + ",\"amount\":400}");
    assertEquals("00000001", refund.getString("originalTransactionId"));
    // The refund gets 00000003 after the sale's 1 and the auth's 2, so capture and tipAdjustment
    // did not take an id.
    assertEquals("00000003", refund.getString("transactionId"));
    JSONObject voided = answer("PaymentModule.voidTransaction {" + String.format(ORIGINAL, "00000001")
        + ",\"amount\":1000,\"voidType\":\"sale\",\"key\":\"k\",\"bin\":\"b\",\"aid\":\"a\"}");
    assertEquals("voided", voided.getString("status"));
    // A void keeps the original's id instead of getting a new one.
    assertEquals("00000001", voided.getString("transactionId"));
  }

  @Test
  public void transactionsPageAndCloseBatchReadTheJournal() throws Exception {
    initialized();
    sale(1000);
    sale(500);
    // With pageSize 1, page 2 holds the second sale, so pages count from 1; total counts every
    // matching entry.
    JSONObject page = answer("PaymentModule.transactions {\"fromDate\":\"2020-01-01\",\"endDate\":\"2030-01-01\",\"page\":2,\"pageSize\":1}");
    assertEquals(2, page.getInt("total"));
    assertEquals("00000002", page.getJSONArray("transactions").getJSONObject(0).getString("transactionId"));
    JSONObject batch = answer("PaymentModule.closeBatch");
    assertEquals(2, batch.getInt("transactionCount"));
    // closeBatch sums the two sales: 1000 + 500 = 1500.
    assertEquals(1500, batch.getInt("totalAmount"));
    assertEquals(1, guardStops("closeBatch"));
  }

  @Test
  public void accessTokenAndCancelAreAnsweredByTheTerminal() throws Exception {
    initialized();
    assertTrue(answer("PaymentModule.getAccessToken").getString("accessToken").length() > 0);
    // Cancel with nothing in progress still answers, carrying this resultMessage.
    assertEquals("no transaction in progress", answer("PaymentModule.cancelTransaction").getString("resultMessage"));
  }

  @Test
  public void operationsBeforeInitializeServiceAreErrors() throws Exception {
    // Without initializeService the sale answers resultCode error, yet the guard is still stopped
    // once.
    JSONObject sale = sale(1000);
    assertEquals("error", sale.getString("resultCode"));
    assertEquals(1, guardStops("sale"));
    assertEquals("access token is not available", answer("PaymentModule.getAccessToken").getString("resultMessage"));
  }

  @Test
  public void unsupportedTypeLeavesTheServiceUnset() throws Exception {
    assertEquals("type not supported", answer("PaymentModule.initializeService \"visa\" \"{}\"").getString("resultMessage"));
    // The unsupported type must leave no service set, so a later necomplus initialize still
    // answers batchNumber 1.
    initialized();
  }

  @Test
  public void requestMissingARequiredFieldIsAnErrorWithoutTheTerminal() throws Exception {
    initialized();
    JSONObject sale = answer("PaymentModule.sale {\"amount\":1000}");
    assertEquals("error", sale.getString("resultCode"));
    // The missing currency is named in the message, and the next valid sale still gets 00000001,
    // so the rejected request took no id.
    assertTrue(sale.getString("resultMessage").contains("currency"));
    assertEquals("00000001", sale(1000).getString("transactionId"));
  }

  @Test
  public void resultAndErrorBothArrivingStopTheGuardOnce() throws Exception {
    // Swaps the private paymentService for a proxy that calls onSuccess and then onError on its
    // last argument, the transaction callback. The test checks that the late error adds no second
    // line and no second guard stop.
    Field service = PaymentModule.class.getDeclaredField("paymentService");
    service.setAccessible(true);
    service.set(js.module("PaymentModule"), Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PaymentServiceInterface.class}, (proxy, method, args) -> {
          TransactionCallbackInterface callback = (TransactionCallbackInterface) args[args.length - 1];
          HashMap<String, Object> result = new HashMap<>();
          result.put("resultCode", "0");
          callback.onSuccess(result);
          callback.onError(new Exception("late error"));
          return null;
        }));
    assertEquals("0", sale(1000).getString("resultCode"));
    assertEquals(1, guardStops("sale"));
  }

  @Test
  public void cancelledAndMalformedResultsAreErrors() throws Exception {
    initialized();
    // Amount 0 is refused with this message, and the guard still stops once.
    JSONObject refused = sale(0);
    assertEquals("error", refused.getString("resultCode"));
    assertEquals("amount must be greater than zero", refused.getString("resultMessage"));
    assertEquals(1, guardStops("sale"));

    // A terminal that answers with data that is not JSON.
    shadowOf(js.app.getPackageManager()).removeActivity(new ComponentName("com.necomplus.tpv", "com.necomplus.tpv.TerminalActivity"));
    // js.out holds every line written so far; its size before the sale marks where the line added
    // by the late result will be.
    int before = js.out.size();
    assertEquals(0, js.call("PaymentModule.sale " + String.format(SALE, 1000)).size());
    // The result is OK and PARAM_CODE is 0, but PARAM_DATA is not valid JSON, so it must be
    // answered as an error.
    js.activity.onActivityResult(PaymentServiceNecomplus.TERMINAL_REQUEST, Activity.RESULT_OK, new Intent()
        .putExtra(PaymentNecomplusResponse.PARAM_CODE, 0).putExtra(PaymentNecomplusResponse.PARAM_DATA, "{approved"));
    assertEquals(before + 1, js.out.size());
    JSONObject malformed = new JSONObject(js.out.get(before)).getJSONArray("args").getJSONObject(0);
    assertEquals("error", malformed.getString("resultCode"));
    // This test ran two sales, so two guard stops in all.
    assertEquals(2, guardStops("sale"));
  }
}
