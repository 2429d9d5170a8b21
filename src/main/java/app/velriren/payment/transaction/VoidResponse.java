/*
 * Holds the outcome of a void as public fields with no logic, with the same fields as
 * SaleResponse: approved amount, tip, surcharge, tax, merchant fee and cashback as longs,
 * transaction identifiers, card details, order id and a result code with message.
 */
package app.velriren.payment.transaction;

public class VoidResponse {

    public String currency;
    /**
     * Approved components are longs while VoidRequest sends doubles; nothing in this class
     * converts between them.
     */
    public long approvedAmount;
    public long approvedTip;
    public long approvedSurcharge;
    public long approvedTax;
    public long approvedMerchantFee;
    public long approvedCashback;
    public String transactionId;
    public String approvalCode;
    public String retrievalReferenceNum;
    public String cardType;
    public String cardName;
    public String maskedPan;
    public String orderId;
    public String resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        // Prints every field, strings quoted, with one trailing space.
        return "VoidResponse{" +
                "currency='" + currency + '\'' +
                ", approvedAmount=" + approvedAmount +
                ", approvedTip=" + approvedTip +
                ", approvedSurcharge=" + approvedSurcharge +
                ", approvedTax=" + approvedTax +
                ", approvedMerchantFee=" + approvedMerchantFee +
                ", approvedCashback=" + approvedCashback +
                ", transactionId='" + transactionId + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", retrievalReferenceNum='" + retrievalReferenceNum + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardName='" + cardName + '\'' +
                ", maskedPan='" + maskedPan + '\'' +
                ", orderId='" + orderId + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", resultMessage='" + resultMessage + '\'' +
                '}' + " ";
    }
}
