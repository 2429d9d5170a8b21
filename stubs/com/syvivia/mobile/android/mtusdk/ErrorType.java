/* Stand-in for the card-reader SDK's ErrorType: the kinds of system failure reported to ISystemStatusCallback. */
package com.syvivia.mobile.android.mtusdk;

public enum ErrorType {
    DiscoveryFailed
}
