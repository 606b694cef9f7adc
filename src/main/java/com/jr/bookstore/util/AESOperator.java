/*
 * Encrypts request text and decrypts responses with AES in CBC mode, using a key and IV held as
 * constants, and carries the bytes as single-line Base64. getInstance returns one shared instance,
 * and each call builds a fresh Cipher, so no cipher state is shared between calls.
 */
package com.jr.bookstore.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求与返回数据的加解密：AES/CBC/PKCS5Padding，结果为不换行的Base64文本
 */
public class AESOperator {
    private static final String KEY = "jrBookstore2018k";
    private static final String IV = "jrBookstoreIv018";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static AESOperator instance;

    private AESOperator() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AESOperator getInstance() {
        if (instance == null) {
            instance = new AESOperator();
        }
        return instance;
    }

    public String encrypt(String src) throws Exception {
        // A null src throws before encryption.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(src.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String src) throws Exception {
        // Throws, and passes the exception to the caller, if the input is not valid Base64 or its
        // padding is wrong after decryption.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(src, Base64.NO_WRAP)), UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(IV.getBytes(UTF_8)));
        return cipher;
    }
}
