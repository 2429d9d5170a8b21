package app.velriren.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.velriren.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
    js.call("PrinterModule.initializeService \"iposq\"");
  }

  @Test
  public void printSendsTheDecodedBytesToThePrinter() {
    js.call("PrinterModule.print \"G0AbYQFIZWxsbwo=\"");
    assertEquals("[{\"printed\":\"G0AbYQFIZWxsbwo=\"}]", js.call("@printer").toString());
  }

  @Test
  public void afterReleaseAPrintOnlyBindsTheServiceAgain() {
    js.call("PrinterModule.releaseService");
    assertEquals(1, shadowOf(js.app).getUnboundServiceConnections().size());
    js.call("PrinterModule.print \"QQ==\"");
    assertEquals("[{\"printed\":\"\"}]", js.call("@printer").toString());
    js.call("PrinterModule.print \"Qg==\"");
    assertEquals("[{\"printed\":\"Qg==\"}]", js.call("@printer").toString());
  }
}
