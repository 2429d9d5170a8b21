package app.velriren.deviceinfo;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import app.velriren.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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
    // Android 10 gives an ordinary app no Build.getSerial(); the Sunmi serial is read there too.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    assertEquals(String.format(ANSWER, "\"SN-0042\""), js.call("DeviceInformationModule.getSerialNumber").toString());
  }
}
