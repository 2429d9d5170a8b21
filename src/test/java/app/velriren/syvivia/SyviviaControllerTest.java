/*
 * Calls SyviviaController directly with no reader present and records how each promise settles,
 * which shows the order of its checks. Request validation of JSON, amount, currency and data
 * rejects first, so only well-formed requests get as far as E_NO_DEVICE. A running scan blocks a
 * second scan, and only one session may be open at a time.
 */
package app.velriren.syvivia;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's rejections; each call records "resolve" or its error code. */
@RunWith(RobolectricTestRunner.class)
public class SyviviaControllerTest {
    private final List<String> settled = new ArrayList<>();
    /**
     * The second argument is a no-op consumer for the JSON strings the controller hands out; these
     * tests look only at promises.
     */
    private final SyviviaController controller =
            new SyviviaController(new ReactApplicationContext(RuntimeEnvironment.getApplication()), json -> {});

    private Promise promise() {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                settled.add("resolve");
            }

            @Override
            public void reject(String code, String message) {
                settled.add(code);
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                settled.add(code);
            }
        };
    }

    @Test
    public void rejectsBadRequestsBeforeLookingForADevice() {
        controller.sale("{amount", promise());
        controller.sale("{\"currencyCodeHex\":\"0840\"}", promise());
        controller.sale("{\"amount\":\"1.00\"}", promise());
        // A present currency code can still fail: "0124" is rejected with E_CURRENCY, while "08
        // 26" below passes validation and reaches the device lookup.
        controller.sale("{\"amount\":\"1.00\",\"currencyCodeHex\":\"0124\"}", promise());
        controller.startCardEmulation("{\"data\":\" \"}", promise());
        // Data of 255 characters is rejected with E_DATA, just like blank data.
        controller.startCardEmulation("{\"data\":\"" + "x".repeat(255) + "\"}", promise());
        controller.sale("{\"amount\":\"1.00\",\"currencyCodeHex\":\"08 26\"}", promise());
        controller.startCardEmulation("{\"data\":\"pass\"}", promise());
        assertEquals(List.of("E_JSON", "E_AMOUNT", "E_CURRENCY", "E_CURRENCY", "E_DATA", "E_DATA", "E_NO_DEVICE", "E_NO_DEVICE"),
                settled);
    }

    @Test
    public void rejectsSecondScanSecondSessionAndOtherTransports() {
        // With a 60 s discovery timeout this scan stays pending for the whole test, so it records
        // nothing and makes the next scan E_BUSY.
        controller.getDevices("{\"discoveryTimeoutMs\":60000}", promise());
        controller.getDevices("", promise());
        controller.connect("{\"deviceType\":\"MMS\",\"connectionType\":\"SERIAL\",\"address\":\"/dev/ttyS1\"}", promise());
        controller.connect("{\"deviceType\":\"MMS\",\"connectionType\":\"USB\",\"address\":\"USB-0001\"}", promise());
        // The USB connect above resolved, so this second session gets E_ALREADY; the serial
        // connect before it got E_TRANSPORT and opened nothing.
        controller.connect("{\"deviceType\":\"MMS\",\"connectionType\":\"BLUETOOTH_LE\",\"address\":\"00:1B:2C:3D:4E:5F\"}", promise());
        controller.destroy();
        assertEquals(List.of("E_BUSY", "E_TRANSPORT", "resolve", "E_ALREADY"), settled);
    }
}
