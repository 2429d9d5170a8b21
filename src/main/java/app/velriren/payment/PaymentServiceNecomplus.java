/*
 * Connects each payment call to a separate terminal app and hands the outcome to the caller's
 * callback. attach has to come first, because it stores the React context whose current activity
 * launches the terminal and registers this object for results. startTerminal stores the operation
 * and its callback in two fields, then starts the terminal activity. onActivityResult takes and
 * clears the stored callback and answers it with an error or with the parsed response, whichever
 * operation started last.
 */
package app.velriren.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.velriren.payment.transaction.AuthRequest;
import app.velriren.payment.transaction.CaptureRequest;
import app.velriren.payment.transaction.IndependentRefundRequest;
import app.velriren.payment.transaction.RefundRequest;
import app.velriren.payment.transaction.SaleRequest;
import app.velriren.payment.transaction.TipAdjustmentRequest;
import app.velriren.payment.transaction.TransactionCallbackInterface;
import app.velriren.payment.transaction.TransactionHistoryRequest;
import app.velriren.payment.transaction.VoidRequest;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs every operation in the Necomplus terminal app: the request's fields go out as JSON in an
 * activity started for a result, and the extras that come back are answered through
 * PaymentNecomplusResponse. Any result other than RESULT_OK is an error.
 */
public class PaymentServiceNecomplus implements PaymentServiceInterface, ActivityEventListener {
  private static final String ACTION_REQUEST = "com.necomplus.tpv.transaction.REQUEST";
  private static final String PARAM_OPERATION = "com.necomplus.tpv.transaction.REQUEST.paramsOPERATION";
  private static final String PARAM_DATA = "com.necomplus.tpv.transaction.REQUEST.paramsDATA";
  /**
   * onActivityResult matches on this request code, so results for other activities started from
   * the same host are ignored.
   */
  static final int TERMINAL_REQUEST = 4100;
  private static final String TAG = "PaymentServiceNecomplus";

  /**
   * Stays null until attach; until then every operation fails at once with the no-activity error.
   */
  private ReactApplicationContext reactContext;
  /** The operation waiting for the terminal's answer; a new operation replaces it. */
  private String pendingOperation;
  /**
   * Set just before launch and cleared when a result arrives or the launch throws. While it is
   * null, results with this request code are ignored.
   */
  private TransactionCallbackInterface pendingCallback;

  /** The context is not kept: the terminal is started from the React context's current activity. */
  public PaymentServiceNecomplus(Context context) {
  }

  /** Gives the service the activity to start the terminal from and the results that come back. */
  public void attach(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    // Without this registration, onActivityResult is never called and callbacks are never
    // answered.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public void initialize(String configData, TransactionCallbackInterface callback) {
    // The configuration string is sent unchanged as the data extra; it is not turned into JSON
    // from fields.
    startTerminal("initialize", configData, callback);
  }

  @Override
  public void sale(SaleRequest request, TransactionCallbackInterface callback) {
    startTerminal("sale", request, callback);
  }

  @Override
  public void auth(AuthRequest request, TransactionCallbackInterface callback) {
    startTerminal("auth", request, callback);
  }

  @Override
  public void capture(CaptureRequest request, TransactionCallbackInterface callback) {
    startTerminal("capture", request, callback);
  }

  @Override
  public void closeBatch(TransactionCallbackInterface callback) {
    // Operations with no request send only the operation extra, so PARAM_DATA is absent.
    startTerminal("closeBatch", null, callback);
  }

  @Override
  public void tipAdjustment(TipAdjustmentRequest request, TransactionCallbackInterface callback) {
    startTerminal("tipAdjustment", request, callback);
  }

  @Override
  public void voidTransaction(VoidRequest request, TransactionCallbackInterface callback) {
    // The operation name sent to the terminal is "void", not the method's name.
    startTerminal("void", request, callback);
  }

  @Override
  public void refund(RefundRequest request, TransactionCallbackInterface callback) {
    startTerminal("refund", request, callback);
  }

  @Override
  public void independentRefund(IndependentRefundRequest request, TransactionCallbackInterface callback) {
    startTerminal("independentRefund", request, callback);
  }

  @Override
  public void cancelTransaction(TransactionCallbackInterface callback) {
    startTerminal("cancel", null, callback);
  }

  @Override
  public void getAccessToken(TransactionCallbackInterface callback) {
    startTerminal("accessToken", null, callback);
  }

  @Override
  public void transactions(TransactionHistoryRequest request, TransactionCallbackInterface callback) {
    startTerminal("transactions", request, callback);
  }

  /** request is the raw configuration string, a request object whose public fields are sent, or null. */
  private void startTerminal(String operation, Object request, TransactionCallbackInterface callback) {
    Activity activity = reactContext == null ? null : reactContext.getCurrentActivity();
    if (activity == null) {
      callback.onError(new Exception("no activity available to launch the payment terminal"));
      return;
    }
    try {
      Intent intent = new Intent(ACTION_REQUEST).putExtra(PARAM_OPERATION, operation);
      if (request instanceof String) {
        intent.putExtra(PARAM_DATA, (String) request);
      } else if (request != null) {
        JSONObject data = new JSONObject();
        // getFields lists only public fields, including inherited ones. For example, an object
        // whose only public fields are amount = 1000 and note = "x" sends
        // {"amount":1000,"note":"x"}. JSONObject.put with a null value removes the key, so null
        // fields are left out.
        for (Field field : request.getClass().getFields()) {
          data.put(field.getName(), field.get(request));
        }
        intent.putExtra(PARAM_DATA, data.toString());
      }
      // Stored before the launch so that the result, which arrives later on the activity, finds
      // the operation and its callback.
      pendingOperation = operation;
      pendingCallback = callback;
      Log.w(TAG, "starting terminal for " + operation);
      activity.startActivityForResult(intent, TERMINAL_REQUEST);
    } catch (Exception e) {
      // A failed launch, such as an ActivityNotFoundException when no app handles ACTION_REQUEST,
      // clears the callback so that a later result with this code is ignored.
      pendingCallback = null;
      callback.onError(e);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != TERMINAL_REQUEST || pendingCallback == null) return;
    // The callback is taken and cleared before it is answered, so a repeated result cannot answer
    // it twice. pendingOperation is kept because the messages below use it.
    TransactionCallbackInterface callback = pendingCallback;
    pendingCallback = null;
    Bundle extras = data == null ? null : data.getExtras();
    PaymentBundleLog.extras(TAG, pendingOperation + " result " + resultCode, extras);
    if (resultCode != Activity.RESULT_OK) {
      // A non-OK result with no data also reaches this point with null extras, and then the
      // message is, for example, "sale cancelled".
      String message = extras == null ? null : extras.getString(PaymentNecomplusResponse.PARAM_MESSAGE);
      callback.onError(new Exception(message != null ? message : pendingOperation + " cancelled"));
      return;
    }
    HashMap<String, Object> response;
    try {
      // An exception from fromExtras goes to onError, so onSuccess only ever receives a map that
      // fromExtras returned.
      response = PaymentNecomplusResponse.fromExtras(extras);
    } catch (Exception e) {
      callback.onError(e);
      return;
    }
    callback.onSuccess(response);
  }

  @Override
  public void onNewIntent(Intent intent) {}
}
