/*
 * React Native module that forwards payment calls from JS to a PaymentServiceInterface chosen by
 * name in initializeService, and turns each result into a callback map. sale, auth, void, refund,
 * independentRefund, tipAdjustment, capture and closeBatch go through runGuardedTransaction, which
 * starts PaymentGuardService, runs the request and stops the guard with the returned generation
 * when the first result or exception arrives. transactions, getAccessToken and cancelTransaction
 * call the service directly with no guard, and three methods expose the guard's start, stop and
 * configure to JS. initializeService must run first. Errors reach JS as {resultCode:"error",
 * resultMessage}.
 */
package app.velriren.payment;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import app.velriren.common.Utilities;
import app.velriren.payment.transaction.AuthRequest;
import app.velriren.payment.transaction.CaptureRequest;
import app.velriren.payment.transaction.IndependentRefundRequest;
import app.velriren.payment.transaction.RefundRequest;
import app.velriren.payment.transaction.SaleRequest;
import app.velriren.payment.transaction.TipAdjustmentRequest;
import app.velriren.payment.transaction.TransactionCallbackInterface;
import app.velriren.payment.transaction.TransactionHistoryRequest;
import app.velriren.payment.transaction.VoidRequest;
import app.velriren.services.PaymentGuardService;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentModule extends ReactContextBaseJavaModule {
  /**
   * Null until initializeService sets it, and reset to null when initialization throws
   * synchronously. Of the service calls, only getAccessToken checks for null first; in the others
   * a null service throws inside their try and comes back as an error callback.
   */
  private PaymentServiceInterface paymentService = null;

  private final ReactApplicationContext reactApplicationContext;
  private Handler handler;
  private static final String TAG = "PaymentModule";

  PaymentModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactApplicationContext = reactContext;
  }

  @Override
  public String getName() {
    return "PaymentModule";
  }

  @ReactMethod
  void getActivityName(Callback callback) {
    Activity activity = getCurrentActivity();
    // With no current activity, the callback is never invoked.
    if (activity != null) {
      callback.invoke(activity.getClass().getSimpleName());
    }
  }

  @ReactMethod
  void startPaymentGuard(String payload, Callback callback) {
    try {
      // The generation returned by start is not passed back to JS, so stopPaymentGuard below uses
      // the stop overload that takes no generation.
      PaymentGuardService.start(reactApplicationContext, payload);
      HashMap<String, Object> response = new HashMap<>();
      response.put("started", true);
      invokeSuccessCallback(callback, response);
    } catch (Exception e) {
      invokeErrorCallback(callback, e);
    }
  }

  @ReactMethod
  void stopPaymentGuard(String payload, Callback callback) {
    try {
      PaymentGuardService.stop(reactApplicationContext, payload);
      HashMap<String, Object> response = new HashMap<>();
      response.put("stopped", true);
      invokeSuccessCallback(callback, response);
    } catch (Exception e) {
      // A failed stop is logged but still reported to JS as stopped:true, exactly like a
      // successful one.
      Log.e(TAG, "stopPaymentGuard failed", e);
      HashMap<String, Object> response = new HashMap<>();
      response.put("stopped", true);
      invokeSuccessCallback(callback, response);
    }
  }

  @ReactMethod
  void configurePaymentGuard(String payload, Callback callback) {
    try {
      PaymentGuardService.configure(reactApplicationContext, payload);
      HashMap<String, Object> response = new HashMap<>();
      response.put("configured", true);
      invokeSuccessCallback(callback, response);
    } catch (Exception e) {
      invokeErrorCallback(callback, e);
    }
  }

  @ReactMethod
  void initializeService(String name, String payload, Callback callback) {
    Log.w(TAG, "initialize PaymentModule");
    
    try {
      // The service is created once per module instance; later calls take the else branch
      // regardless of name or payload. If attach or initialize throws, the catch below drops it.
      if(paymentService == null) {
        paymentService = PaymentServiceManager.getPaymentFromType(getCurrentActivity(), name);
        // Services that need the React context expose an optional attach(ReactApplicationContext).
        try {
          // getMethod finds only public methods, so attach must be public to be called. A service
          // without it just skips this step.
          paymentService.getClass().getMethod("attach", ReactApplicationContext.class).invoke(paymentService, reactApplicationContext);
        } catch (NoSuchMethodException ignored) {
        }
        // If initialize reports failure through onError rather than by throwing, paymentService
        // stays set. Later calls then take the else branch.
        paymentService.initialize(payload, new TransactionCallbackInterface() {
          @Override
          public void onSuccess(HashMap<String, Object> value) {
            invokeSuccessCallback(callback, value);
          }

          @Override
          public void onError(Exception e) {
            invokeErrorCallback(callback, e);
          }
        });
      } else {
        // JS receives a single null argument here instead of a result map.
        callback.invoke(new Object[] {null});
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
      paymentService = null;

      invokeErrorCallback(callback, e);
    }
  }

  /**
   * Lets the lambdas below throw checked exceptions, for example from the request constructors, so
   * they land in runGuardedTransaction's catch.
   */
  private interface GuardedPaymentOperation {
    void run(TransactionCallbackInterface callback) throws Exception;
  }

  private void runGuardedTransaction(
      String operationName,
      String payload,
      Callback callback,
      GuardedPaymentOperation operation
  ) {
    // Built without escaping. For example, "sale" gives {"operation":"sale"}. Stop always uses
    // this string; start uses it only when payload is null, as for closeBatch.
    String guardPayload = "{\"operation\":\"" + operationName + "\"}";
    // Stays 0 if start throws, so the catch then stops the guard with generation 0.
    int generation = 0;
    // First of onSuccess/onError wins; later calls are only logged, so the guard stops once and
    // the JS callback, which React Native allows to be invoked only once, fires once. An exception
    // thrown after either of them is only logged too.
    final AtomicBoolean settled = new AtomicBoolean(false);
    try {
      Log.w(TAG, "PaymentGuard start for operation=" + operationName);
      generation = PaymentGuardService.start(
          reactApplicationContext,
          payload == null ? guardPayload : payload
      );

      // Copied into a final local so the anonymous callback can capture it.
      final int paymentGuardGeneration = generation;
      operation.run(new TransactionCallbackInterface() {
        @Override
        public void onSuccess(HashMap<String, Object> value) {
          if (!settled.compareAndSet(false, true)) {
            Log.w(TAG, "ignoring duplicate success for operation=" + operationName);
            return;
          }
          stopPaymentGuardSafely(operationName, guardPayload, "success", paymentGuardGeneration);
          invokeSuccessCallback(callback, value);
        }

        @Override
        public void onError(Exception e) {
          if (!settled.compareAndSet(false, true)) {
            Log.w(TAG, "ignoring duplicate error for operation=" + operationName);
            return;
          }
          stopPaymentGuardSafely(operationName, guardPayload, "error", paymentGuardGeneration);
          invokeErrorCallback(callback, e);
        }
      });
    } catch (Exception e) {
      if (!settled.compareAndSet(false, true)) {
        Log.w(TAG, "ignoring exception after the result for operation=" + operationName, e);
        return;
      }
      // Reached when start or operation.run throws before any result has settled the transaction.
      stopPaymentGuardSafely(operationName, guardPayload, "exception", generation);
      Log.e(TAG, e.toString());
      invokeErrorCallback(callback, e);
    }
  }

  /**
   * Stop errors are only logged, so the JS callback that follows still fires.
   */
  private void stopPaymentGuardSafely(
      String operationName,
      String guardPayload,
      String reason,
      int generation
  ) {
    try {
      Log.w(TAG, "PaymentGuard stop for operation=" + operationName + " reason=" + reason + " generation=" + generation);
      PaymentGuardService.stop(reactApplicationContext, guardPayload, generation);
    } catch (Exception stopError) {
      Log.e(TAG, "PaymentGuard stop failed operation=" + operationName + " reason=" + reason, stopError);
    }
  }

  @ReactMethod
  void sale(String payload, Callback callback) {
    // The full request JSON goes both to the guard start and to SaleRequest.
    runGuardedTransaction("sale", payload, callback, transactionCallback -> {
      SaleRequest request = new SaleRequest(payload);
      paymentService.sale(request, transactionCallback);
    });
  }

  @ReactMethod
  void auth(String payload, Callback callback) {
    runGuardedTransaction("auth", payload, callback, transactionCallback -> {
      AuthRequest request = new AuthRequest(payload);
      paymentService.auth(request, transactionCallback);
    });
  }

  @ReactMethod
  void voidTransaction(String payload, Callback callback) {
    runGuardedTransaction("void", payload, callback, transactionCallback -> {
      VoidRequest request = new VoidRequest(payload);
      paymentService.voidTransaction(request, transactionCallback);
    });
  }

  @ReactMethod
  void refund(String payload, Callback callback) {
    runGuardedTransaction("refund", payload, callback, transactionCallback -> {
      RefundRequest request = new RefundRequest(payload);
      paymentService.refund(request, transactionCallback);
    });
  }

  @ReactMethod
  void independentRefund(String payload, Callback callback) {
    runGuardedTransaction("independentRefund", payload, callback, transactionCallback -> {
      IndependentRefundRequest request = new IndependentRefundRequest(payload);
      paymentService.independentRefund(request, transactionCallback);
    });
  }

  @ReactMethod
  void tipAdjustment(String payload, Callback callback) {
    runGuardedTransaction("tipAdjustment", payload, callback, transactionCallback -> {
      TipAdjustmentRequest request = new TipAdjustmentRequest(payload);
      paymentService.tipAdjustment(request, transactionCallback);
    });
  }

  @ReactMethod
  void capture(String payload, Callback callback) {
    runGuardedTransaction("capture", payload, callback, transactionCallback -> {
      CaptureRequest request = new CaptureRequest(payload);
      paymentService.capture(request, transactionCallback);
    });
  }

  @ReactMethod
  void closeBatch(Callback callback) {
    // A null payload makes the guard start with {"operation":"closeBatch"}.
    runGuardedTransaction("closeBatch", null, callback, transactionCallback -> {
      paymentService.closeBatch(transactionCallback);
    });
  }

  @ReactMethod
  void transactions(String payload, Callback callback) {
    try {
      // Runs without a guard, and a null paymentService throws here into the catch below.
      TransactionHistoryRequest request = new TransactionHistoryRequest(payload);

      paymentService.transactions(request, new TransactionCallbackInterface() {
        @Override
        public void onSuccess(HashMap<String, Object> value) {
          invokeSuccessCallback(callback, value);
        }

        @Override
        public void onError(Exception e) {
          invokeErrorCallback(callback, e);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, e.toString());

      invokeErrorCallback(callback, e);
    }
  }

  @ReactMethod
  void getAccessToken(Callback callback) {
    try {
      // Reports missing initialization as a normal error map instead of relying on a thrown
      // exception.
      if (paymentService == null) {
        invokeErrorCallback(callback, new Exception("access token is not available"));
        return;
      }
      paymentService.getAccessToken(new TransactionCallbackInterface() {
        @Override
        public void onSuccess(HashMap<String, Object> value) {
          invokeSuccessCallback(callback, value);
        }

        @Override
        public void onError(Exception e) {
          invokeErrorCallback(callback, e);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, e.toString());
      invokeErrorCallback(callback, e);
    }
  }

  @ReactMethod
  void cancelTransaction(Callback callback) {
    try {
      // A null paymentService throws here and is reported through the catch below.
      paymentService.cancelTransaction(new TransactionCallbackInterface() {
        @Override
        public void onSuccess(HashMap<String, Object> value) {
          invokeSuccessCallback(callback, value);
        }

        @Override
        public void onError(Exception e) {
          invokeErrorCallback(callback, e);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, e.toString());

      invokeErrorCallback(callback, e);
    }
  }

  /**
   * If converting the map fails, the same callback receives an error map instead, so JS always
   * gets exactly one of the two.
   */
  private void invokeSuccessCallback(Callback callback, HashMap<String, Object> value) {
    try {
      callback.invoke(Utilities.convertMapToWritableMap(value));
    } catch (Exception e) {
      Log.e(TAG, "failed to convert payment response", e);
      callback.invoke(buildPaymentError(e));
    }
  }

  private void invokeErrorCallback(Callback callback, Exception e) {
    Log.e(TAG, "payment callback error", e);
    callback.invoke(buildPaymentError(e));
  }

  private WritableMap buildPaymentError(Exception e) {
    HashMap<String, Object> response = new HashMap<>();
    // For example, new Exception("declined") gives {resultCode:"error", resultMessage:"declined"}.
    // A null exception or null message falls back to "payment module error".
    response.put("resultCode", "error");
    response.put(
        "resultMessage",
        e != null && e.getMessage() != null ? e.getMessage() : "payment module error"
    );
    return Utilities.convertMapToWritableMap(response);
  }

}
