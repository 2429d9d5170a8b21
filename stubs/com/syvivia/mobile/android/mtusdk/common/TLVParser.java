/* Stand-in for the card-reader SDK's TLVParser: hex text to bytes and back, BER-TLV parsing and building. */
package com.syvivia.mobile.android.mtusdk.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TLVParser {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex of the bytes; null gives "". */
    public static String getHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        return sb.toString();
    }

    /** Bytes of an even-length hex string, either case; null for null, odd length or a non-hex character. */
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Flat list of {tag, len, value} (tag and value as hex) in the order found; the items inside a
     * constructed tag follow it. Null for null data or data that does not parse to its end.
     */
    public static List<HashMap<String, String>> parseTLV(byte[] data) {
        if (data == null) return null;
        List<HashMap<String, String>> list = new ArrayList<>();
        return parse(data, 0, data.length, list) ? list : null;
    }

    private static boolean parse(byte[] d, int pos, int end, List<HashMap<String, String>> list) {
        while (pos < end) {
            int tagStart = pos;
            boolean constructed = (d[pos] & 0x20) != 0;
            if ((d[pos++] & 0x1F) == 0x1F) {
                while (pos < end && (d[pos] & 0x80) != 0) pos++;
                pos++;
            }
            if (pos >= end) return false;
            int tagEnd = pos, len = d[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 2 || pos + n > end) return false;
                len = 0;
                for (int i = 0; i < n; i++) len = (len << 8) | (d[pos++] & 0xFF);
            } else if (len == 0x80) return false;
            if (pos + len > end) return false;
            HashMap<String, String> item = new HashMap<>();
            item.put("tag", getHexString(java.util.Arrays.copyOfRange(d, tagStart, tagEnd)));
            item.put("len", Integer.toString(len));
            item.put("value", getHexString(java.util.Arrays.copyOfRange(d, pos, pos + len)));
            list.add(item);
            if (constructed && !parse(d, pos, pos + len, list)) return false;
            pos += len;
        }
        return true;
    }

    /** Value bytes of the first item with the tag (either case), or null when there is none. */
    public static byte[] getTagByteArrayValue(List<HashMap<String, String>> tlv, String tag) {
        if (tlv != null) {
            for (HashMap<String, String> item : tlv) {
                if (item.get("tag").equalsIgnoreCase(tag)) return getByteArrayFromHexString(item.get("value"));
            }
        }
        return null;
    }

    /** One TLV item with a definite length in BER form (one, two or three length bytes). */
    public static byte[] buildTLV(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(getByteArrayFromHexString(tag));
        int len = value.length;
        if (len > 0xFF) out.writeBytes(new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len});
        else if (len > 0x7F) out.writeBytes(new byte[]{(byte) 0x81, (byte) len});
        else out.write(len);
        out.writeBytes(value);
        return out.toByteArray();
    }
}
