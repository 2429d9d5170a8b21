/*
 * Parses a paged transaction-history query: date range, page number and size, and an optional
 * reference.
 */
package app.velriren.payment.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryRequest {

    public String fromDate;
    public String endDate;
    public int page;
    public int pageSize;
    public String reference;

    public TransactionHistoryRequest(String json) throws JSONException {
        JSONObject body = new JSONObject(json);
        // Dates stay as raw strings with no format check here; page and pageSize must be present
        // or JSONException is thrown.
        this.fromDate = body.getString("fromDate");
        this.endDate = body.getString("endDate");
        this.page = body.getInt("page");
        this.pageSize = body.getInt("pageSize");
        this.reference = body.optString("reference", null);
        // Blank references count as missing, for example "  " trims to empty and becomes null.
        if (this.reference != null && this.reference.trim().isEmpty()) {
            this.reference = null;
        }
    }

    @Override
    public String toString() {
        return "TransactionHistoryRequest{" +
                "fromDate='" + fromDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", page=" + page +
                ", pageSize=" + pageSize +
                '}';
    }
}
