/* Stand-in for the card-reader SDK's SelectableCardDataField: the card fields SelectableCardData can carry. */
package com.syvivia.mobile.android.mtaesdukpt;

public enum SelectableCardDataField {
    cardHolderName,
    pan,
    expirationDate,
    serviceCode,
    track1DiscretionaryData,
    track2DiscretionaryData
}
