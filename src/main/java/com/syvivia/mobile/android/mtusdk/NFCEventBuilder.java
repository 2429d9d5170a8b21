/*
 * Converts between NFC event strings of the form "name" or "name,detail" and NFCEvent values, with
 * the string fields below serving as the vocabulary in both directions. GetEventValue matches the
 * first comma-separated field against those strings, GetDetail extracts the second field, and
 * GetString maps an NFCEvent back to its string. For example, "mifare_mini,04A1" gives MifareMini
 * from GetEventValue and "04A1" from GetDetail.
 */
package com.syvivia.mobile.android.mtusdk;

public class NFCEventBuilder {

    /**
     * Both GetEventValue and GetString read these fields, so changing one value changes both what
     * is parsed and what is produced.
     */
    public static String NFC_MIFARE_ULTRALIGHT  = "nfc_mifare_ultralight";
    public static String MIFARE_CLASSIC_1K = "mifare_classic_1k";
    public static String MIFARE_CLASSIC_4K = "mifare_classic_4k";
    public static String MIFARE_DESFIRE_LIGHT = "mifare_desfire_light";
    public static String MIFARE_MINI = "mifare_mini";
    public static String MIFARE_PLUS_EV1 = "mifare_plus_ev1";
    public static String MIFARE_PLUS_EV2 = "mifare_plus_ev2";
    public static String MIFARE_PLUS_SE = "mifare_plus_se";
    public static String MIFARE_PLUS_X = "mifare_plus_x";
    public static String MIFARE_DESFIRE_EV1 = "mifare_desfire_ev1";
    public static String MIFARE_DESFIRE_EV2 = "mifare_desfire_ev2";
    public static String MIFARE_DESFIRE_EV3 = "mifare_desfire_ev3";
    public static String MDL = "mdl";
    public static String TAG_REMOVED = "tag_removed";
    public static String FAILED = "failed";
    public static String IO_FAILED = "io_failed";
    public static String AUTHENTICATION_FAILED = "authentication_failed";

    /**
     * Returns NFCEvent.None whenever the leading name matches none of the known strings, including
     * an empty name.
     */
    public static NFCEvent GetEventValue(String nfcEvent)
    {
        NFCEvent value = NFCEvent.None;
        String event = "";
        // Only text before the first comma is compared, so any detail after it never affects the
        // event type.
        if(nfcEvent.contains(","))
        {
            String[] split = nfcEvent.split(",");
            // String.split drops trailing empty strings, so an input of just "," splits into zero
            // parts and this falls back to the whole string ",", which matches nothing and yields
            // None; ",x" splits into "" and "x", giving an empty name and also None.
            if(split.length>0)
            {
                event = split[0];
            }
            else
            {
                event=nfcEvent;
            }
        }
        else
        {
            event=nfcEvent;
        }
        if(event !=null)
        {
            try
            {
                // The comparison ignores case, so "MIFARE_CLASSIC_1K" and "mifare_classic_1k" both
                // give MifareClassic1K; the strings are all distinct, so at most one branch can
                // match.
                if(event.equalsIgnoreCase(NFC_MIFARE_ULTRALIGHT))
                {
                    value = NFCEvent.NFCMifareUltralight;
                }
                else if(event.equalsIgnoreCase(MIFARE_CLASSIC_1K))
                {
                    value = NFCEvent.MifareClassic1K;
                }
                else if(event.equalsIgnoreCase(MIFARE_CLASSIC_4K))
                {
                    value = NFCEvent.MifareClassic4K;
                }
                else if(event.equalsIgnoreCase(MIFARE_DESFIRE_LIGHT))
                {
                    value = NFCEvent.MifareDESFireLight;
                }
                else if(event.equalsIgnoreCase(MIFARE_MINI))
                {
                    value = NFCEvent.MifareMini;
                }
                else if(event.equalsIgnoreCase(MIFARE_PLUS_EV1))
                {
                    value = NFCEvent.MifarePlusEV1;
                }
                else if(event.equalsIgnoreCase(MIFARE_PLUS_EV2))
                {
                    value = NFCEvent.MifarePlusEV2;
                }
                else if(event.equalsIgnoreCase(MIFARE_PLUS_SE))
                {
                    value = NFCEvent.MifarePlusSE;
                }
                else if(event.equalsIgnoreCase(MIFARE_PLUS_X))
                {
                    value = NFCEvent.MifarePlusX;
                }
                else if(event.equalsIgnoreCase(MIFARE_DESFIRE_EV1))
                {
                    value = NFCEvent.MifareDESFireEV1;
                }
                else if(event.equalsIgnoreCase(MIFARE_DESFIRE_EV2))
                {
                    value = NFCEvent.MifareDESFireEV2;
                }
                else if(event.equalsIgnoreCase(MIFARE_DESFIRE_EV3))
                {
                    value = NFCEvent.MifareDESFireEV3;
                }
                else if(event.equalsIgnoreCase(MDL))
                {
                    value = NFCEvent.mDL;
                }
                else if(event.equalsIgnoreCase(TAG_REMOVED))
                {
                    value = NFCEvent.TagRemoved;
                }
                else if(event.equalsIgnoreCase(FAILED))
                {
                    value = NFCEvent.Failed;
                }
                else if(event.equalsIgnoreCase(IO_FAILED))
                {
                    value = NFCEvent.IOFailed;
                }
                else if(event.equalsIgnoreCase(AUTHENTICATION_FAILED))
                {
                    value = NFCEvent.AuthenticationFailed;
                }
            }
            catch(Exception e)
            {
            }
        }
        // Still None here if no branch assigned a value.
        return value;
    }

    /**
     * Returns only the second comma-separated field, or "" when there is no comma or no second
     * field. For "a,b,c" the result is "b" and "c" is dropped; for "a," the trailing empty part is
     * discarded by split, so the length is 1 and the result is "".
     */
    public static String GetDetail(String data)
    {
       String result = "";
        if(data.contains(","))
        {
            String[] split = data.split(",");
            if(split.length>1)
            {
                result = split[1];
            }
        }
        return result;
    }

    /**
     * Inverse of GetEventValue: each case returns the same field that GetEventValue compares
     * against, so GetEventValue(GetString(e)) gives back e for every listed case. Values without a
     * case, such as None, return the empty string.
     */
    public static String GetString(NFCEvent event)
    {
        String type = "";
        // The output is always the lowercase field value, so a name parsed from mixed-case input
        // comes back lowercase.
        switch(event)
        {
            case NFCMifareUltralight:
                type = NFC_MIFARE_ULTRALIGHT;
                break;
            case MifareClassic1K:
                type = MIFARE_CLASSIC_1K;
                break;
            case MifareClassic4K:
                type = MIFARE_CLASSIC_4K;
                break;
            case MifareDESFireLight:
                type = MIFARE_DESFIRE_LIGHT;
                break;
            case MifareMini:
                type = MIFARE_MINI;
                break;
            case MifarePlusEV1:
                type = MIFARE_PLUS_EV1;
                break;
            case MifarePlusEV2:
                type = MIFARE_PLUS_EV2;
                break;
            case MifarePlusSE:
                type = MIFARE_PLUS_SE;
                break;
            case MifarePlusX:
                type = MIFARE_PLUS_X;
                break;
            case MifareDESFireEV1:
                type = MIFARE_DESFIRE_EV1;
                break;
            case MifareDESFireEV2:
                type = MIFARE_DESFIRE_EV2;
                break;
            case MifareDESFireEV3:
                type = MIFARE_DESFIRE_EV3;
                break;
            case mDL:
                type = MDL;
                break;
            case TagRemoved:
                type = TAG_REMOVED;
                break;
            case Failed:
                type = FAILED;
                break;
            case IOFailed:
                type = IO_FAILED;
                break;
            case AuthenticationFailed:
                type = AUTHENTICATION_FAILED;
                break;
        }
        return type;
    }

}
