package app.velriren.payment;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Parses an activity-result {@link Bundle} into a flat {@code HashMap}.
 */
public final class PaymentNecomplusResponse {

  private PaymentNecomplusResponse() {
  }

  public static final String PARAM_CODE = "com.necomplus.tpv.transaction.RESPONSE.paramsCODE";
  public static final String PARAM_MESSAGE = "com.necomplus.tpv.transaction.RESPONSE.paramsMESSAGE";
  public static final String PARAM_DATA = "com.necomplus.tpv.transaction.RESPONSE.paramsDATA";

  /**
   * Reads {@link #PARAM_CODE}, {@link #PARAM_MESSAGE}, and optional JSON {@link #PARAM_DATA}.
   * Keys are mapped to {@code resultCode} / {@code resultMessage} plus flattened payload fields.
   */
  public static HashMap<String, Object> fromExtras(Bundle bundle) throws Exception {
    // Bundle must be non-null. Data keys are copied after the code and message, so a data key
    // named resultCode or resultMessage overwrites them.
    HashMap<String, Object> result = new HashMap<>();
    // A missing code reads as "0", because getInt defaults to 0.
    result.put("resultCode", String.valueOf(bundle.getInt(PARAM_CODE)));
    result.put("resultMessage", bundle.getString(PARAM_MESSAGE));
    String dataStr = bundle.getString(PARAM_DATA);
    // Blank or whitespace data is skipped; malformed JSON throws JSONException to the caller.
    if (dataStr != null && !dataStr.trim().isEmpty()) {
      JSONObject json = new JSONObject(dataStr);
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Nested objects and arrays stay as JSONObject/JSONArray, and JSON null becomes
        // JSONObject.NULL.
        result.put(key, json.get(key));
      }
    }
    return result;
  }
}
