/*
 * Stand-in for the card-reader SDK's MTSCRA: a simulated reader whose UART port is looped back, so
 * every line sent out through the UART extended command (04 00 LenHi LenLo 00 data) comes back as
 * UART data notifications (04 00 LenHi LenLo 00 chunk), in chunks of at most eight bytes, in
 * order on the reader's own thread, to the handler given at construction.
 */
package com.syvivia.mobile.android.mtlib;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MTSCRA {
    private static final int UART_CHUNK = 8;
    private final Consumer<byte[]> mExtendedResponseHandler;
    private final ExecutorService mUart = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "uart");
        t.setDaemon(true);
        return t;
    });

    public MTSCRA(Consumer<byte[]> extendedResponseHandler) {
        mExtendedResponseHandler = extendedResponseHandler;
    }

    /**
     * Returns 0 when the command was taken, 1 when it is not hex or its length bytes do not match
     * its data, and 2 for a command other than UART send.
     */
    public int sendExtendedCommand(String command) {
        byte[] c = TLVParser.getByteArrayFromHexString(command);
        if (c == null || c.length < 5 || ((c[2] & 0xFF) << 8 | (c[3] & 0xFF)) != c.length - 4) return 1;
        if (c[0] != 0x04 || c[1] != 0x00) return 2;
        byte[] uart = Arrays.copyOfRange(c, 5, c.length);
        mUart.execute(() -> {
            for (int i = 0; i < uart.length; i += UART_CHUNK) {
                int n = Math.min(UART_CHUNK, uart.length - i);
                byte[] note = new byte[5 + n];
                note[0] = 0x04;
                note[3] = (byte) (n + 1);
                System.arraycopy(uart, i, note, 5, n);
                mExtendedResponseHandler.accept(note);
            }
        });
        return 0;
    }
}
