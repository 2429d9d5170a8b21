/* Stand-in for the card-reader SDK's SCRAUartMsrAdapter: receives the lines and debug text of a UART MSR. */
package com.syvivia.mobile.android.mtusdk.scra;

public interface SCRAUartMsrAdapter {
    void OnUartMsrDataReceived(String data);

    void OnUartMsrDebugInfo(String message);
}
