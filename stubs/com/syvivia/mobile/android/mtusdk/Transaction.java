/* Stand-in for the card-reader SDK's Transaction: what a reader is asked to do for one payment. */
package com.syvivia.mobile.android.mtusdk;

import java.util.List;

public class Transaction {
    final byte timeout;
    final List<PaymentMethod> paymentMethods;
    final String amount;
    final String cashBack;
    final boolean displayMessages;
    final boolean signatureCapture;
    final byte transactionType;
    byte[] currencyCode;
    VASMode appleVASMode;
    VASProtocol appleVASProtocol;
    byte[] ecp2FrameData;
    List<NFCTransactionMode> customNFCTransactionMode;
    NFCDataMode customNFCReadDataMode;

    /**
     * @param timeout seconds the reader waits for a card
     * @param amount the amount in major units, e.g. "12.34"
     * @param cashBack the cash back amount in major units, "" for none
     * @param displayMessages whether the reader reports its prompts as DisplayMessage events
     * @param signatureCapture whether the reader may ask for the cardholder's signature
     * @param transactionType the EMV transaction type (00 purchase)
     */
    public Transaction(byte timeout, List<PaymentMethod> paymentMethods, String amount, String cashBack,
                       boolean displayMessages, boolean signatureCapture, byte transactionType) {
        this.timeout = timeout;
        this.paymentMethods = paymentMethods;
        this.amount = amount;
        this.cashBack = cashBack;
        this.displayMessages = displayMessages;
        this.signatureCapture = signatureCapture;
        this.transactionType = transactionType;
    }

    /** ISO 4217 numeric code, two bytes, e.g. 08 40. */
    public void setCurrencyCode(byte[] currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setAppleVASMode(VASMode mode) {
        appleVASMode = mode;
    }

    public void setAppleVASProtocol(VASProtocol protocol) {
        appleVASProtocol = protocol;
    }

    public void setECP2FrameData(byte[] frameData) {
        ecp2FrameData = frameData;
    }

    public void setCustomNFCTransactionMode(List<NFCTransactionMode> modes) {
        customNFCTransactionMode = modes;
    }

    public void setCustomNFCReadDataMode(NFCDataMode mode) {
        customNFCReadDataMode = mode;
    }
}
