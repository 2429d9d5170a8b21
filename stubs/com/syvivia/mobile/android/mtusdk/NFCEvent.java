/* Stand-in for the card-reader SDK's NFCEvent: what an NFC tag read reports. */
package com.syvivia.mobile.android.mtusdk;

public enum NFCEvent {
    None,
    NFCMifareUltralight,
    MifareClassic1K,
    MifareClassic4K,
    MifareDESFireLight,
    MifareMini,
    MifarePlusEV1,
    MifarePlusEV2,
    MifarePlusSE,
    MifarePlusX,
    MifareDESFireEV1,
    MifareDESFireEV2,
    MifareDESFireEV3,
    mDL,
    TagRemoved,
    Failed,
    IOFailed,
    AuthenticationFailed
}
