/*
 * Checks MastercardModule.sale as JavaScript calls it. The sale helper expects one callback line
 * whose first argument holds either the CloudCommerce app's response or an error. The assert
 * prints the lines as its message when the count is wrong, then returns that argument.
 */
package app.velriren.mastercard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import app.velriren.JsSide;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MastercardModule.sale through the CloudCommerce deep link, as JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class MastercardModuleTest {
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
  }

  private JSONObject sale() throws Exception {
    List<String> lines = js.call("MastercardModule.sale {\"amount\":1250,\"currency\":\"EUR\",\"reference\":\"R-7\"}");
    assertEquals(lines.toString(), 1, lines.size());
    return new JSONObject(lines.get(0)).getJSONArray("args").getJSONObject(0);
  }

  @Test
  public void saleAnswersTheResponseOfTheCloudCommerceApp() throws Exception {
    // response is a JSON string nested inside the argument, so it is parsed a second time; the
    // reference R-7 sent with the sale comes back in it.
    JSONObject response = new JSONObject(sale().getString("response"));
    assertEquals("APPROVED", response.getString("status"));
    assertEquals("R-7", response.getString("reference"));
  }

  @Test
  public void saleWithoutTheCloudCommerceAppIsTheModulesError() throws Exception {
    // Removing the activity from Robolectric's package manager leaves the deep link with nothing
    // to resolve to, and the module answers with this error text.
    shadowOf(js.app.getPackageManager()).removeActivity(
        new ComponentName("com.cloudcommerce.app", "com.cloudcommerce.app.CloudPaymentActivity"));
    assertEquals("CloudCommerce app not installed or unavailable", sale().getString("error"));
  }
}
