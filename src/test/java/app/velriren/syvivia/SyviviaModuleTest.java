/*
 * Drives SyviviaModule through the JavaScript harness against the simulated card-reader SDK, with
 * "@wait" advancing time so delayed discovery results, connection states and transaction results
 * arrive. The call helper turns each output line into resolve, reject or event text, so assertions
 * compare plain strings. Most tests first open a USB session with connected(). A system property
 * can replace the reader list and is cleared after each test.
 */
package app.velriren.syvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.velriren.JsSide;

import com.syvivia.mobile.android.mtusdk.CoreAPI;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each method of SyviviaModule, called as the JavaScript side calls it on the module the app created. */
@RunWith(RobolectricTestRunner.class)
public class SyviviaModuleTest {
    private static final String USB = "{\"deviceType\":\"MMS\",\"connectionType\":\"USB\",\"address\":\"USB-0001\"}";
    private JsSide js;

    @Before
    public void start() {
        js = JsSide.start();
    }

    @After
    public void clearReaders() {
        // Without this, a reader list set by one test would change discovery in every later test
        // of the run.
        System.clearProperty(CoreAPI.READERS_PROPERTY);
    }

    /** One line per result: "resolve VALUE", "reject CODE" or "EVENT PAYLOAD". */
    private String call(String line) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String l : js.call(line)) {
            JSONObject o = new JSONObject(l);
            // Promise results carry "resolve" or "reject"; any other line is taken as an event
            // whose data holds a payload, printed as e.g. SyviviaEvent {"eventType":...}.
            if (o.has("resolve")) sb.append("resolve ").append(o.get("value"));
            else if (o.has("reject")) sb.append("reject ").append(o.get("code"));
            else sb.append(o.get("event")).append(' ').append(o.getJSONObject("data").get("payload"));
            sb.append('\n');
        }
        return sb.toString();
    }

    private void connected() throws Exception {
        call("SyviviaModule.connect " + USB);
        // The session reports Connected only after 200 ms, so tests that need an open session wait
        // here first.
        call("@wait 200");
    }

    @Test
    public void getDevicesListsUsbAndBleReadersAfterDiscoveryTime() throws Exception {
        // Discovery reports nothing until its 1000 ms timeout has passed.
        assertEquals("", call("SyviviaModule.getDevices {\"discoveryTimeoutMs\":1000}"));
        assertEquals("resolve {\"devices\":["
                + "{\"deviceType\":\"MMS\",\"connectionType\":\"USB\",\"address\":\"USB-0001\",\"name\":\"Sim Reader USB\"},"
                + "{\"deviceType\":\"MMS\",\"connectionType\":\"BLUETOOTH_LE\",\"address\":\"00:1B:2C:3D:4E:5F\",\"name\":\"Sim Reader BLE\"}]}\n",
                call("@wait 1000"));
    }

    @Test
    public void cancelScanResolvesTheScanEmpty() throws Exception {
        call("SyviviaModule.getDevices {\"discoveryTimeoutMs\":1000}");
        // Cancelling resolves the pending scan at once with an empty list, and the timeout later
        // adds no second result.
        assertEquals("resolve {\"devices\":[]}\n", call("SyviviaModule.cancelScan"));
        assertEquals("", call("@wait 1000"));
    }

    @Test
    public void connectOpensTheSession() throws Exception {
        assertEquals("resolve {\"started\":true}\n"
                + "SyviviaEvent {\"eventType\":\"ConnectionState\",\"data\":{\"stringValue\":\"Connecting\"}}\n",
                call("SyviviaModule.connect " + USB));
        assertEquals("SyviviaEvent {\"eventType\":\"ConnectionState\",\"data\":{\"stringValue\":\"Connected\"}}\n",
                call("@wait 200"));
    }

    @Test
    public void getConnectionStateReportsTheSession() throws Exception {
        connected();
        assertEquals("resolve {\"hasDevice\":true,\"state\":\"Connected\"}\n", call("SyviviaModule.getConnectionState"));
    }

    @Test
    public void disconnectClosesTheSession() throws Exception {
        connected();
        assertEquals("resolve {\"ok\":true}\n", call("SyviviaModule.disconnect"));
        assertEquals("resolve {\"hasDevice\":false,\"state\":null}\n", call("SyviviaModule.getConnectionState"));
    }

    @Test
    public void saleReportsPromptThenResultWithAmountAndCurrency() throws Exception {
        connected();
        assertEquals("resolve {\"started\":true}\n"
                + "SyviviaEvent {\"eventType\":\"DisplayMessage\",\"data\":{\"stringValue\":\"AMOUNT 12.34 INSERT OR SWIPE CARD\"}}\n",
                call("SyviviaModule.sale {\"amount\":\"12.34\",\"currencyCodeHex\":\"0978\",\"contactless\":false}"));
        String result = call("@wait 2000");
        assertTrue(result, result.contains("\"eventType\":\"TransactionResult\""));
        // The TLV echoes the request: amount "12.34" appears as 000000001234 after 9F0206, and
        // currency "0978" appears after 5F2A02.
        assertTrue(result, result.contains("\"emvData\":{\"signatureRequired\":false,"
                + "\"tlvHex\":\"9F0206000000001234" + "9F0306000000000000" + "5F2A020978" + "9C0100" + "9F390105\"}"));
    }

    @Test
    public void cancelTransactionEndsTheSale() throws Exception {
        connected();
        call("SyviviaModule.sale {\"amount\":\"5\",\"currencyCodeHex\":\"0840\"}");
        assertEquals("resolve {\"ok\":true}\n"
                + "SyviviaEvent {\"eventType\":\"TransactionStatus\",\"data\":{\"stringValue\":\"cancelled\"}}\n",
                call("SyviviaModule.cancelTransaction {}"));
        // Once cancelled, the sale produces no late result when its time runs out.
        assertEquals("", call("@wait 2000"));
    }

    @Test
    public void startCardEmulationAnswers() throws Exception {
        connected();
        // Card emulation resolves with success and sends no event.
        assertEquals("resolve {\"success\":true}\n", call("SyviviaModule.startCardEmulation {\"data\":\"pass-42\",\"timeout\":10}"));
    }

    @Test
    public void systemFailureArrivesAsSyviviaEventAndEndsTheScan() throws Exception {
        // Two entries separated by a semicolon; the one with connection type PARALLEL cannot be
        // read, which fails discovery and is named in the error details.
        System.setProperty(CoreAPI.READERS_PROPERTY, "MMS,USB,USB-0001,A;MMS,PARALLEL,LPT1,B");
        call("SyviviaModule.getDevices {\"discoveryTimeoutMs\":1000}");
        // The event goes through the main thread, the rejection comes from the SDK's: either may be first.
        String[] got = call("@wait 1000").split("\n");
        Arrays.sort(got);
        assertEquals("[SyviviaEvent {\"eventType\":\"SystemError\","
                + "\"data\":{\"errorType\":\"DiscoveryFailed\",\"details\":\"unreadable reader entry: MMS,PARALLEL,LPT1,B\"}}, reject E_SYSTEM]",
                Arrays.toString(got));
    }
}
