/*
 * Plain public-field holder for a tip adjustment's outcome: approved tip as a long, the original
 * identifiers under ori* names, order id and a result code with message.
 */
package app.velriren.payment.transaction;

public class TipAdjustmentResponse {

    public String currency;
    public long approvedTip;
    /**
     * Named ori*, not original* as in TipAdjustmentRequest, so code copying fields across must map
     * each name by hand.
     */
    public String oriTransactionId;
    public String oriApprovalCode;
    public String oriRetrievalReferenceNum;
    public String orderId;
    public String resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        return "TipAdjustmentResponse{" +
                "currency='" + currency + '\'' +
                ", approvedTip=" + approvedTip +
                ", oriTransactionId='" + oriTransactionId + '\'' +
                ", oriApprovalCode='" + oriApprovalCode + '\'' +
                ", oriRetrievalReferenceNum='" + oriRetrievalReferenceNum + '\'' +
                ", orderId='" + orderId + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultMessage='" + resultMessage + '\'' +
                '}' + " ";
    }
}
