/* Stand-in for the card-reader SDK's PaymentMethod: the ways a card can be presented. */
package com.syvivia.mobile.android.mtusdk;

public enum PaymentMethod {
    MSR,
    Contact,
    Contactless,
    ManualEntry
}
