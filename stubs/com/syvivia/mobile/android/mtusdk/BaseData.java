/* Stand-in for the card-reader SDK's BaseData: event data holding a text and a byte array. */
package com.syvivia.mobile.android.mtusdk;

public class BaseData implements IData {
    private final String mString;
    private final byte[] mBytes;

    public BaseData(String string, byte[] bytes) {
        mString = string;
        mBytes = bytes;
    }

    @Override
    public String StringValue() {
        return mString;
    }

    @Override
    public byte[] ByteArray() {
        return mBytes;
    }
}
