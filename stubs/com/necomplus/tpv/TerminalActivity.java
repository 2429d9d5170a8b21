/*
 * Stand-in for the Necomplus payment terminal app, another program on the device. It answers the
 * request it was started with for a result: the operation in REQUEST.paramsOPERATION and the
 * request's fields as JSON in REQUEST.paramsDATA, amounts in minor units. A request it can take is
 * answered RESULT_OK with RESPONSE.paramsCODE 0, a message and JSON data computed from the request
 * and from its journal, which it keeps in its own preferences (ids are journal sequence numbers,
 * each entry dated with the day it was taken, by the host's clock);
 * one it cannot take, such as a zero amount or an unknown original transaction, is answered
 * RESULT_CANCELED with code 1 and the reason. No card is read: the card is a simulated one.
 */
package com.necomplus.tpv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalActivity extends Activity {
  private static final String REQUEST = "com.necomplus.tpv.transaction.REQUEST.params";
  private static final String RESPONSE = "com.necomplus.tpv.transaction.RESPONSE.params";
  private static final String[] AMOUNTS = {"amount", "tip", "surcharge", "tax", "merchantFee", "cashback"};

  private JSONObject journal;
  private JSONArray transactions;
  private String message = "approved";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences prefs = getSharedPreferences("tpv_journal", MODE_PRIVATE);
    Intent result = new Intent();
    try {
      journal = new JSONObject(prefs.getString("journal", "{\"batch\":1,\"seq\":0,\"transactions\":[]}"));
      transactions = journal.getJSONArray("transactions");
      String data = getIntent().getStringExtra(REQUEST + "DATA");
      JSONObject request = data == null || data.isEmpty() ? new JSONObject() : new JSONObject(data);
      JSONObject answer = answer(String.valueOf(getIntent().getStringExtra(REQUEST + "OPERATION")), request);
      prefs.edit().putString("journal", journal.toString()).apply();
      result.putExtra(RESPONSE + "CODE", 0).putExtra(RESPONSE + "MESSAGE", message)
          .putExtra(RESPONSE + "DATA", answer.toString());
      setResult(RESULT_OK, result);
    } catch (Exception e) {
      setResult(RESULT_CANCELED, result.putExtra(RESPONSE + "CODE", 1).putExtra(RESPONSE + "MESSAGE", e.getMessage()));
    }
    finish();
  }

  private JSONObject answer(String operation, JSONObject request) throws JSONException {
    int batch = journal.getInt("batch");
    switch (operation) {
      case "initialize":
        return new JSONObject().put("batchNumber", batch).put("journalSize", transactions.length());
      case "sale":
      case "auth":
      case "independentRefund":
        positive(request.getDouble("amount"));
        return approved(record(operation, request));
      case "capture": {
        JSONObject auth = original(request, "auth");
        positive(request.getDouble("amount"));
        if (!"approved".equals(auth.getString("status"))) throw new IllegalArgumentException("authorization already captured");
        for (String key : AMOUNTS) if (request.has(key)) auth.put(key, request.getDouble(key));
        return refs(approved(auth.put("status", "captured")), "original", auth);
      }
      case "tipAdjustment": {
        JSONObject sale = original(request, "sale");
        double tip = request.getDouble("amount");
        if (tip < 0) throw new IllegalArgumentException("tip must not be negative");
        sale.put("tip", tip);
        return refs(new JSONObject().put("currency", sale.getString("currency")).put("approvedTip", Math.round(tip))
            .put("orderId", sale.getString("orderId")), "ori", sale);
      }
      case "void":
        return approved(original(request, "sale", "auth", "independentRefund").put("status", "voided"));
      case "refund": {
        JSONObject sale = original(request, "sale", "auth");
        double amount = positive(request.getDouble("amount"));
        double refunded = sale.optDouble("refunded", 0) + amount;
        if (refunded > sale.getDouble("amount")) throw new IllegalArgumentException("amount exceeds the refundable amount");
        sale.put("refunded", refunded);
        request.put("currency", sale.getString("currency"));
        return refs(approved(record("refund", request)), "original", sale);
      }
      case "transactions": {
        int page = request.getInt("page");
        int size = request.getInt("pageSize");
        if (page < 1 || size < 1) throw new IllegalArgumentException("page and pageSize must be at least 1");
        // Entries taken from fromDate to endDate (yyyy-MM-dd, inclusive), with the reference when one is given.
        String reference = request.optString("reference");
        JSONArray matched = new JSONArray();
        for (int i = 0; i < transactions.length(); i++) {
          JSONObject t = transactions.getJSONObject(i);
          String date = t.getString("date");
          if (date.compareTo(request.getString("fromDate")) >= 0 && date.compareTo(request.getString("endDate")) <= 0
              && (reference.isEmpty() || reference.equals(t.optString("reference")))) {
            matched.put(t);
          }
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, matched.length()); i++) items.put(matched.get(i));
        return new JSONObject().put("page", page).put("pageSize", size).put("total", matched.length()).put("transactions", items);
      }
      case "closeBatch": {
        int count = 0;
        double total = 0;
        for (int i = 0; i < transactions.length(); i++) {
          JSONObject t = transactions.getJSONObject(i);
          String type = t.getString("type");
          String status = t.getString("status");
          // Voided entries and authorizations not yet captured are not settled.
          if (t.getInt("batch") != batch || status.equals("voided") || type.equals("auth") && status.equals("approved")) continue;
          count++;
          total += type.toLowerCase().endsWith("refund") ? -t.getDouble("amount") : t.getDouble("amount");
        }
        journal.put("batch", batch + 1);
        return new JSONObject().put("batchNumber", batch).put("transactionCount", count).put("totalAmount", Math.round(total));
      }
      case "accessToken":
        return new JSONObject().put("accessToken", UUID.randomUUID().toString()).put("expiresIn", 3600);
      case "cancel":
        message = "no transaction in progress";
        return new JSONObject().put("cancelled", false);
      default:
        throw new IllegalArgumentException("operation not supported: " + operation);
    }
  }

  private static double positive(double amount) {
    if (amount <= 0) throw new IllegalArgumentException("amount must be greater than zero");
    return amount;
  }

  /** Adds the request as a new journal entry with the next sequence number as its ids. */
  private JSONObject record(String type, JSONObject request) throws JSONException {
    int seq = journal.getInt("seq") + 1;
    journal.put("seq", seq);
    JSONObject t = new JSONObject(request.toString()).put("type", type).put("status", "approved")
        .put("batch", journal.getInt("batch")).put("transactionId", String.format("%08d", seq))
        .put("approvalCode", String.format("%06d", seq)).put("retrievalReferenceNum", String.format("%012d", seq))
        .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    t.put("orderId", request.optString("reference", "ORD" + seq));
    transactions.put(t);
    return t;
  }

  /** The journal entry that the request's originalTransactionId names, of one of the given types. */
  private JSONObject original(JSONObject request, String... types) throws JSONException {
    String id = request.getString("originalTransactionId");
    for (int i = 0; i < transactions.length(); i++) {
      JSONObject t = transactions.getJSONObject(i);
      if (t.getString("transactionId").equals(id) && !"voided".equals(t.getString("status"))
          && Arrays.asList(types).contains(t.getString("type"))) {
        return t;
      }
    }
    throw new IllegalArgumentException("original transaction not found: " + id);
  }

  private static JSONObject approved(JSONObject t) throws JSONException {
    JSONObject out = new JSONObject().put("currency", t.getString("currency")).put("status", t.getString("status"))
        .put("cardType", "credit").put("cardName", "SIMULATED CARD").put("maskedPan", "999999******0001");
    for (String key : AMOUNTS) if (t.has(key)) out.put(name("approved", key), Math.round(t.getDouble(key)));
    if ("auth".equals(t.getString("type"))) out.put("authCode", t.getString("approvalCode"));
    return refs(out.put("orderId", t.getString("orderId")), "", t);
  }

  private static JSONObject refs(JSONObject out, String prefix, JSONObject t) throws JSONException {
    for (String key : new String[] {"transactionId", "approvalCode", "retrievalReferenceNum"}) out.put(name(prefix, key), t.getString(key));
    return out;
  }

  private static String name(String prefix, String key) {
    return prefix.isEmpty() ? key : prefix + Character.toUpperCase(key.charAt(0)) + key.substring(1);
  }
}
