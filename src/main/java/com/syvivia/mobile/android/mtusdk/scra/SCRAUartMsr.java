/*
 * Sends text to a UART device through an MTSCRA reader's extended commands, and rebuilds incoming
 * UART notifications into text lines that end with a carriage return. sendData frames the text as
 * 0x00, the text bytes and 0x0D. It wraps that with command 04 00 and a two-byte length, then
 * passes the hex form to the reader. processDeviceExtendedResponse passes responses starting 04 00
 * to processUARTData, which appends each payload to bytes left from earlier calls. Each complete
 * line goes to the adapter; the unfinished tail waits in m_uartDataReceived, so responses must be
 * fed in arrival order.
 */
package com.syvivia.mobile.android.mtusdk.scra;

import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;

/**
 * This class is for controlling a UART MSR device through an MTSCRA reader
 */
public class SCRAUartMsr {

    private MTSCRA m_scra;
    /**
     * May be null, in which case debug messages and received lines are silently dropped.
     */
    private SCRAUartMsrAdapter m_adapter;

    //----------------------------------------------------------------------------------------------
    public SCRAUartMsr(MTSCRA reader, SCRAUartMsrAdapter adapter) {

        m_scra = reader;
        m_adapter = adapter;

        // No partial line is pending when the object starts.
        m_uartDataReceived = null;
    }

    // {User Debugging ---------------------------------------------------------------------------------
    protected void sendDebugInfo(String message) {
        if(m_adapter != null) {
            m_adapter.OnUartMsrDebugInfo(message);
        }
    }
    //--- User Debugging}

    //----------------------------------------------------------------------------------------------
    //----- {UART Utilities
    private byte[] buildExtendedCommand(byte[] command, byte[] data){

        byte[] sendData = null;

        // Returns null when the command has fewer than two bytes or data is null.
        if(command != null && command.length >= 2 && data != null) {

            int datalen = data.length;
            sendData = new byte[datalen + 4];

            sendData[0] = command[0];
            sendData[1] = command[1];

            // Payload length is stored high byte first, so a 300-byte payload gives 0x01 0x2C.
            sendData[2] = (byte) ((datalen >> 8)&0xFF);
            sendData[3] = (byte) (datalen & 0xFF);
            System.arraycopy(data, 0, sendData, 4, data.length);
        }

        return sendData;
    }
    //----- UART Utilities}
    //----------------------------------------------------------------------------------------------

    public int sendData(String data) {

        // Stays 9 when there is no reader, so callers get a nonzero result without anything being
        // sent.
        int returnValue = 9;

        if(m_scra != null) {
            // Uses the platform default charset, and a null string throws NullPointerException
            // here.
            byte[] dataOut = data.getBytes();

            //--------------------------------------------------------------------------------------
            //--- {Expected message
            /*
            UART Send Extended Command:
            04-00-LenHi-LenLo-00-(UART data, can be binary)-0D
            * */
            int outMsgLen = 1 + dataOut.length + 1;

            // For "AB" this builds 00 41 42 0D, so the full command becomes 04 00 00 04 00 41 42
            // 0D.
            byte[] bDataOut = new byte[outMsgLen];

            bDataOut[0] = 0x00;
            System.arraycopy(dataOut, 0, bDataOut, 1, dataOut.length);
            bDataOut[outMsgLen - 1] = 0x0D;
            //--- Expected message}
            //--------------------------------------------------------------------------------------

            byte[] extendedCommand = buildExtendedCommand(new byte[]{0x04, 0x00}, bDataOut);

            String hexString = TLVParser.getHexString(extendedCommand);

            sendDebugInfo("Send UART Extended Command: " + hexString);

            //--- {Send Extended Command
            returnValue = m_scra.sendExtendedCommand(hexString);

            // Any nonzero reader status is logged and also returned to the caller unchanged.
            if (returnValue != 0) {
                sendDebugInfo("SendExtendedCommand error=" + returnValue);
            }
            //--- Send Extended Command}
        }

        return returnValue;
    }

    public void processDeviceExtendedResponse(byte[] data) {

        if (data != null) {
            if (isUARTDataNofitication(data)) {
                processUARTData(data);
            }
        }
    }

    protected boolean isUARTDataNofitication(byte[] data) {

        boolean status = false;

        if (data != null) {
            if (data.length >= 3) {
                // Only the first two bytes are checked here, and processUARTData still ignores
                // messages shorter than five bytes.
                if (data[0] == 0x04 && data[1] == 0x00)
                    status = true;
            }
        }

        return status;
    }

    private byte[] m_uartDataReceived = null;
    protected void processUARTData(byte[] data) {

        /*
        UART notification: UART data follows the first 5 bytes
        data is assembled until <CR> (0x0D) is reached
         */

        if (data != null) {
            if (data.length >= 5) {

                byte[] dataBuffer = null;
                // The first five bytes are the notification header, and everything after them is
                // UART payload.
                int uartLen = data.length - 5;
                int startIndex = 0;

                if (uartLen > 0) {
                    // Bytes after the last carriage return of earlier notifications go first, so a
                    // line split across notifications is joined.
                    if(m_uartDataReceived != null) {
                        int lastLen = m_uartDataReceived.length;
                        dataBuffer = new byte[lastLen + uartLen];

                        System.arraycopy(m_uartDataReceived, 0, dataBuffer, 0, lastLen);
                        System.arraycopy(data, 5, dataBuffer, lastLen, uartLen);
                    } else {
                        dataBuffer = new byte[uartLen];
                        System.arraycopy(data, 5, dataBuffer, 0, uartLen);
                    }
                }

                // A header-only notification leaves dataBuffer null, which skips the loop and
                // keeps any pending bytes as they were.
                int count = (dataBuffer != null) ? dataBuffer.length : 0;

                if(count > 0) {
                    for (int Index = 0; Index < count; Index++) {
                        if (dataBuffer[Index] == 0x0D) {
                            // Consecutive carriage returns give a zero-length segment, which is
                            // skipped without a callback.
                            uartLen = Index - startIndex;
                            if(uartLen > 0) {
                                byte[] uartData = new byte[uartLen];
                                System.arraycopy(dataBuffer, startIndex, uartData, 0, uartLen);
                                try {
                                    sendDebugInfo("UART Data=" + TLVParser.getHexString(uartData));

                                    String str = "";
                                    // If decoding throws, the empty string is still logged and
                                    // delivered.
                                    try {
                                        str = new String(uartData, "UTF-8");
                                    } catch(Exception ex) {

                                    }

                                    sendDebugInfo("UART Data ASCII=" + str);

                                    if(m_adapter != null) {
                                        m_adapter.OnUartMsrDataReceived(str);
                                    }

                                } catch (Exception ex) {
                                }
                            }
                            // The next segment starts just after this carriage return.
                            startIndex = Index + 1;
                        }
                    }

                    // keep any bytes after the last <CR> for the next notification
                    uartLen = count - startIndex;
                    // Example: pending "AB" plus payload "C\rDE" gives "ABC\rDE", which delivers
                    // "ABC" and keeps "DE".
                    if(uartLen > 0) {
                        m_uartDataReceived = new byte[uartLen];
                        System.arraycopy(dataBuffer, startIndex, m_uartDataReceived, 0, uartLen);
                    } else {
                        // The buffer ended exactly on a carriage return, so no partial line is
                        // carried forward.
                        m_uartDataReceived = null;
                    }
                }

            }
        }
    }
}
