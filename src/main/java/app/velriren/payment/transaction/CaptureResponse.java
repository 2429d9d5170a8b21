/*
 * Holds the outcome of a capture as public fields with no logic: approved amount, tip, surcharge
 * and tax as longs, card details, the original identifiers, the order id and a result code with
 * message.
 */
package app.velriren.payment.transaction;

public class CaptureResponse {

    public String currency;
    public long approvedAmount;
    public long approvedTip;
    public long approvedSurcharge;
    public long approvedTax;
    public String cardType;
    public String cardName;
    public String maskedPan;
    /**
     * Only the original* identifiers are kept here; unlike AuthResponse there is no transactionId,
     * approvalCode or retrievalReferenceNum of its own.
     */
    public String originalTransactionId;
    public String originalApprovalCode;
    public String originalRetrievalReferenceNum;
    public String orderId;
    public String resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        // Prints all fields with one trailing space after the closing brace.
        return "CaptureResponse{" +
                "currency='" + currency + '\'' +
                ", approvedAmount=" + approvedAmount +
                ", approvedTip=" + approvedTip +
                ", approvedSurcharge=" + approvedSurcharge +
                ", approvedTax=" + approvedTax +
                ", cardType='" + cardType + '\'' +
                ", cardName='" + cardName + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", originalApprovalCode='" + originalApprovalCode + '\'' +
                ", originalRetrievalReferenceNum='" + originalRetrievalReferenceNum + '\'' +
                ", orderId='" + orderId + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultMessage='" + resultMessage + '\'' +
                '}' + " ";
    }
}
