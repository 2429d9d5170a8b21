/*
 * Stand-in for the card-reader SDK's MTPayloadBuilder: packs the fields of a card data message into
 * one TLV payload, hex text. The payload is a constructed FA item holding one DFxx item per
 * non-empty field, each value the field's ASCII text.
 */
package com.syvivia.mobile.android.mtlib;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class MTPayloadBuilder {
    private static final Map<String, Function<IMTCardData, String>> FIELDS = new LinkedHashMap<>();
    static {
        FIELDS.put("DF01", IMTCardData::getMessageID);
        FIELDS.put("DF02", IMTCardData::getDeviceSerial);
        FIELDS.put("DF03", IMTCardData::getTrack1Masked);
        FIELDS.put("DF04", IMTCardData::getTrack2Masked);
        FIELDS.put("DF05", IMTCardData::getTrack3Masked);
        FIELDS.put("DF06", IMTCardData::getTrack1);
        FIELDS.put("DF07", IMTCardData::getTrack2);
        FIELDS.put("DF08", IMTCardData::getTrack3);
        FIELDS.put("DF09", IMTCardData::getMagnePrintStatus);
        FIELDS.put("DF0A", IMTCardData::getMagnePrint);
        FIELDS.put("DF0B", IMTCardData::getSessionID);
        FIELDS.put("DF0C", IMTCardData::getKSN);
        FIELDS.put("DF0D", IMTCardData::getEncryptedSCDE);
        FIELDS.put("DF0E", IMTCardData::getSCDEDUKPTKeySerialNumber);
        FIELDS.put("DF0F", IMTCardData::getMACDUKPTKeyInfo);
        FIELDS.put("DF10", IMTCardData::getMAC);
        FIELDS.put("DF11", IMTCardData::getTokenDUKPTKeySerialNumber);
        FIELDS.put("DF12", IMTCardData::getQwantumToken);
        FIELDS.put("DF13", IMTCardData::getEncryptedQwantumDataBuffer);
        FIELDS.put("DF14", IMTCardData::getCustomerMessageText);
    }

    public static String buildTLVPayload(IMTCardData cardData) {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (Map.Entry<String, Function<IMTCardData, String>> field : FIELDS.entrySet()) {
            String value = field.getValue().apply(cardData);
            if (value != null && !value.isEmpty()) {
                items.writeBytes(TLVParser.buildTLV(field.getKey(), value.getBytes(StandardCharsets.US_ASCII)));
            }
        }
        return TLVParser.getHexString(TLVParser.buildTLV("FA", items.toByteArray()));
    }
}
