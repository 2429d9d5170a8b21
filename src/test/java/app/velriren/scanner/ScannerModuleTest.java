/*
 * Checks that codes injected with "@scan" reach JavaScript as onScannerReceive events while the
 * service initialized with "sunmi" runs, and that releasing it stops delivery until it is
 * initialized again.
 */
package app.velriren.scanner;

import static org.junit.Assert.assertEquals;

import app.velriren.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerModuleTest {
  private JsSide js;

  @Before
  public void start() {
    js = JsSide.start();
    js.call("ScannerModule.initializeService \"sunmi\"");
  }

  @Test
  public void aScannedCodeReachesJavaScript() {
    assertEquals("[{\"event\":\"onScannerReceive\",\"data\":{\"code\":\"4006381333931\"}}]",
        js.call("@scan 4006381333931").toString());
  }

  @Test
  public void afterReleaseCodesNoLongerArriveUntilInitializedAgain() {
    js.call("ScannerModule.releaseService");
    assertEquals("[]", js.call("@scan 4006381333931").toString());
    js.call("ScannerModule.initializeService \"sunmi\"");
    // Exactly one event after reinitializing, so each scan is delivered once.
    assertEquals(1, js.call("@scan 4006381333931").size());
  }
}
