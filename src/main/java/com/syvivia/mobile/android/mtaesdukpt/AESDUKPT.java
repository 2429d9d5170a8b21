/*
 * Derives AES DUKPT keys on the host side and uses them to decrypt card data. AES128DukptDecrypt
 * splits the KSN with MTKSN into an initial key ID and a transaction counter.
 * Host_Derive_Working_Key then derives an initial key from the base key and ID, derives one
 * intermediate key for each set counter bit from high to low, and derives the working key from the
 * last of them. Each derivation step builds 16-byte derivation blocks (Create_Derivation_Data) and
 * encrypts each block under the current key with AES-ECB (Derive_Key). The working key then
 * decrypts the payload with AES-CBC.
 */
package com.syvivia.mobile.android.mtaesdukpt;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESDUKPT {

    /**
     * Selects what fills octets 8-15 of each derivation block. _Initial_Key_ copies the 8-byte
     * initial key ID there. _Derivation_or_WorkingKey_ combines ID bytes 4-7 with the 32-bit
     * counter.
     */
    private enum DerivationPurpose {
        _Initial_Key_,
        _Derivation_or_WorkingKey_
    }

    private enum AESError {
        keyLengthError,
        encryptionError
    };

    private static final String TAG = "AESDUKPT";
    private static final byte[] KEK = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Callers rely on this silent skip: a derivationData that is too short leaves the target bytes
     * at zero instead of throwing. A null src or dst still throws NullPointerException, because
     * .length is read once the other checks pass.
     */
    private void blockCopy(byte[]src, int srcOffset, byte[] dst, int dstOffset, int n){
        // Check the source binary data length and the size of n.
        // Nothing is copied when there is not enough binary data to be read from srcOffset to get n items.
        if(srcOffset >= 0 && dstOffset >= 0 && n > 0 && srcOffset + n <= src.length && dstOffset + n <= dst.length)
            System.arraycopy(src, srcOffset, dst, dstOffset, n);
    }


    /**
     * Builds one 16-byte derivation block. Octets 0-7 hold the version, the block counter, the
     * usage, the algorithm and the key length, and octets 8-15 depend on derivationPurpose. A
     * usage or key type no case matches leaves its octets at zero.
     */
    private byte[] Create_Derivation_Data_Local(byte dataBlockCounter, DerivationPurpose derivationPurpose, KeyUsage keyUsage, KeyType keyType, byte[] derivationData, long transactionCounter){
        byte[] derivationDataBuf = new byte[16];
        // First octet: always '01'.
        derivationDataBuf[0] = 1;
        // Data block counter.
        derivationDataBuf[1] = dataBlockCounter;

        // Usage: Two octets. See below for a list of values.
        switch (keyUsage){
            case _Key_Encryption_Key_:
                derivationDataBuf[2] = 0x00;
                derivationDataBuf[3] = 0x02;
                break;
            case _PIN_Encryption_:
                derivationDataBuf[2] = 0x10;
                derivationDataBuf[3] = 0x00;
                break;
            case _Message_Authentication_Generation_:
                derivationDataBuf[2] = 0x20;
                derivationDataBuf[3] = 0x00;
                break;
            case _Message_Authentication_Verification_:
                derivationDataBuf[2] = 0x20;
                derivationDataBuf[3] = 0x01;
                break;
            case _Message_Authentication_Both_Ways_:
                derivationDataBuf[2] = 0x20;
                derivationDataBuf[3] = 0x02;
                break;
            case _Data_Encryption_Encrypt_:
                derivationDataBuf[2] = 0x30;
                derivationDataBuf[3] = 0x00;
                break;
            case _Data_Encryption_Decrypt_:
                derivationDataBuf[2] = 0x30;
                derivationDataBuf[3] = 0x01;
                break;
            case _Data_Encryption_Both_Ways_:
                derivationDataBuf[2] = 0x30;
                derivationDataBuf[3] = 0x02;
                break;
            case _Key_Derivation_:
                derivationDataBuf[2] = (byte)0x80;
                derivationDataBuf[3] = 0x00;
                break;
            case _Key_Derivation_Initial_Key_:
                derivationDataBuf[2] = (byte)0x80;
                derivationDataBuf[3] = 0x01;
                break;
        }

        // Algorithm: Two octets.
        switch (keyType){
            case _2TDEA_:
                derivationDataBuf[4] = 0x00;
                derivationDataBuf[5] = 0x00;
                break;
            case _3TDEA_:
                derivationDataBuf[4] = 0x00;
                derivationDataBuf[5] = 0x01;
                break;
            case _AES128_:
                derivationDataBuf[4] = 0x00;
                derivationDataBuf[5] = 0x02;
                break;
            case _AES192_:
                derivationDataBuf[4] = 0x00;
                derivationDataBuf[5] = 0x03;
                break;
            case _AES256_:
                derivationDataBuf[4] = 0x00;
                derivationDataBuf[5] = 0x04;
                break;
            default:
                break;
        }

        // Length: Two octets. The key length in bits.
        switch (keyType){
            // The two length octets are big-endian: 0x00C0 is 192, 0x0080 is 128 and 0x0100 is
            // 256.
            case _3TDEA_:
                derivationDataBuf[6] = 0x00;
                derivationDataBuf[7] = (byte)0xC0;
                break;
            case _AES192_:
                derivationDataBuf[6] = 0x00;
                derivationDataBuf[7] = (byte)0xC0;
                break;
            case _AES256_:
                derivationDataBuf[6] = 0x01;
                derivationDataBuf[7] = 0x00;
                break;
            case _2TDEA_:
            case _AES128_:
                derivationDataBuf[6] = 0x00;
                derivationDataBuf[7] = (byte)0x80;
                break;
            default:
                break;
        }

        // Derivation Data: Eight octets.
        if(derivationPurpose == DerivationPurpose._Initial_Key_)
            blockCopy(derivationData, 0, derivationDataBuf, 8, 8);
        else if(derivationPurpose == DerivationPurpose._Derivation_or_WorkingKey_){
            // Only bytes 4-7 of the initial key ID are used here, because octets 12-15 take the
            // counter instead.
            blockCopy(derivationData, 4, derivationDataBuf, 8, 4);

            // Big-endian, so counter 5 gives 00 00 00 05 and counter 0x12345678 gives 12 34 56 78.
            // Counter bits above 31 are dropped by the byte casts.
            byte[] transactionBytes = new byte[4];
            transactionBytes[3] = (byte)transactionCounter;
            transactionBytes[2] = (byte)(transactionCounter >> 8);
            transactionBytes[1] = (byte)(transactionCounter >> 16);
            transactionBytes[0] = (byte)(transactionCounter >> 24);
            blockCopy(transactionBytes, 0, derivationDataBuf, 12, 4);
        }
        return derivationDataBuf;
    }

    /**
     * Builds the derivation data (one or two 16-byte blocks) for the given key type.
     */
    private byte[] Create_Derivation_Data(DerivationPurpose derivationPurpose, KeyUsage keyUsage, KeyType keyType, byte[] derivationData, long transactionCounter){
        // If no case matches, data stays null and the loop runs zero times, so null is returned.
        byte[] data = null;
        int numberOfBlocks = 0;

        switch (keyType){
            case _3TDEA_:
            case _AES192_:
            case _AES256_:
                data = new byte[32];
                numberOfBlocks = 2;
                break;
            case _2TDEA_:
            case _AES128_:
                data = new byte[16];
                numberOfBlocks = 1;
                break;
            default:
                break;
        }

        // i is written into octet 1 of each block, and blockCopy places block 1 at offset 0 and
        // block 2 at offset 16.
        for(byte i=1;i<=numberOfBlocks;i++){
            byte[] blockData = Create_Derivation_Data_Local(i, derivationPurpose, keyUsage, keyType, derivationData, transactionCounter);
            blockCopy(blockData, 0, data, (i - 1) * 16, 16);
        }
        Log.d(TAG, "Create_Derivation_Data: " + MTParser.getHexString(data));
        return data;
    }

    /**
     * Returns the key size in bits. An unmatched type gives 0, which makes Derive_Key run no
     * encryption blocks.
     */
    private int KeyLength(KeyType keyType){
        int keyLen = 0;

        switch (keyType){
            case _2TDEA_:
                keyLen = 128;
                break;
            case _3TDEA_:
                keyLen = 192;
                break;
            case _AES128_:
                keyLen = 128;
                break;
            case _AES192_:
                keyLen = 192;
                break;
            case _AES256_:
                keyLen = 256;
                break;
            default:
                break;
        }
        return keyLen;
    }

    /**
     * ECB with no padding encrypts each 16-byte block on its own. The key must be exactly 16
     * bytes, so deriving under a 24- or 32-byte current key throws here.
     */
    private byte[] AESECBEncryptData(byte[] plainBytes, byte[] keyBytes) throws Exception{
        if (keyBytes.length != 16) {
            throw new IllegalArgumentException("Key must be 16 bytes (AES-128)");
        }
        if (plainBytes.length % 16 != 0) {
            throw new IllegalArgumentException("Data length must be a multiple of 16 bytes when using ECB with no padding.");
        }

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(plainBytes);
    }

    /**
     * If encryption throws, e.g. for a key that is not 16 bytes, the exception is rethrown
     * unchecked, so no key is derived from a failed step.
     */
    private byte[] AESECBEncryptBytes(byte[]keyBytes, byte[]plainBytes){
        try {
            return AESECBEncryptData(plainBytes, keyBytes);
        }
        catch (Exception ex){
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Encrypts each 16-byte derivation block under derivationKey and concatenates the results into
     * a key sized by keyType (16, 24 or 32 bytes). The derivationData passed in must be the one
     * Create_Derivation_Data built for the same keyType, so that each block offset holds a full
     * block.
     */
    private byte[] Derive_Key(byte[] derivationKey, KeyType keyType, byte[] derivationData){
        byte[] derivationDataBuf = new byte[16];
        byte[] derivedKey;

        switch (keyType){
            case _2TDEA_:
            case _AES128_:
                derivedKey = new byte[16];
                break;
            case _3TDEA_:
            case _AES192_:
                derivedKey = new byte[24];
                break;
            case _AES256_:
                derivedKey = new byte[32];
                break;
            default:
                derivedKey = new byte[derivationKey.length];
                break;
        }

        // Block count is key bits / 128, rounded up: 128 gives 1, 192 gives 2, 256 gives 2.
        int numberOfDerivationDataBlock = (int)Math.ceil(KeyLength(keyType) / 128.0);
        // derivationDataBuf is reused, so each pass overwrites all 16 bytes of it from
        // derivationData before encrypting.
        for(int i=1;i<=numberOfDerivationDataBlock;i++){
            int offset = (i - 1) * 16;
            blockCopy(derivationData, offset, derivationDataBuf, 0, 16);
            // Byte 1 holds the block number
            derivationDataBuf[1] = (byte)i;
            Log.d(TAG, "derivationDataBuf = " + MTParser.getHexString(derivationDataBuf));
            byte[] encryptedData = AESECBEncryptBytes(derivationKey, derivationDataBuf);
            // For a 192-bit key: block 1 fills bytes 0-15, and the first 8 bytes of block 2 fill
            // bytes 16-23, for 24 bytes in total.
            if(i == 2 && (keyType == KeyType._AES192_ || keyType == KeyType._3TDEA_))
                blockCopy(encryptedData, 0, derivedKey, offset, 8); // For 192-bit keys, only half of the second block is used.
            else
                blockCopy(encryptedData, 0, derivedKey, offset, 16);
        }
        return derivedKey;
    }

    /**
     * The counter argument is 0 because the _Initial_Key_ purpose fills octets 8-15 from the ID
     * alone and ignores the counter.
     */
    private byte[] Derive_Initial_Key(byte[] decryptedKEK, KeyType keyType, byte[] initialKeyID){
        byte[] derivationData = Create_Derivation_Data(DerivationPurpose._Initial_Key_, KeyUsage._Key_Derivation_Initial_Key_, keyType, initialKeyID, 0);
        Log.d(TAG, "derivationData = " + MTParser.getHexString(derivationData));
        byte[] derivedInitialKeyData = Derive_Key(decryptedKEK, keyType, derivationData);

        return derivedInitialKeyData;
    }

    /**
     * Derives the working key from the BDK, the initial key ID and the transaction counter.
     *
     * @param bdk the base derivation key
     * @param derKeyType the type of the intermediate derivation keys
     * @param derKeyUsage the usage of the working key
     * @param derKeyLength the type of the working key
     * @param initialKeyID the initial key ID
     * @param TransactionCounter the transaction counter
     *
     * @return working key
     */
    public byte[] Host_Derive_Working_Key(byte[] bdk,
                                          KeyType derKeyType,
                                          KeyUsage derKeyUsage,
                                          KeyType derKeyLength,
                                          byte[] initialKeyID,
                                          long TransactionCounter){
        Log.d(TAG, "Host_Derive_Working_Key");

        Log.d(TAG, "Derived Key Type = " + derKeyType.toString());
        Log.d(TAG, "Working Key Usage = " + derKeyUsage.toString());
        Log.d(TAG, "Working Key Type = " + derKeyLength.toString());

        Log.d(TAG, "Initial Key ID = " + MTParser.getHexString(initialKeyID));
        Log.d(TAG, "Transaction Counter = " + TransactionCounter);

        Log.d(TAG, "Derive_Initial_Key");
        // The initial key comes straight from the base key and the ID. Each later step chains from
        // the previous key, so the order of the steps sets the result.
        byte[] currentKey = Derive_Initial_Key(bdk, derKeyType, initialKeyID);

        Log.d(TAG, "Derive Intermediate Derivation Keys from the Initial Key:");

        // Walks bits 31 down to 0. For each set bit, that bit is added to workingTCounter and a
        // new intermediate key is derived with it. For counter 5 (binary 101): at round 30 (bit 2)
        // workingTCounter is 4 and one key is derived, then at round 32 (bit 0) it is 5 and a
        // second key is derived from the first.
        long tCounterMask = 1L << 31;
        int round = 1;
        long workingTCounter = 0;
        // The loop stops after 32 passes, when shifting the mask past bit 0 leaves 0.
        while(tCounterMask > 0){
            if((TransactionCounter & tCounterMask) != 0){
                Log.d(TAG, "Round = " + round);
                workingTCounter = workingTCounter | tCounterMask;
                Log.d(TAG, "Working Counter = " + workingTCounter);
                byte[] derivationData = Create_Derivation_Data(DerivationPurpose._Derivation_or_WorkingKey_, KeyUsage._Key_Derivation_, derKeyType, initialKeyID, workingTCounter);
                Log.d(TAG, "Derivation Data = " + MTParser.getHexString(derivationData));
                // currentKey is replaced, so the key for each bit is derived from the key for all
                // the higher set bits. A counter of 0 skips every round, and the working key then
                // comes straight from the initial key.
                currentKey = Derive_Key(currentKey, derKeyType, derivationData);
            }
            tCounterMask >>= 1;
            round++;
        }
        Log.d(TAG, "Derive working key (" + derKeyUsage.toString() + "-" + derKeyLength.toString() + ") from the last Intermediate Derivation Key:");
        // The last step uses the requested usage and key type with the full counter, not the
        // intermediate _Key_Derivation_ usage.
        byte[] derivationData = Create_Derivation_Data(DerivationPurpose._Derivation_or_WorkingKey_, derKeyUsage, derKeyLength, initialKeyID, TransactionCounter);
        Log.d(TAG, "Key Derivation Data = " + MTParser.getHexString(derivationData));
        byte[] workingKey = Derive_Key(currentKey, derKeyLength, derivationData);
        Log.d(TAG, "- Host_Derive_Working_Key");
        return workingKey;
    }

    /**
     * With NoPadding, cipherData must be a multiple of 16 bytes, and the output has the same
     * length with any padding left in place. Any cipher failure is printed and null is returned.
     */
    public byte[] AES128CBCDecrypt(byte[]cipherData, byte[]key, byte[]iv){
        if (key.length != 16) {
            throw new IllegalArgumentException("Key must be 16 bytes for AES-128.");
        }
        if (iv.length != 16) {
            throw new IllegalArgumentException("IV must be 16 bytes.");
        }

        Cipher cipher;
        byte[] decryptedText = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec key1 = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key1, ivParameterSpec);
            decryptedText = cipher.doFinal(cipherData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    /**
     * Returns the plaintext as hex, or an empty string when any step throws. One case is a KSN
     * shorter than 16 hex characters: it gives a null initial ID, and the derivation then throws
     * when blockCopy reads its length. The int counter from MTKSN is widened to long, and only its
     * low 32 bits are used.
     */
    public String AES128DukptDecrypt(String encryptedData, String aes_ksn, String encryptedBDK){
        String decryptedData = "";
        try {
            byte[] bdk = MTParser.getByteArrayFromHexString(encryptedBDK);
            MTKSN mtksn = new MTKSN(aes_ksn);
            byte[] IKSN = mtksn.initialIDBytes();
            long counter = mtksn.transactionCounter();

            byte[] workingKey = Host_Derive_Working_Key(bdk, KeyType._AES128_, KeyUsage._Data_Encryption_Both_Ways_, KeyType._AES128_, IKSN, counter);
            // A new 16-byte array, so the IV is all zero bytes.
            byte[] iv = new byte[16];
            byte[] cipher = MTParser.getByteArrayFromHexString(encryptedData);
            byte[] decryptedText = AES128CBCDecrypt(cipher, workingKey, iv);
            decryptedData = MTParser.getHexString(decryptedText);
        }
        catch (Exception ex){}
        return decryptedData;
    }
}
