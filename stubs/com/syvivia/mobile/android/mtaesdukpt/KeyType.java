/* Stand-in for the card-reader SDK's KeyType: the key algorithms and lengths of DUKPT derivation. */
package com.syvivia.mobile.android.mtaesdukpt;

public enum KeyType {
    _2TDEA_,
    _3TDEA_,
    _AES128_,
    _AES192_,
    _AES256_
}
