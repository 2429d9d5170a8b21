/* Stand-in for the card-reader SDK's MTParser (AES DUKPT package): hex and TLV helpers. */
package com.syvivia.mobile.android.mtaesdukpt;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.util.HashMap;
import java.util.List;

public class MTParser {
    public static byte[] getByteArrayFromHexString(String hex) {
        return TLVParser.getByteArrayFromHexString(hex);
    }

    public static String getHexString(byte[] data) {
        return TLVParser.getHexString(data);
    }

    public static List<HashMap<String, String>> parseTLV(byte[] data) {
        return TLVParser.parseTLV(data);
    }

    public static byte[] getTagByteArrayValue(List<HashMap<String, String>> tlv, String tag) {
        return TLVParser.getTagByteArrayValue(tlv, tag);
    }
}
