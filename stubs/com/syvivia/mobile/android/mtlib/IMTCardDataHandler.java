/* Stand-in for the card-reader SDK's IMTCardDataHandler: how raw card data from a reader is framed and collected. */
package com.syvivia.mobile.android.mtlib;

public interface IMTCardDataHandler {
    void setSOM(byte[] som);
    void setEOM(byte[] eom);
    void setFS(byte fs);
    void setDataThreshold(int capacity);
    void clearData();
    boolean isDataReady();
    void setData(byte[] data);
    void handleData(byte[] data);
    byte[] getData();
    void clearBuffers();
}
