package app.velriren.mastercard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.velriren.services.PaymentGuardService;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class MastercardModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Set by sale before any check, so invokeError can report early failures through it. It is
   * nulled after each invoke, so a late activity result or a second error finds nothing to call.
   */
  private Callback callback;
  private final ReactApplicationContext reactApplicationContext;
  private static final String TAG = "MastercardModule";
  /**
   * Used as the guard payload on start only when sale receives a null payload; stopPaymentGuard
   * always sends this value.
   */
  private static final String GUARD_PAYLOAD =
      "{\"operation\":\"mastercard-sale\",\"provider\":\"cloudcommerce\"}";
  /**
   * Ties onActivityResult back to the launch in sale; results carrying any other request code are
   * ignored.
   */
  private static final int CLOUD_COMMERCE_ACTION_RESULT = 3000;
  /**
   * paymentGuardActive makes each started guard stop at most once. paymentGuardGeneration holds
   * the value returned by PaymentGuardService.start and is handed back to stop.
   */
  private boolean paymentGuardActive = false;
  private int paymentGuardGeneration = 0;


  MastercardModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactApplicationContext = reactContext;
    // needed to receive activity results
    reactApplicationContext.addActivityEventListener(this);

  }

  @Override
  public String getName() {
    return "MastercardModule";
  }

  @ReactMethod
  void getActivityName(Callback callback){
    // With no current activity, the callback is never invoked.
    Activity activity = getCurrentActivity();
    if(activity != null) {
      callback.invoke(activity.getClass().getSimpleName());
    }
  }

  @ReactMethod
  void sale(String payload, Callback callback){
    Log.w(TAG, "Launching CloudCommerce sale");
    this.callback = callback;

    Activity activity = getCurrentActivity();
    if (activity == null) {
      Log.e(TAG, "no activity");
      invokeError("no activity available to launch CloudCommerce");
      return;
    }

    Uri deeplinkUri = Uri.parse("cloud_payment://cloudcommerce/json:" + payload);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(deeplinkUri);

    // resolveActivity returns null when no installed app handles the link, so the guard is never
    // started in that case.
    if (intent.resolveActivity(activity.getPackageManager()) == null) {
      Log.e(TAG, "CloudCommerce activity not found for cloud_payment scheme");
      invokeError("CloudCommerce app not installed or unavailable");
      return;
    }

    try {
      // The guard starts before the launch so that it covers the handoff. startPaymentGuard
      // catches its own errors, so a failed guard start doesn't block the launch; it only leaves
      // the active flag false.
      startPaymentGuard(payload);
      activity.startActivityForResult(intent, CLOUD_COMMERCE_ACTION_RESULT);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "failed to start CloudCommerce activity", e);
      // invokeError calls stopPaymentGuard again, but that second call returns at once because
      // this one has already cleared the flag.
      stopPaymentGuard();
      invokeError("CloudCommerce app not installed or unavailable");
    } catch (Exception e) {
      Log.e(TAG, "failed to start CloudCommerce payment", e);
      stopPaymentGuard();
      invokeError("failed to start CloudCommerce payment");
    }
  }

  /**
   * Uses the caller's payload when it is non-null and GUARD_PAYLOAD otherwise.
   */
  private void startPaymentGuard(String payload) {
    try {
      paymentGuardGeneration = PaymentGuardService.start(
          reactApplicationContext,
          payload == null ? GUARD_PAYLOAD : payload
      );
      // Set only after start returns, so a start that throws leaves stopPaymentGuard a no-op.
      paymentGuardActive = true;
      Log.w(TAG, "PaymentGuard started for CloudCommerce handoff generation=" + paymentGuardGeneration);
    } catch (Exception e) {
      Log.e(TAG, "PaymentGuard start failed", e);
    }
  }

  private void stopPaymentGuard() {
    if (!paymentGuardActive) return;
    // Cleared before calling stop, so a stop that throws is not retried by later calls.
    paymentGuardActive = false;
    try {
      PaymentGuardService.stop(
          reactApplicationContext,
          GUARD_PAYLOAD,
          paymentGuardGeneration
      );
      Log.w(TAG, "PaymentGuard stopped after CloudCommerce handoff generation=" + paymentGuardGeneration);
    } catch (Exception e) {
      Log.e(TAG, "PaymentGuard stop failed", e);
    }
  }

  private void invokeError(String message) {
    stopPaymentGuard();
    // The guard is still stopped even when no callback is pending.
    if (callback == null) return;

    WritableMap result = Arguments.createMap();
    result.putString("error", message);
    callback.invoke(result);
    callback = null;
  }


  /**
   * This is invoked after the Activity returns with an intent.
   */
  @Override
  public void onActivityResult(
      Activity activity,
      int requestCode,
      int resultCode,
      Intent intent) {
    Log.w(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);

    // Both checks are needed: once invokeError has consumed the callback, a later result for code
    // 3000 is dropped without touching the guard.
    if (requestCode == CLOUD_COMMERCE_ACTION_RESULT && callback != null) {
      stopPaymentGuard();
      WritableMap wm = Arguments.createMap();
      // When the intent or its extras are missing, JS receives an empty map rather than an error.
      // If the extras lack "response", the map holds a null response.
      if (intent != null && intent.getExtras() != null) {
        String response = intent.getStringExtra("response");
        Log.w(TAG, "CloudCommerce sale result received");
        wm.putString("response", response);
      }

      callback.invoke(wm);
      callback = null;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {}

  @Override
  public void onUserLeaveHint(Activity activity) {
    // Delegates to the interface's default implementation.
    ActivityEventListener.super.onUserLeaveHint(activity);
  }
}
