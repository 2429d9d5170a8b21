/*
 * Declares the operations a card payment provider exposes: setup, sale, pre-authorization and
 * capture, batch close, tip adjustment, void, linked and unlinked refunds, cancel, token fetch and
 * history query. Every method returns void and reports its outcome only through the
 * TransactionCallbackInterface it is given, as a map on success or an exception on error, so
 * callers must not expect a result from the call itself.
 */
package app.velriren.payment;

import app.velriren.payment.transaction.AuthRequest;
import app.velriren.payment.transaction.CaptureRequest;
import app.velriren.payment.transaction.IndependentRefundRequest;
import app.velriren.payment.transaction.RefundRequest;
import app.velriren.payment.transaction.SaleRequest;
import app.velriren.payment.transaction.TipAdjustmentRequest;
import app.velriren.payment.transaction.TransactionCallbackInterface;
import app.velriren.payment.transaction.TransactionHistoryRequest;
import app.velriren.payment.transaction.VoidRequest;

public interface PaymentServiceInterface {

    /**
     * Takes its configuration as an opaque string; the interface sets no format for it.
     */
    void initialize(String configData, TransactionCallbackInterface callback);

    void sale(SaleRequest request, TransactionCallbackInterface callback);

    void auth(AuthRequest request, TransactionCallbackInterface callback);

    void capture(CaptureRequest request, TransactionCallbackInterface callback);

    void closeBatch(TransactionCallbackInterface callback);

    void tipAdjustment(TipAdjustmentRequest request, TransactionCallbackInterface callback);

    void voidTransaction(VoidRequest request, TransactionCallbackInterface callback);

    void refund(RefundRequest request, TransactionCallbackInterface callback);

    void independentRefund(IndependentRefundRequest request, TransactionCallbackInterface callback);

    void cancelTransaction(TransactionCallbackInterface callback);

    void getAccessToken(TransactionCallbackInterface callback);

    void transactions(TransactionHistoryRequest request, TransactionCallbackInterface callback);
}
