/*
 * Turns a string into DESede ciphertext and back. Each call builds a fresh Cipher from the class's
 * constant key, so decrypt reverses what encrypt produced. Text is UTF-8 in both directions.
 */
package com.fendano.fendano;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
    Triple DES (DESede) for the password kept in the preferences for automatic login
*/
public class TripleDESTest {
    private static final String ALGORITHM = "DESede";
    private static final byte[] KEY = "fendano-stored-login-key".getBytes();

    public byte[] encrypt(String sMessage) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(sMessage.getBytes("UTF-8"));
    }

    public String decrypt(byte[] bMessage) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bMessage), "UTF-8");
    }

    private Cipher cipher(int iMode) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The mode chooses encrypt or decrypt. The key and the algorithm never change between
        // calls.
        cipher.init(iMode, new SecretKeySpec(KEY, ALGORITHM));
        return cipher;
    }
}
