/*
 * Parses a capture request from a JSON string: the amounts to settle plus four original* reference
 * strings.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureRequest {

    public String currency;
    public double amount;
    public double tax;
    public double tip;
    public double surcharge;
    public String originalOrderId;
    public String originalTransactionId;
    public String originalApprovalCode;
    public String originalRetrievalReferenceNum;
    public String reference;

    /**
     * Every key except reference is required and JSONObject throws JSONException on the first
     * missing one, so tip and surcharge must be sent even when zero, for example "tip": 0. The
     * JSON text itself must parse as an object or the constructor throws before reading any field.
     */
    public CaptureRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);

        this.currency = body.getString("currency");
        this.amount = body.getDouble("amount");
        this.tax = body.getDouble("tax");
        this.tip = body.getDouble("tip");
        this.surcharge = body.getDouble("surcharge");
        this.originalOrderId = body.getString("originalOrderId");
        this.originalTransactionId = body.getString("originalTransactionId");
        this.originalApprovalCode = body.getString("originalApprovalCode");
        this.originalRetrievalReferenceNum = body.getString("originalRetrievalReferenceNum");
        // reference stays null when the key is absent.
        this.reference = body.has("reference") ? body.getString("reference") : null;
    }

    @Override
    public String toString() {
        // Logs under the label PurchaseRequest and leaves out reference.
        return "PurchaseRequest{" +
                "'currency='" + currency + '\'' +
                ", amount=" + amount +
                ", tip=" + tip +
                ", surcharge=" + surcharge +
                ", tax=" + tax +
                ", originalOrderId=" + originalOrderId +
                ", originalTransactionId='" + originalTransactionId +
                ", originalApprovalCode='" + originalApprovalCode +
                ", originalRetrievalReferenceNum='" + originalRetrievalReferenceNum + '\'' +
                '}' + " ";
    }
}
