/*
 * Wires an MTSCRA whose notification callback feeds back into the same SCRAUartMsr's
 * processDeviceExtendedResponse. It checks that each text line sent comes back whole through the
 * adapter, in order, and that an SCRAUartMsr built with no device returns 9 from sendData.
 */
package com.syvivia.mobile.android.mtusdk.scra;

import static org.junit.Assert.assertEquals;

import com.syvivia.mobile.android.mtlib.MTSCRA;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SCRAUartMsrTest {
    @Test
    public void linesSentComeBackJoinedFromUartNotifications() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The one-element array lets the lambda reach the object that is being constructed, which
        // a plain local could not do in its own initializer.
        SCRAUartMsr[] msr = new SCRAUartMsr[1];
        msr[0] = new SCRAUartMsr(new MTSCRA(note -> msr[0].processDeviceExtendedResponse(note)), new SCRAUartMsrAdapter() {
            @Override
            public void OnUartMsrDataReceived(String data) {
                lines.add(data);
            }

            @Override
            public void OnUartMsrDebugInfo(String message) {
            }
        });
        assertEquals(0, msr[0].sendData("SET BAUD 9600 N81"));
        assertEquals(0, msr[0].sendData("READ"));
        // Each poll waits up to five seconds and yields null on a timeout, which then fails the
        // list comparison.
        List<String> got = Arrays.asList(lines.poll(5, TimeUnit.SECONDS), lines.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("SET BAUD 9600 N81", "READ"), got);
        assertEquals(9, new SCRAUartMsr(null, null).sendData("READ"));
    }
}
