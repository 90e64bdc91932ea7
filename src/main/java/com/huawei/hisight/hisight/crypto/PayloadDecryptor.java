package com.huawei.hisight.hisight.crypto;

import com.huawei.hisight.log.Logger;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the frame payloads of an encrypted session.
 */
public class PayloadDecryptor {
    private static final String TAG = "HiSight-PayloadDecryptor";

    private static final int NONCE_LENGTH = 12;

    private static final int TAG_BITS = 128;

    /**
     * @param type encryption type, see CipherFactory
     * @param payload nonce, cipher text and tag
     * @param key session key
     * @param cipher cipher made by CipherFactory for the type
     * @return the clear payload, or an empty array when it can't be decrypted
     */
    public static byte[] decrypt(int type, byte[] payload, byte[] key, Cipher cipher) {
        if (type != CipherFactory.TYPE_AES_GCM || cipher == null) {
            Logger.error(TAG, "ERROR : decrypt, illegal type " + type);
            return new byte[0];
        }
        synchronized (cipher) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(TAG_BITS, payload, 0, NONCE_LENGTH));
                return cipher.doFinal(payload, NONCE_LENGTH, payload.length - NONCE_LENGTH);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Logger.error(TAG, "ERROR : decrypt " + e.toString());
                return new byte[0];
            }
        }
    }
}
