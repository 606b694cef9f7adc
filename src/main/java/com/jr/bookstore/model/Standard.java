/*
 * Describes a published standard: its ids and classification codes, cover image, name and number,
 * and its issuing, approving and responsible bodies. It also holds the page count, price,
 * drafters, publisher, ISBN, issue date, and price and resource types. Getters differ in how they
 * treat missing values: some return null as stored, several return an empty string, price falls
 * back to a zero amount, and the number is converted.
 */
package com.jr.bookstore.model;

import android.text.TextUtils;

import com.jr.bookstore.pub.Tools;

public class Standard {
    private String id;         //主键
    private String standardId; //标准ID
    private String ccs;
    private String ics;
    private String imgUrl;     //封面
    private String standardName;//标准名称
    private String standardNo; //标准号
    private String issuanceDep;//颁布单位
    private String approveDep; //批准单位
    private String compilDep;  //归口单位
    private String pageCount;  //页数
    private String price;      //价格
    private String draftPerson;//起草人
    private String publisher;  //出版社
    private String isbn;
    private String issuanceDate;//颁布日期
    private String type;       //价格类型
    private String resourceType;//资源类型

    public String getId() {
        return id;
    }

    public String getStandardId() {
        return standardId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getStandardName() {
        return standardName;
    }

    /**
     * The number goes through Tools.transHtmlContent; setStandardNo below lets the stored text be
     * replaced before this conversion.
     */
    public CharSequence getStandardNo() {
        return standardNo == null ? "" : Tools.transHtmlContent(standardNo);
    }

    public void setStandardNo(String standardNo) {
        this.standardNo = standardNo;
    }

    public String getIssuanceDep() {
        return issuanceDep;
    }

    public String getPageCount() {
        return pageCount;
    }

    /**
     * TextUtils.isEmpty is true for both null and an empty string, so either case shows 0.00; any
     * other text, even blank spaces, is returned as is.
     */
    public String getPrice() {
        return TextUtils.isEmpty(price) ? "0.00" : price;
    }

    public String getDraftPerson() {
        return draftPerson;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getIssuanceDate() {
        return issuanceDate;
    }

    public String getType() {
        return type;
    }

    public String getApproveDep() {
        return approveDep == null ? "" : approveDep;
    }

    public String getCompilDep() {
        return compilDep == null ? "" : compilDep;
    }

    public String getIcs() {
        return ics == null ? "" : ics;
    }

    public String getCcs() {
        return ccs == null ? "" : ccs;
    }

    public String getResourceType() {
        return resourceType;
    }
}
