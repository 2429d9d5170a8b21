package com.syvivia.mobile.android.mtaesdukpt;

/**
 * Helper class used to parse an AES KSN string into its required pieces for usage elsewhere in the library. 
 */
public class MTKSN {
    /**
     * Expected layout: hex chars 0-15 are the 8-byte initial key ID and chars 16-23 the 4-byte
     * counter. Anything after that is ignored.
     */
    private final String aes_ksn;

    /**
     * AES KSN constructor that takes an AES KSN string
     * @param aes_ksn the AES KSN hex string
     */
    public MTKSN(String aes_ksn){
        this.aes_ksn = aes_ksn;
    }

    /**
     * Retrieves Initial ID portion of the AES KSN
     * @return the String representation of the initial ID
     */
    public String initialID(){
        String id = "";
        // Fewer than 16 chars gives "", which makes initialIDBytes return null.
        if(aes_ksn.length() >= 16)
            id = aes_ksn.substring(0, 16);

        return id;
    }

    /**
     * Retrieves Initial ID portion of the AES KSN
     * @return the byte Array representation of the initial ID
     */
    public byte[] initialIDBytes(){
        String iKSN = initialID();
        byte[] bytes = null;
        if(iKSN.length() == 16){
            bytes = MTParser.getByteArrayFromHexString(iKSN);
        }
        return bytes;
    }

    /**
     * Retrieves the transaction counter from the AES KSN
     * @return a 32-bit integer that equals the transaction counter
     */
    public int transactionCounter(){
        int counter = 0;
        if(aes_ksn.length() >= 24){
            String tCounterStr = aes_ksn.substring(16, 24);
            try {
                byte[] bytes = MTParser.getByteArrayFromHexString(tCounterStr);
                if(bytes != null){
                    // Big-endian, e.g. "0000010A" gives 266; a first byte of 0x80 or more gives a
                    // negative int. Any exception here leaves 0.
                    counter = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
                }
            }
            catch (Exception ex){}
        }
        return counter;
    }

    /**
     * Retrieves the original AES KSN String that is used to construct this class
     * @return the AES KSN String
     */
    public String getAESKSN(){
        return aes_ksn;
    }
}
