/*
 * Checks SelectableCardData read from EMV TLV hex and from delimited text, including the list of
 * fields it records as present.
 */
package com.syvivia.mobile.android.mtaesdukpt;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SelectableCardDataTest {
    @Test
    public void readsEmvTlv() {
        SelectableCardData d = new SelectableCardData(
                "5F2003444F45" + "5A08476173900101011F" + "5F2403251231" + "5F30020201" + "9F20012A" + "9F1F03313233");
        // The recorded field list keeps its own order rather than the order of the tags, with pan
        // last.
        assertEquals(Arrays.asList(SelectableCardDataField.cardHolderName, SelectableCardDataField.expirationDate,
                SelectableCardDataField.serviceCode, SelectableCardDataField.track1DiscretionaryData,
                SelectableCardDataField.track2DiscretionaryData, SelectableCardDataField.pan), d.CardDataFields);
        assertEquals("444F45", d.CardHolderName);
        // Values are the hex after each tag and length byte: the 5A value ends in F, which the PAN
        // drops, and 5F30's 0201 becomes 201.
        assertEquals("476173900101011", d.PAN);
        assertEquals("251231", d.ExpirationDate);
        assertEquals("201", d.ServiceCode);
        assertEquals("313233", d.Track1DiscretionaryData);
        // Track 2 discretionary data is listed as present but reads as empty.
        assertEquals("", d.Track2DiscretionaryData);
    }

    @Test
    public void readsDelimitedFields() {
        SelectableCardData d = new SelectableCardData("v1|DOE/JANE|4761739001010119|2512||T1|T2|end", "\\|");
        // The empty field between 2512 and T1 adds nothing to the list, and the first and last
        // fields are not reported as card data.
        assertEquals(Arrays.asList(SelectableCardDataField.cardHolderName, SelectableCardDataField.pan,
                SelectableCardDataField.expirationDate, SelectableCardDataField.track1DiscretionaryData,
                SelectableCardDataField.track2DiscretionaryData), d.CardDataFields);
        assertEquals("DOE/JANE", d.CardHolderName);
        assertEquals("4761739001010119", d.PAN);
        assertEquals("T2", d.Track2DiscretionaryData);
        // Empty trailing fields still count toward the eight.
        d = new SelectableCardData("v1|DOE/JANE|4761739001010119|2512||||", "\\|");
        // Every field after 2512 is empty, so only name, PAN and expiration date are listed.
        assertEquals(Arrays.asList(SelectableCardDataField.cardHolderName, SelectableCardDataField.pan,
                SelectableCardDataField.expirationDate), d.CardDataFields);
        assertEquals("DOE/JANE", d.CardHolderName);
    }
}
