/*
 * Drives the printer module through the JavaScript-side harness. Each test initializes the service
 * with "iposq" and checks what reached the printer, as the "@printer" query reports it. One test
 * issues a print after a release and rebind, before the service connection has come back.
 */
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
  public void afterReleaseInitializeBindsAgainAndAPrintBeforeTheConnectionIsKept() {
    js.call("PrinterModule.releaseService");
    // Release must unbind exactly one connection, the one bound in start.
    assertEquals(1, shadowOf(js.app).getUnboundServiceConnections().size());
    // Called as JavaScript would, before Android has connected the service again.
    PrinterModule printer = (PrinterModule) js.module("PrinterModule");
    // The print below is issued before js.settle lets the new connection arrive; the expected
    // output shows it is held and delivered once the service connects.
    printer.initializeService("iposq");
    assertEquals(1, shadowOf(js.app).getBoundServiceConnections().size());
    printer.print("Qg==");
    js.settle();
    assertEquals("[{\"printed\":\"Qg==\"}]", js.call("@printer").toString());
  }
}
