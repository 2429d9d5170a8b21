/*
 * Holds the result of a pre-authorization as plain public fields with no parsing or checks;
 * approved amount and tax are longs, unlike the double amounts of AuthRequest.
 */
package app.velriren.payment.transaction;

public class AuthResponse {

    public String currency;
    public long approvedAmount;
    public long approvedTax;
    public String cardType;
    public String cardName;
    /**
     * maskedPan is stored and printed as given; this class does no masking itself.
     */
    public String maskedPan;
    public String authCode;
    public String transactionId;
    public String approvalCode;
    public String retrievalReferenceNum;
    public String orderId;
    public String resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        // Renders every field, quoting the string ones, followed by two trailing spaces.
        return "AuthResponse{" +
                "currency='" + currency + '\'' +
                ", approvedAmount=" + approvedAmount +
                ", approvedTax=" + approvedTax +
                ", cardType='" + cardType + '\'' +
                ", cardName='" + cardName + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", authCode='" + authCode + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", retrievalReferenceNum='" + retrievalReferenceNum + '\'' +
                ", orderId='" + orderId + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultMessage='" + resultMessage + '\'' +
                '}' + "  ";
    }
}
