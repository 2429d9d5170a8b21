/* Stand-in for the card-reader SDK's ISystemStatusCallback: receives system failures. */
package com.syvivia.mobile.android.mtusdk;

public interface ISystemStatusCallback {
    void OnError(ErrorType errorType, String details);
}
