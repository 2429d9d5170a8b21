/*
 * Checks how MTKSN splits a key serial number given as hex into an initial ID and a transaction
 * counter.
 */
package com.syvivia.mobile.android.mtaesdukpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MTKSNTest {
    @Test
    public void splitsKsnIntoInitialIdAndCounter() {
        MTKSN ksn = new MTKSN("12345678901234560000010A");
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34, 0x56}, ksn.initialIDBytes());
        // The last four bytes, 0x0000010A, are the counter: 256 + 10 = 266.
        assertEquals(266, ksn.transactionCounter());
        MTKSN shortKsn = new MTKSN("123456789012");
        // A six-byte KSN cannot hold the eight-byte initial ID, so the bytes are null and the
        // counter is 0.
        assertNull(shortKsn.initialIDBytes());
        assertEquals(0, shortKsn.transactionCounter());
    }
}
