package com.jr.bookstore.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SendUtil {
    public static String send(String str) {

        String result = null;
        try {
            result = URLEncoder.encode(AESOperator.getInstance().encrypt(str), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String receive(String str) {
        String result = null;
        try {
            if (str.indexOf("%") != -1) {
                str = URLDecoder.decode(str, "UTF-8");
            }
            result = AESOperator.getInstance().decrypt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String receiveForUpload(String str) {
        String result = null;
        try {
            if (str.indexOf("%") != -1) {
                str = URLDecoder.decode(str, "UTF-8");
            }
            result = AESOperator.getInstance().decrypt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
