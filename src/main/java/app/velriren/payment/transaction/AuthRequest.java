/*
 * Parses a pre-authorization request from a JSON string into public fields.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest {

    public String currency;
    public double amount;
    public double tax;
    public String reference;

    /**
     * currency, amount and tax are required and a missing one throws JSONException; reference is
     * optional and stays null when the key is absent.
     */
    public AuthRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        this.currency = body.getString("currency");
        this.amount = body.getDouble("amount");
        this.tax = body.getDouble("tax");
        this.reference = body.has("reference") ? body.getString("reference") : null;
    }

    @Override
    public String toString() {
        // Prints currency, amount and tax only; reference is left out.
        return "AuthRequest{" +
                "currency='" + currency + '\'' +
                ", amount=" + amount +
                ", tax=" + tax;
    }
}
