/*
 * Copies data from SDK event callbacks onto an event JSON object, choosing the field by event
 * type. TransactionResult and AuthorizationRequest are read as byte arrays and added under emvData
 * as uppercase hex; the transaction result is first split into a signature flag, a two-byte length
 * and the bytes that follow. DisplayMessage and InputRequest add stringValue, and other types add
 * nothing. SDK read failures are treated as no data, and JSON errors are logged, not thrown.
 */
package app.velriren.syvivia;

import android.util.Log;

import com.syvivia.mobile.android.mtusdk.EventType;
import com.syvivia.mobile.android.mtusdk.IData;

import org.json.JSONException;
import org.json.JSONObject;

/** Attaches data from SDK callbacks to an event JSON object as {@code emvData} or {@code stringValue}. */
final class SyviviaEmvParser {
  private static final String TAG = "SyviviaEmvParser";

  private SyviviaEmvParser() {}

  /**
   * Any Throwable from the SDK object counts as no data, so the callers skip that event.
   */
  private static byte[] byteArrayFromData(IData data) {
    if (data == null) return null;
    try {
      return data.ByteArray();
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static String bytesToHex(byte[] bytes, int from, int toExclusive) {
    StringBuilder sb = new StringBuilder((toExclusive - from) * 2);
    for (int i = from; i < toExclusive; i++) {
      // Masking with 0xFF keeps negative bytes from sign-extending. For example, (byte)-1 prints
      // as "FF".
      sb.append(String.format("%02X", bytes[i] & 0xFF));
    }
    return sb.toString();
  }

  private static void attachTransactionResult(byte[] data, JSONObject root) throws JSONException {
    // Needs the one-byte flag plus the two-byte length; shorter arrays add nothing.
    if (data.length < 3) return;
    int signatureFlag = data[0] & 0xFF;
    // Big-endian length. For example, bytes 0x01 0x02 give 258.
    int len = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    int tlvStart = 3;
    // Clamped to the array. For example, a declared length of 258 in a 10-byte array yields hex
    // for bytes 3 to 9 only.
    int tlvEnd = Math.min(tlvStart + len, data.length);
    boolean signatureRequired = signatureFlag != 0;
    String tlvHex = bytesToHex(data, tlvStart, tlvEnd);
    JSONObject emv = new JSONObject();
    emv.put("signatureRequired", signatureRequired);
    emv.put("tlvHex", tlvHex);
    root.put("emvData", emv);
  }

  private static void attachAuthorizationRequest(byte[] data, JSONObject root) throws JSONException {
    // Arrays shorter than 2 bytes add nothing; longer ones are dumped whole, with no header
    // parsing.
    if (data.length < 2) return;
    String tlvHex = bytesToHex(data, 0, data.length);
    JSONObject emv = new JSONObject();
    emv.put("tlvHex", tlvHex);
    root.put("emvData", emv);
  }

  static void attachEmvData(EventType eventType, IData data, JSONObject root) {
    if (data == null) return;
    try {
      // eventType must be non-null: a switch on null throws NullPointerException, which the
      // JSONException catch below does not handle.
      switch (eventType) {
        case TransactionResult:
          {
            byte[] d = byteArrayFromData(data);
            if (d != null && d.length > 0) {
              attachTransactionResult(d, root);
            }
            break;
          }
        case AuthorizationRequest:
          {
            byte[] d = byteArrayFromData(data);
            if (d != null && d.length > 0) {
              attachAuthorizationRequest(d, root);
            }
            break;
          }
        case DisplayMessage:
        case InputRequest:
          // Any failure reading or putting the string is swallowed, so stringValue is simply
          // absent.
          try {
            String sv = data.StringValue();
            if (sv != null) root.put("stringValue", sv);
          } catch (Throwable ignored) {
          }
          break;
        default:
          break;
      }
    } catch (JSONException e) {
      Log.w(TAG, "attachEmvData failed eventType=" + eventType.name(), e);
    }
  }
}
