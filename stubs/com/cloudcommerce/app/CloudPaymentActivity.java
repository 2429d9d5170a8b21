/*
 * Stand-in for the CloudCommerce payment app, another program on the device, opened by the
 * cloud_payment://cloudcommerce/json:<payload> deep link. It reads the JSON payload after "json:"
 * and answers RESULT_OK with a "response" extra: a JSON text with the payload's amount, currency and
 * reference, APPROVED with a new transaction id when the amount is above zero and DECLINED
 * otherwise, or ERROR with the reason when the payload is not JSON. No card is read.
 */
package com.cloudcommerce.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CloudPaymentActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String link = String.valueOf(getIntent().getDataString());
    JSONObject response;
    try {
      JSONObject payload = new JSONObject(link.substring(link.indexOf("json:") + 5));
      double amount = payload.optDouble("amount", 0);
      response = new JSONObject().put("status", amount > 0 ? "APPROVED" : "DECLINED").put("amount", amount)
          .put("currency", payload.opt("currency")).put("reference", payload.opt("reference"));
      if (amount > 0) response.put("transactionId", UUID.randomUUID().toString());
    } catch (Exception e) {
      response = new JSONObject(Map.of("status", "ERROR", "message", String.valueOf(e.getMessage())));
    }
    setResult(RESULT_OK, new Intent().putExtra("response", response.toString()));
    finish();
  }
}
