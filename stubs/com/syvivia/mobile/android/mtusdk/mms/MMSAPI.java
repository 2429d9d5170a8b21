/*
 * Stand-in for the card-reader SDK's MMSAPI: reads a personal information entry notification of an
 * MMS reader, TLV with the entry type in tag 81 (one byte) and the typed text, UTF-8, in tag 82.
 */
package com.syvivia.mobile.android.mtusdk.mms;

import com.syvivia.mobile.android.mtusdk.PersonalInfoEntry;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class MMSAPI {
    /** Null when data is null, does not parse, or lacks either tag. */
    public static PersonalInfoEntry getPersonalInfoEntry(byte[] data) {
        List<HashMap<String, String>> tlv = TLVParser.parseTLV(data);
        byte[] type = TLVParser.getTagByteArrayValue(tlv, "81");
        byte[] value = TLVParser.getTagByteArrayValue(tlv, "82");
        if (type == null || type.length != 1 || value == null) return null;
        return new PersonalInfoEntry(type[0] & 0xFF, new String(value, StandardCharsets.UTF_8));
    }
}
