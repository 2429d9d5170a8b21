/*
 * Fills a set of card fields from either a hex-encoded TLV string or a delimited text string,
 * depending on which constructor is called. Each field that is found is stored in its public
 * String field, and its enum value is appended to CardDataFields. The TLV path turns the raw tag
 * bytes into hex text through parseField, parseServiceCode or parseTrack2Data. The delimited path
 * stores the split pieces exactly as given. Fields that are not found stay null.
 */
package com.syvivia.mobile.android.mtaesdukpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectableCardData{
    public List<SelectableCardDataField> CardDataFields;
    public String CardHolderName;
    public String PAN;
    public String ExpirationDate;
    public String ServiceCode;
    public String Track1DiscretionaryData;
    public String Track2DiscretionaryData;
    private String Raw;
    /**
     * Compared case-insensitively with a field's whole hex text. A match turns that field into an
     * empty string, although its enum value is still added.
     */
    private static String EMPTY_FIELD = "2A";

    public SelectableCardData(String data){
        Raw = data;
        this.initFromData(data);
    }

    public SelectableCardData(String data, String delim){
        Raw = data;
        this.initFromData(data, delim);
    }

    /**
     * CardDataFields follows the order of the checks below: name, expiry, service code, track 1,
     * track 2, then PAN. If parseTLV returns null, the list stays empty and every field stays
     * null.
     */
    private void initFromData(String data){

        CardDataFields = new ArrayList<>();

        byte[] bytes = MTParser.getByteArrayFromHexString(data);
        List<HashMap<String,String>> retrievedData = MTParser.parseTLV(bytes);
        if(retrievedData != null){
            byte[] cardholderName = MTParser.getTagByteArrayValue(retrievedData, "5F20");
            byte[] cardExpirationDate = MTParser.getTagByteArrayValue(retrievedData, "5F24");
            byte[] cardServiceCode = MTParser.getTagByteArrayValue(retrievedData, "5F30");
            byte[] cardTrack1DiscretionaryData = MTParser.getTagByteArrayValue(retrievedData, "9F1F");
            byte[] cardTrack2DiscretionaryData = MTParser.getTagByteArrayValue(retrievedData, "9F20");
            byte[] cardPAN = MTParser.getTagByteArrayValue(retrievedData, "5A");

            // Values are the hex text of the tag bytes, not decoded characters. For example, bytes
            // 12 34 give "1234".
            if (cardholderName != null){
                CardDataFields.add(SelectableCardDataField.cardHolderName);
                CardHolderName = parseField(cardholderName);
            }
            if(cardExpirationDate != null){
                CardDataFields.add(SelectableCardDataField.expirationDate);
                ExpirationDate = parseField(cardExpirationDate);
            }
            if(cardServiceCode != null){
                CardDataFields.add(SelectableCardDataField.serviceCode);
                ServiceCode = parseServiceCode(cardServiceCode);
            }
            if(cardTrack1DiscretionaryData != null){
                CardDataFields.add(SelectableCardDataField.track1DiscretionaryData);
                Track1DiscretionaryData = parseField(cardTrack1DiscretionaryData);
            }
            if(cardTrack2DiscretionaryData != null){
                CardDataFields.add(SelectableCardDataField.track2DiscretionaryData);
                Track2DiscretionaryData = parseTrack2Data(cardTrack2DiscretionaryData);
            }

            if(cardPAN != null){
                CardDataFields.add(SelectableCardDataField.pan);
                // The PAN is cleaned like track 2 data, so a trailing F filler digit is removed.
                PAN = parseTrack2Data(cardPAN);
            }
        }
    }

    /**
     * Reads the delimited fields in this order:
     * [0] not read,[1] CardholderName,[2] PAN,[3] ExpirationDate,[4] ServiceCode,[5] Track1DiscretionaryData,[6] Track2DiscretionaryData.
     * At least eight fields are required.
     * @param data the delimited card data
     * @param delim the delimiter
     */
    private void initFromData(String data, String delim){

        // This path stores the split text without hex conversion, and its list order differs from
        // the TLV path: name, PAN, expiry, service code, track 1, track 2.
        CardDataFields = new ArrayList<>();

        String[] parsedData = null;
        if(data != null && delim != null){
            // String.split treats delim as a regular expression, so characters like | or . must be
            // escaped. Trailing empty fields are kept, so the length check counts them.
            parsedData = data.split(delim, -1);
        }

        // With fewer than eight pieces, nothing is set and CardDataFields stays empty.
        if(parsedData != null && parsedData.length >= 8){
            if(parsedData[1] != null && !parsedData[1].isEmpty()){
                CardDataFields.add(SelectableCardDataField.cardHolderName);
                CardHolderName = parsedData[1];
            }
            if(parsedData[2] != null && !parsedData[2].isEmpty()){
                CardDataFields.add(SelectableCardDataField.pan);
                PAN = parsedData[2];
            }
            if(parsedData[3] != null && !parsedData[3].isEmpty()){
                CardDataFields.add(SelectableCardDataField.expirationDate);
                ExpirationDate = parsedData[3];
            }
            if(parsedData[4] != null && !parsedData[4].isEmpty()){
                CardDataFields.add(SelectableCardDataField.serviceCode);
                ServiceCode = parsedData[4];
            }
            if(parsedData[5] != null && !parsedData[5].isEmpty()){
                CardDataFields.add(SelectableCardDataField.track1DiscretionaryData);
                Track1DiscretionaryData = parsedData[5];
            }
            if(parsedData[6] != null && !parsedData[6].isEmpty()){
                CardDataFields.add(SelectableCardDataField.track2DiscretionaryData);
                Track2DiscretionaryData = parsedData[6];
            }
        }
    }

    /**
     * Returns null only for null input. Otherwise it returns the hex text, or "" if that text
     * matches EMPTY_FIELD.
     */
    private String parseField(byte[]fieldData){
        String result = null;
        if(fieldData != null){
            result = MTParser.getHexString(fieldData);
            if(result.equalsIgnoreCase(EMPTY_FIELD))
                result = "";
        }
        return result;
    }

    /**
     * Keeps only the last three hex digits. For example, bytes 02 01 give "0201" and then "201". A
     * one-byte value gives "" because its two hex digits are not more than three.
     */
    private String parseServiceCode(byte[]fieldData){
        String result = "";
        if(fieldData != null){
            String value = MTParser.getHexString(fieldData);
            if(value.equalsIgnoreCase(EMPTY_FIELD))
                value = "";
            int length = value.length();
            if(length > 3)
                result = value.substring(length - 3);
        }
        return result;
    }

    /**
     * Removes one trailing uppercase F. For example, bytes 12 3F give "123F" and then "123". A
     * lowercase f would not be removed, and an empty or EMPTY_FIELD value gives "".
     */
    private String parseTrack2Data(byte[]fieldData){
        String result = "";
        if(fieldData != null){
            String value = MTParser.getHexString(fieldData);
            if(value.equalsIgnoreCase(EMPTY_FIELD))
                value = "";
            int length = value.length();
            if(length > 0){
                if(value.endsWith("F"))
                    result = value.substring(0, length - 1);
                else
                    result = value;
            }
        }
        return result;
    }
}
