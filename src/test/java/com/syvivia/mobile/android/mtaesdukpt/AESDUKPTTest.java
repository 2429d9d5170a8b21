package com.syvivia.mobile.android.mtaesdukpt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ANSI X9.24-3 AES DUKPT test vectors: BDK FEDCBA9876543210F1F1F1F1F1F1F1F1, initial key ID 1234567890123456. */
@RunWith(RobolectricTestRunner.class)
public class AESDUKPTTest {
    private static final byte[] BDK = MTParser.getByteArrayFromHexString("FEDCBA9876543210F1F1F1F1F1F1F1F1");
    private static final byte[] IKID = MTParser.getByteArrayFromHexString("1234567890123456");

    @Test
    public void derivesWorkingKeys() {
        AESDUKPT dukpt = new AESDUKPT();
        assertEquals("AF8CB133A78F8DC2D1359F18527593FB", MTParser.getHexString(
                dukpt.Host_Derive_Working_Key(BDK, KeyType._AES128_, KeyUsage._PIN_Encryption_, KeyType._AES128_, IKID, 1)));
        // 192-bit working keys (AES-192, 3TDEA) take the first block and half of the second.
        assertEquals("E891D98AFCC6A7A3F0C510BDF28F3D4B29323DDF075C9E13", MTParser.getHexString(
                dukpt.Host_Derive_Working_Key(BDK, KeyType._AES128_, KeyUsage._PIN_Encryption_, KeyType._AES192_, IKID, 1)));
        assertEquals("EA8B3F37EB9B15831167EF2977FD8762D9B5913F35766F6A", MTParser.getHexString(
                dukpt.Host_Derive_Working_Key(BDK, KeyType._AES128_, KeyUsage._PIN_Encryption_, KeyType._3TDEA_, IKID, 1)));
    }

    @Test
    public void decryptsDataUnderTheDataKeyOfTheKsn() {
        // Encrypted, CBC with a zero IV, under the both-ways data key of counter 3 (two intermediate keys).
        String cipher = "90EF0761C9FE235E5E86888EF3415B638EB7C7E8318B2B86F71EE48182EF1BCD608627762A74B979D26536FAC994B2C6";
        assertEquals("3B343131313131313131313131313131313D32353132313031303030303030303F000000000000000000000000000000",
                new AESDUKPT().AES128DukptDecrypt(cipher, "123456789012345600000003", "FEDCBA9876543210F1F1F1F1F1F1F1F1"));
        // A BDK that is not 16 bytes derives no key, so nothing is decrypted.
        assertEquals("", new AESDUKPT().AES128DukptDecrypt(cipher, "123456789012345600000003", "FEDCBA9876543210"));
    }
}
