/*
 * Checks card-data parsing on two inputs. A whole swipe message goes to setData and its fields and
 * TLV payload are read back. A Q001 token message goes to handleData in offset-tagged blocks, and
 * readiness must wait until bytes 0 to the total length have all arrived, even when blocks come
 * out of order or overlap.
 */
package com.syvivia.mobile.android.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTSCRASMSRCardDataTest {
    @Test
    public void readsSwipeMessage() {
        MTSCRASMSRCardData card = new MTSCRASMSRCardData();
        // The serial is the last pipe field, and the expected value has no trailing carriage
        // return.
        card.setData(("M001|%B4761********0119^DOE/JANE^2512101******?|;4761********0119=2512101******?||%E?|A1B2C3||"
                + "00000000|E5F6|0102|9500030000000001|00|||B123456\r").getBytes(StandardCharsets.US_ASCII));
        assertEquals("4761********0119", card.getCardPAN());
        assertEquals("0119", card.getCardLast4());
        assertEquals("DOE/JANE", card.getCardName());
        // The seven digits after the second caret, 2512101, give expiry 2512 and service code 101.
        assertEquals("2512", card.getCardExpDate());
        assertEquals("101", card.getCardServiceCode());
        assertEquals("9500030000000001", card.getKSN());
        assertEquals("B123456", card.getDeviceSerial());
        assertEquals("010000", card.getTrackDecodeStatus());
        // Tag DF0C holds the KSN's ASCII characters rather than hex-decoded bytes, so each digit
        // becomes 0x30 plus its value and "95" reads as "3935".
        String payload = TLVParser.getHexString("9500030000000001".getBytes(StandardCharsets.US_ASCII));
        assertEquals(payload, TLVParser.getHexString(
                TLVParser.getTagByteArrayValue(TLVParser.parseTLV(TLVParser.getByteArrayFromHexString(card.getTLVPayload())), "DF0C")));
    }

    @Test
    public void joinsBlocksAtTheirOffsets() {
        byte[] message = "Q001|9500030000000002|01|00|TOKEN77|0A0B|CARD42|B123456\r".getBytes(StandardCharsets.US_ASCII);
        MTSCRASMSRCardData card = new MTSCRASMSRCardData();
        card.handleData(block(message, 0, 20));
        card.handleData(block(message, 30, message.length));
        // Bytes 20 to 29 of the 56-byte message are still missing, so the message is not ready.
        assertFalse(card.isDataReady());
        // This block fills the gap and repeats bytes 30 onward, and the overlap must not break the
        // join.
        card.handleData(block(message, 20, message.length));
        assertTrue(card.isDataReady());
        assertTrue(card.isQwantumCard());
        assertEquals("TOKEN77", card.getQwantumToken());
        assertEquals("CARD42", card.getQwantumCardID());
        assertEquals("9500030000000002", card.getTokenDUKPTKeySerialNumber());
    }

    /**
     * Wraps message[from, to) in a seven-byte header: byte 0 is the payload length plus 6, bytes
     * 1-2 hold the offset and bytes 5-6 the total length, high byte first, and bytes 3-4 stay
     * zero; for 30 to 56 this gives 32, 0x00 0x1E and 0x00 0x38.
     */
    private static byte[] block(byte[] message, int from, int to) {
        byte[] payload = Arrays.copyOfRange(message, from, to);
        byte[] b = new byte[7 + payload.length];
        b[0] = (byte) (payload.length + 6);
        b[1] = (byte) (from >> 8);
        b[2] = (byte) from;
        b[5] = (byte) (message.length >> 8);
        b[6] = (byte) message.length;
        System.arraycopy(payload, 0, b, 7, payload.length);
        return b;
    }
}
