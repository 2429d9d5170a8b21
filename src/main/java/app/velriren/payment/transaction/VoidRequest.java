/*
 * Parses a void of an earlier transaction from a JSON string: four original* identifiers, currency
 * and amount, optional fee components, a void type, the key, bin and aid strings, and three
 * optional trailing fields.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class VoidRequest {

    public String originalOrderId;
    public String originalTransactionId;
    public String originalApprovalCode;
    public String originalRetrievalReferenceNum;
    public String currency;
    public double amount;
    public double tip;
    public double cashback;
    public double surcharge;
    public double tax;
    public double merchantFee;
    public String voidType;
    public String key;
    public String bin;
    public String aid;
    public String version;
    public String bankId;
    public String reference;

    public VoidRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        // The four original* identifiers, currency and amount are required; the first missing key
        // throws JSONException.
        this.originalOrderId = body.getString("originalOrderId");
        this.originalTransactionId = body.getString("originalTransactionId");
        this.originalApprovalCode = body.getString("originalApprovalCode");
        this.originalRetrievalReferenceNum = body.getString("originalRetrievalReferenceNum");
        this.currency = body.getString("currency");
        this.amount = body.getDouble("amount");
        // optDouble gives 0.0 when a component is absent or not numeric, so a payload with only
        // amount reads tip, cashback, surcharge, tax and merchantFee as 0.0; unlike in SaleRequest
        // these need not be sent.
        this.tip = body.optDouble("tip", 0.0);
        this.cashback = body.optDouble("cashback", 0.0);
        this.surcharge = body.optDouble("surcharge", 0.0);
        this.tax = body.optDouble("tax", 0.0);
        this.merchantFee = body.optDouble("merchantFee", 0.0);
        // voidType, key, bin and aid are required again after the optional amounts; their order
        // here decides which missing key the exception reports first.
        this.voidType = body.getString("voidType");
        this.key = body.getString("key");
        this.bin = body.getString("bin");
        this.aid = body.getString("aid");
        // version, bankId and reference are optional and stay null when absent.
        this.version = body.has("version") ? body.getString("version") : null;
        this.bankId = body.has("bankId") ? body.getString("bankId") : null;
        this.reference = body.has("reference") ? body.getString("reference") : null;
    }

    @Override
    public String toString() {
        // Prints every parsed field, reference included, with one trailing space.
        return "VoidRequest{" +
                "originalOrderId='" + originalOrderId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", originalApprovalCode=" + originalApprovalCode + '\'' +
                ", originalRetrievalReferenceNum=" + originalRetrievalReferenceNum +
                ", voidType='" + voidType + '\'' +
                ", currency='" + currency + '\'' +
                ", amount=" + amount +
                ", tip=" + tip +
                ", cashback=" + cashback +
                ", surcharge=" + surcharge +
                ", tax=" + tax +
                ", merchantFee=" + merchantFee + '\'' +
                ", key='" + key + '\'' +
                ", bin='" + bin + '\'' +
                ", aid='" + aid + '\'' +
                ", version='" + version + '\'' +
                ", bankId='" + bankId + '\'' +
                ", reference='" + reference + '\'' +
                '}' + " ";
    }
}
