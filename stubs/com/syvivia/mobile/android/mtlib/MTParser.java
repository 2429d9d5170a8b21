/* Stand-in for the card-reader SDK's MTParser (reader library package): text from byte ranges. */
package com.syvivia.mobile.android.mtlib;

import java.nio.charset.StandardCharsets;

public class MTParser {
    /** The bytes from offset, length bytes, read as ASCII text. */
    public static String getTextString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }
}
