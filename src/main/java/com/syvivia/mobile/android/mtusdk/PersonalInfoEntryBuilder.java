/*
 * Chooses a personal-info parser by device type: MMS delegates the raw bytes to
 * MMSAPI.getPersonalInfoEntry, while any other type returns null.
 */
package com.syvivia.mobile.android.mtusdk;

import com.syvivia.mobile.android.mtusdk.mms.MMSAPI;

public class PersonalInfoEntryBuilder {
    public static PersonalInfoEntry GetPersonalInfoEntry(DeviceType deviceType, byte[] data)
    {
        PersonalInfoEntry personalInfo = null;
        switch (deviceType) {
            case MMS:
                personalInfo = MMSAPI.getPersonalInfoEntry(data);
                break;
            default:
                break;
        }
        return personalInfo;
    }
}
