/*
 * Parses a refund tied to an earlier transaction from a JSON string; only the four original*
 * identifiers are required, and every other field has a default.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundRequest {

    public String originalOrderId;
    public String originalTransactionId;
    public String originalApprovalCode;
    public String originalRetrievalReferenceNum;
    public String reference;
    public String version;
    public String bankId;
    public double amount;
    public String currency;

    public RefundRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        // Any of these four keys missing throws JSONException before the optional fields are read.
        this.originalOrderId = body.getString("originalOrderId");
        this.originalTransactionId = body.getString("originalTransactionId");
        this.originalApprovalCode = body.getString("originalApprovalCode");
        this.originalRetrievalReferenceNum = body.getString("originalRetrievalReferenceNum");
        this.reference = body.has("reference") ? body.getString("reference") : null;
        this.version = body.has("version") ? body.getString("version") : null;
        this.bankId = body.has("bankId") ? body.getString("bankId") : null;
        // A missing amount becomes 0.0, so a request without it cannot be told apart from an
        // explicit zero.
        this.amount = body.has("amount") ? body.getDouble("amount") : 0.0;
        // has alone is true for a key set to JSON null, so the added isNull test maps "currency":
        // null to Java null, the same as an absent key.
        this.currency = body.has("currency") && !body.isNull("currency") ? body.getString("currency") : null;
    }

    @Override
    public String toString() {
        // currency is not printed even though it is parsed.
        return "RefundRequest{" +
                "originalOrderId='" + originalOrderId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", originalApprovalCode=" + originalApprovalCode + '\'' +
                ", originalRetrievalReferenceNum=" + originalRetrievalReferenceNum +
                ", reference='" + reference + '\'' +
                ", version='" + version + '\'' +
                ", bankId='" + bankId + '\'' +
                ", amount=" + amount +
                '}' + " ";
    }
}
