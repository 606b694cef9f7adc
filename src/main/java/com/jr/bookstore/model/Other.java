/*
 * Holds a loose set of text fields, such as an image address, status code, user and token values
 * and payment-signing values, and exposes each through a getter, with no setters or constructor of
 * its own. Only the content getter transforms its value; every other getter returns the field as
 * stored, so null stays null.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

public class Other {
    private String id;
    private String content;
    private String imgUrl;
    private int status;
    private String info;
    private String userId;
    private String token;
    private String payInfo;
    private String appSecret;
    private String prepayId;
    private String nonceStr;
    private String timeStamp;
    private String sign;
    private String name, link;

    public String getId() {
        return id;
    }

    /**
     * Returns an empty string for null content, so callers never pass null to
     * Tools.transHtmlContent.
     */
    public CharSequence getContent() {
        return content == null ? "" : Tools.transHtmlContent(content);
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
