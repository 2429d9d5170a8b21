/*
 * Tests UsbHostModule against a simulated printer attached with "@usb attach", whose id 1002 every
 * call uses. Harness commands grant or deny permission and report what reached the device. Through
 * them the tests check the device listing, permission handling, the checks that come before a bulk
 * OUT transfer, and how a large write is split.
 */
package app.velriren.usbhost;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import app.velriren.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbHostModuleTest {
  /** Bus 1, device 2: id 1002. Interface 0 has a bulk OUT, a bulk IN and an interrupt OUT endpoint. */
  private static final String PRINTER = "{\"name\":\"/dev/bus/usb/001/002\",\"vendorId\":1155,\"productId\":22336,"
      + "\"manufacturer\":\"Acme\",\"product\":\"Receipt printer\",\"interfaces\":[{\"class\":7,\"subclass\":1,"
      + "\"protocol\":2,\"endpoints\":[{\"address\":2,\"type\":2,\"maxPacketSize\":512},"
      + "{\"address\":129,\"type\":2,\"maxPacketSize\":512},{\"address\":3,\"type\":3,\"maxPacketSize\":8}]}]}";
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
    js.call("@usb attach " + PRINTER);
  }

  private String result(String line) {
    return js.call("UsbHostModule." + line).toString();
  }

  @Test
  public void devicesAreListedWithTheirEndpoints() {
    // Endpoint fields follow from the address: 129 is 0x81 with the top bit set, giving direction
    // 128 and IN, while 2 and 3 are OUT; bulkOut is true only for the bulk OUT endpoint. Slashes
    // appear as \/ because org.json escapes them.
    assertEquals("[{\"resolve\":\"UsbHostModule.listDevicesWithEndpoints\",\"value\":[{\"deviceId\":1002,"
        + "\"vendorId\":1155,\"productId\":22336,\"deviceName\":\"\\/dev\\/bus\\/usb\\/001\\/002\","
        + "\"productName\":\"Receipt printer\",\"manufacturerName\":\"Acme\",\"interfaces\":[{\"interfaceIndex\":0,"
        + "\"id\":0,\"interfaceClass\":7,\"interfaceSubclass\":1,\"interfaceProtocol\":2,\"endpoints\":["
        + "{\"address\":2,\"addressHex\":\"0x02\",\"type\":2,\"typeLabel\":\"BULK\",\"direction\":0,"
        + "\"directionLabel\":\"OUT\",\"maxPacketSize\":512,\"bulkOut\":true},"
        + "{\"address\":129,\"addressHex\":\"0x81\",\"type\":2,\"typeLabel\":\"BULK\",\"direction\":128,"
        + "\"directionLabel\":\"IN\",\"maxPacketSize\":512,\"bulkOut\":false},"
        + "{\"address\":3,\"addressHex\":\"0x03\",\"type\":3,\"typeLabel\":\"INT\",\"direction\":0,"
        + "\"directionLabel\":\"OUT\",\"maxPacketSize\":8,\"bulkOut\":false}]}]}]}]",
        result("listDevicesWithEndpoints"));
  }

  @Test
  public void hasPermissionFollowsTheGrant() {
    assertEquals("[{\"resolve\":\"UsbHostModule.hasPermission\",\"value\":false}]", result("hasPermission 1002"));
    js.call("@usb allow 1002");
    assertEquals("[{\"resolve\":\"UsbHostModule.hasPermission\",\"value\":true}]", result("hasPermission 1002"));
  }

  @Test
  public void requestPermissionResolvesWithTheDialogAnswer() {
    // The request resolves nothing until the permission dialog is answered.
    assertEquals("[]", result("requestPermission 1002"));
    assertEquals("[{\"resolve\":\"UsbHostModule.requestPermission\",\"value\":true}]", js.call("@usb allow 1002").toString());
  }

  @Test
  public void aDeniedPermissionResolvesFalse() {
    result("requestPermission 1002");
    assertEquals("[{\"resolve\":\"UsbHostModule.requestPermission\",\"value\":false}]", js.call("@usb deny 1002").toString());
  }

  @Test
  public void bulkTransferOutSendsTheDataInChunks() {
    js.call("@usb allow 1002");
    byte[] data = new byte[40000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    // 40000 bytes, each the low byte of its index, sent as one Base64 string with no line breaks.
    String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
    assertEquals("[{\"resolve\":\"UsbHostModule.bulkTransferOut\",\"value\":null}]",
        result("bulkTransferOut 1002 0 2 \"" + base64 + "\""));
    // The data is written in chunks of at most 16384 bytes: 16384 + 16384 + 7232 = 40000.
    assertEquals("[{\"usb\":1002,\"received\":\"" + base64.replace("/", "\\/") + "\",\"transfers\":[16384,16384,7232]}]",
        js.call("@usb received 1002").toString());
  }

  private String refusal(String message) {
    return "[{\"reject\":\"UsbHostModule.bulkTransferOut\",\"code\":\"E_USB_HOST\",\"message\":\"" + message + "\"}]";
  }

  @Test
  public void bulkTransferOutRefusesWhatItCannotSend() {
    // Permission is checked first, so without a grant the interface and endpoint are never
    // examined.
    assertEquals(refusal("No USB permission for device 1002"), result("bulkTransferOut 1002 0 2 \"QQ==\""));
    js.call("@usb allow 1002");
    // Only interface 0 exists, so index 1 is refused; below, endpoint 3 is an interrupt endpoint
    // (type 3) and 129 is bulk IN.
    assertEquals(refusal("Invalid interface index 1"), result("bulkTransferOut 1002 1 2 \"QQ==\""));
    assertEquals(refusal("Endpoint is not bulk (type=3)"), result("bulkTransferOut 1002 0 3 \"QQ==\""));
    assertEquals(refusal("Endpoint is not OUT"), result("bulkTransferOut 1002 0 129 \"QQ==\""));
    // None of the refused calls wrote anything to the device.
    assertEquals("[{\"usb\":1002,\"received\":\"\",\"transfers\":[]}]", js.call("@usb received 1002").toString());
  }
}
