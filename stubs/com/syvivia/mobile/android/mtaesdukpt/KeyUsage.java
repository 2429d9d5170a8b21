/* Stand-in for the card-reader SDK's KeyUsage: what a DUKPT-derived key is for. */
package com.syvivia.mobile.android.mtaesdukpt;

public enum KeyUsage {
    _Key_Encryption_Key_,
    _PIN_Encryption_,
    _Message_Authentication_Generation_,
    _Message_Authentication_Verification_,
    _Message_Authentication_Both_Ways_,
    _Data_Encryption_Encrypt_,
    _Data_Encryption_Decrypt_,
    _Data_Encryption_Both_Ways_,
    _Key_Derivation_,
    _Key_Derivation_Initial_Key_
}
