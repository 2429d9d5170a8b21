/*
 * Plain public-field holder for an unlinked refund's outcome: approved amount as a long, its own
 * transactionId, approvalCode and retrievalReferenceNum, order id and a result code with message;
 * it has no card fields.
 */
package app.velriren.payment.transaction;

public class IndependentRefundResponse {

    public String currency;
    public long approvedAmount;
    public String transactionId;
    public String approvalCode;
    public String retrievalReferenceNum;
    public String orderId;
    public String resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        // Prints every field, strings quoted, with one trailing space.
        return "IndependentRefundResponse{" +
                "currency='" + currency + '\'' +
                ", approvedAmount=" + approvedAmount +
                ", transactionId='" + transactionId + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", retrievalReferenceNum='" + retrievalReferenceNum + '\'' +
                ", orderId='" + orderId + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultMessage='" + resultMessage + '\'' +
                '}' + " ";
    }
}
