/*
 * Wraps AESOperator's encrypt and decrypt with URL encoding, returning null whenever any step
 * throws.
 */
package com.jr.bookstore.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SendUtil {
    public static String send(String text) {

        String result = null;
        try {
            // Encrypts first, then URL-encodes the result as UTF-8 so it can travel in a URL or
            // form value.
            result = URLEncoder.encode(AESOperator.getInstance().encrypt(text), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String receive(String encryptedText) {
        String result = null;
        try {
            // Decodes only when the text contains a percent sign, so already decoded input goes
            // straight to decrypt; null input throws inside the try and yields null.
            if (encryptedText.indexOf("%") != -1) {
                encryptedText = URLDecoder.decode(encryptedText, "UTF-8");
            }
            result = AESOperator.getInstance().decrypt(encryptedText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String receiveForUpload(String encryptedText) {
        String result = null;
        try {
            // Runs the same steps as receive.
            if (encryptedText.indexOf("%") != -1) {
                encryptedText = URLDecoder.decode(encryptedText, "UTF-8");
            }
            result = AESOperator.getInstance().decrypt(encryptedText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
