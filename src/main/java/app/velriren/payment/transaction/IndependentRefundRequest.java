/*
 * Parses a refund that carries no original-transaction identifiers, only refund type, currency and
 * amount.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class IndependentRefundRequest {

    public String refundType;
    public String currency;
    public double amount;
    public String reference;

    /**
     * refundType, currency and amount are required and throw JSONException if missing; reference
     * is optional and stays null.
     */
    public IndependentRefundRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);

        this.currency = body.getString("currency");
        this.amount = body.getDouble("amount");
        this.refundType = body.getString("refundType");
        this.reference = body.has("reference") ? body.getString("reference") : null;
    }

    @Override
    public String toString() {
        // Leaves reference out of the printed form.
        return "IndependentRefundRequest{" +
                "refundType='" + refundType + '\'' +
                ", currency='" + currency + '\'' +
                ", amount=" + amount;
    }
}
