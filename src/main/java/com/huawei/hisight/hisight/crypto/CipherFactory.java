package com.huawei.hisight.hisight.crypto;

import com.huawei.hisight.log.Logger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Ciphers for the payload encryption types of a session.
 */
public class CipherFactory {
    private static final String TAG = "HiSight-CipherFactory";

    /**
     * Type 1: AES-GCM with the 16-byte session key; each payload is a 12-byte nonce, the cipher
     * text and a 16-byte tag.
     */
    public static final int TYPE_AES_GCM = 1;

    /**
     * @param type encryption type; 0 is a clear stream
     * @return the cipher, or null for a clear stream or an unknown type
     */
    public static Cipher createCipher(int type) {
        if (type != TYPE_AES_GCM) {
            Logger.error(TAG, "ERROR : createCipher, unsupported type " + type);
            return null;
        }
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Logger.error(TAG, "ERROR : createCipher " + e.toString());
            return null;
        }
    }
}
