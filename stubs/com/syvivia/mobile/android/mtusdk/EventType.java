/* Stand-in for the card-reader SDK's EventType: the kinds of event a reader session reports. */
package com.syvivia.mobile.android.mtusdk;

public enum EventType {
    ConnectionState,
    DisplayMessage,
    InputRequest,
    AuthorizationRequest,
    TransactionStatus,
    TransactionResult
}
