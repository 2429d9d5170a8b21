/*
 * Checks that GetEventValue reads the name before the first comma in any letter case, that
 * GetDetail returns the second field, that an empty name gives None, and that every other event
 * round-trips through GetString.
 */
package com.syvivia.mobile.android.mtusdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NFCEventBuilderTest {
    @Test
    public void mapsEventTextBothWays() {
        assertEquals(NFCEvent.MifareClassic1K, NFCEventBuilder.GetEventValue("MIFARE_Classic_1k,04A1,x"));
        assertEquals("04A1", NFCEventBuilder.GetDetail("mifare_classic_1k,04A1,x"));
        assertEquals(NFCEvent.None, NFCEventBuilder.GetEventValue(",mdl"));
        for (NFCEvent event : NFCEvent.values()) {
            if (event != NFCEvent.None) assertEquals(event, NFCEventBuilder.GetEventValue(NFCEventBuilder.GetString(event) + ",d"));
        }
    }
}
