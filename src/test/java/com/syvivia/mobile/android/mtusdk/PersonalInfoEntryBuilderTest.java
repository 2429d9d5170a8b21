/*
 * Builds a PersonalInfoEntry from TLV bytes, with tag 81 giving the numeric type and tag 82 the
 * value text, and expects null for an SCRA device.
 */
package com.syvivia.mobile.android.mtusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import org.junit.Test;

public class PersonalInfoEntryBuilderTest {
    @Test
    public void readsEntryOfMmsReadersOnly() {
        // 81 01 02 is type 2, and 82 05 carries the five ASCII characters asserted below as
        // "10014".
        byte[] data = TLVParser.getByteArrayFromHexString("810102" + "82053130303134");
        PersonalInfoEntry entry = PersonalInfoEntryBuilder.GetPersonalInfoEntry(DeviceType.MMS, data);
        assertEquals(2, entry.Type);
        assertEquals("10014", entry.Value);
        assertNull(PersonalInfoEntryBuilder.GetPersonalInfoEntry(DeviceType.SCRA, data));
    }
}
