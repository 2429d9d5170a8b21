/*
 * Parses a tip change on an earlier transaction from a JSON string: four original* identifiers,
 * currency and a single amount.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class TipAdjustmentRequest {

    public String originalOrderId;
    public String originalTransactionId;
    public String originalApprovalCode;
    public String originalRetrievalReferenceNum;
    public String currency;
    public double amount;
    public String reference;

    /**
     * All keys but reference are required and a missing one throws JSONException; reference stays
     * null when absent.
     */
    public TipAdjustmentRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        this.originalOrderId = body.getString("originalOrderId");
        this.originalTransactionId = body.getString("originalTransactionId");
        this.originalApprovalCode = body.getString("originalApprovalCode");
        this.originalRetrievalReferenceNum = body.getString("originalRetrievalReferenceNum");
        this.currency = body.getString("currency");
        // amount is the only money field; the class reads no separate tip key.
        this.amount = body.getDouble("amount");
        this.reference = body.has("reference") ? body.getString("reference") : null;
    }

    @Override
    public String toString() {
        // Ends at the closing brace with no trailing space, unlike most other toString methods
        // here, and leaves reference out.
        return "TipAdjustmentRequest{" +
                "originalOrderId='" + originalOrderId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", originalApprovalCode='" + originalApprovalCode + '\'' +
                ", originalRetrievalReferenceNum='" + originalRetrievalReferenceNum + '\'' +
                ", currency='" + currency + '\'' +
                ", amount=" + amount +
                '}';
    }
}
