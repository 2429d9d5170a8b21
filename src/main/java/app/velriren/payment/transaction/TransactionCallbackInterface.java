/*
 * Callback pair: result data as a string-keyed map, or an exception.
 */
package app.velriren.payment.transaction;

import java.util.HashMap;

public interface TransactionCallbackInterface {
    void onSuccess(HashMap<String, Object> mapData);

    void onError(Exception exception);
}
