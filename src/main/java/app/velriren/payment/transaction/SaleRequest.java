/*
 * Parses a sale request from a JSON string: the base amount plus tip, cashback, surcharge, two
 * taxes and a merchant fee, the payment type and installment count, and a few optional fields.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleRequest {

    public String currency;
    public double amount;
    public double tip;
    public double cashback;
    public double surcharge;
    public double tax;
    public double taxSecondary;
    public double merchantFee;
    public String paymentType;
    public String ebtAccountType;
    public int installments;
    public String reference;
    public String version;
    public String bankId;
    public boolean tipFlowResolved;

    /**
     * All seven amounts, currency, paymentType and installments are required, so each must be sent
     * even when zero, for example "cashback": 0; the first missing key throws JSONException.
     */
    public SaleRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        this.currency = body.getString("currency");
        this.amount = body.getDouble("amount");
        this.tip = body.getDouble("tip");
        this.cashback = body.getDouble("cashback");
        this.surcharge = body.getDouble("surcharge");
        this.tax = body.getDouble("tax");
        this.taxSecondary = body.getDouble("taxSecondary");
        this.merchantFee = body.getDouble("merchantFee");
        this.paymentType = body.getString("paymentType");
        // ebtAccountType becomes null both when absent and when set to JSON null, since has alone
        // is true for a null-valued key.
        this.ebtAccountType = body.has("ebtAccountType") && !body.isNull("ebtAccountType") ? body.getString("ebtAccountType") : null;
        this.installments = body.getInt("installments");
        this.reference = body.has("reference") ? body.getString("reference") : null;
        this.version = body.has("version") ? body.getString("version") : null;
        this.bankId = body.has("bankId") ? body.getString("bankId") : null;
        // Falls back to false when the key is missing or cannot be read as a boolean; unlike the
        // other optional fields here, this read never throws.
        this.tipFlowResolved = body.optBoolean("tipFlowResolved", false);
    }

    @Override
    public String toString() {
        // tipFlowResolved is parsed but not printed.
        return "SaleRequest{" +
                "paymentType='" + paymentType + '\'' +
                ", ebtAccountType='" + ebtAccountType + '\'' +
                ", currency='" + currency + '\'' +
                ", amount=" + amount +
                ", tip=" + tip +
                ", cashback=" + cashback +
                ", surcharge=" + surcharge +
                ", tax=" + tax +
                ", taxSecondary=" + taxSecondary +
                ", installments=" + installments +
                ", merchantFee=" + merchantFee +
                ", reference='" + reference + '\'' +
                ", version='" + version + '\'' +
                ", bankId='" + bankId + '\'' +
                '}' + " ";
    }
}
