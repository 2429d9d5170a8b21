package app.velriren.deviceinfo;

import static org.junit.Assert.assertEquals;

import app.velriren.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeviceInformationModule's serial number on a Sunmi device, as JavaScript asks for it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationModuleTest {
  private static final String ANSWER = "[{\"callback\":\"DeviceInformationModule.getSerialNumber\",\"args\":[{\"serialNumber\":%s}]}]";

  @Test
  public void serialNumberIsTheDevicesOnlyAfterInitializeService() {
    JsSide js = JsSide.start();
    js.call("@serial SN-0042");
    assertEquals(String.format(ANSWER, "null"), js.call("DeviceInformationModule.getSerialNumber").toString());
    js.call("DeviceInformationModule.initializeService \"sunmi\" \"{}\"");
    assertEquals(String.format(ANSWER, "\"SN-0042\""), js.call("DeviceInformationModule.getSerialNumber").toString());
  }
}
