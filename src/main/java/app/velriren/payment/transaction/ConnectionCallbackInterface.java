/*
 * Callback pair with no data on success and an exception on failure.
 */
package app.velriren.payment.transaction;

public interface ConnectionCallbackInterface {
    void onSuccess();

    void onError(Exception exception);
}
