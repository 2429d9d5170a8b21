/* Stand-in for the card-reader SDK's IData: the data an event carries, as text and as bytes. */
package com.syvivia.mobile.android.mtusdk;

public interface IData {
    String StringValue();

    byte[] ByteArray();
}
