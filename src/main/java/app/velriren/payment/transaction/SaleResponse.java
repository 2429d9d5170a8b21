/*
 * Holds the outcome of a sale as public fields with no logic. Each amount of SaleRequest except
 * taxSecondary has a long approved counterpart here, next to the transaction identifiers, card
 * details, order id and a result code with message.
 */
package app.velriren.payment.transaction;

public class SaleResponse {

    public String currency;
    /**
     * Longs here against doubles in SaleRequest; no conversion between them happens in this class.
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
        return "SaleResponse{" +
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
