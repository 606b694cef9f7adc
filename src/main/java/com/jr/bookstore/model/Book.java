/*
 * Holds one catalogue item, with every field a string. Getters handle missing values in three
 * ways: text fields return "" for null, price fields return "0.00" for null or empty, and the name
 * and introduction pass through Tools.transHtmlContent. The getOriginal variants give the raw name
 * and introduction. Other getters return the stored value, which may be null.
 */
package com.jr.bookstore.model;

import android.text.TextUtils;

import com.jr.bookstore.pub.Tools;

public class Book {
    private String id; // 部号
    private String type; // 1：标准、2：期刊、3：文章、4：内参、5：图书、6：党报、8：专利
    private String resourceType; // 权限源头：1：优质、2：普通、3：图书馆、4：个人

    private String price; // 定价

    private String author;

    private String bookImg; // 书的图片地址

    private String content; // 一本书的内容简介
    private String bookIntroduction; // 文章的内容简介

    private String bookProId;
    private String bookPrice; // 价格
    private String bookName;
    private String bookOnlinePrice; // 在线版图书 标价
    private String bookDownPrice; // 下载版图书 标价
    private String bookDiscountPrice; // 打折后的价格
    private String bookEncryptUrl; // 在线加密阅读
    private String bookId;
    private String bookClassify; // 类目的 ID，分类时传数据，类目与期刊、党报无关*
    private String typeName; // 类目的 名称，分类时传数据，类目与期刊、党报无关*
    private String isDiscount; // 0：不打折、1：打折
    private String publishingHouse;
    private String isbn;
    private String publishDate;
    private String pageCount; // 页数

    private String imgUrl; // 无标签的图片地址

    private String introduction; // 图书等的简介

    /**
     * The only setter, so the introduction is the one field callers can overwrite on an existing
     * object.
     */
    public void setBookIntroduction(String bookIntroduction) {
        this.bookIntroduction = bookIntroduction;
    }

    public String getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Returns the converted CharSequence for display; getOriginalBookName gives the raw string.
     */
    public CharSequence getBookName() {
        return bookName == null ? "" : Tools.transHtmlContent(bookName);
    }

    public String getOriginalBookName() {
        return bookName == null ? "" : bookName;
    }

    /**
     * Empty counts as missing as well as null, so "" gives "0.00" while "12.50" is returned as is.
     */
    public String getBookPrice() {
        return TextUtils.isEmpty(bookPrice) ? "0.00" : bookPrice;
    }

    public String getBookDiscountPrice() {
        return TextUtils.isEmpty(bookDiscountPrice) ? "0.00" : bookDiscountPrice;
    }

    public String getBookImg() {
        return bookImg;
    }

    public CharSequence getBookIntroduction() {
        return bookIntroduction == null ? "" : Tools.transHtmlContent(bookIntroduction);
    }

    public String getOriginalBookIntroduction() {
        return bookIntroduction == null ? "" : bookIntroduction;
    }

    public String getAuthor() {
        return author == null ? "" : author;
    }

    public String getBookOnlinePrice() {
        return TextUtils.isEmpty(bookOnlinePrice) ? "0.00" : bookOnlinePrice;
    }

    public String getBookDownPrice() {
        return TextUtils.isEmpty(bookDownPrice) ? "0.00" : bookDownPrice;
    }

    /**
     * Unlike the text getters above, these return null when the field is absent.
     */
    public String getPublishingHouse() {
        return publishingHouse;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getPageCount() {
        return pageCount;
    }

    public String getTypeName() {
        return typeName == null ? "" : typeName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getBookEncryptUrl() {
        return bookEncryptUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getBookProId() {
        return bookProId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getContent() {
        return content;
    }

    /**
     * Only the exact string "1" counts; null or any other value gives false.
     */
    public boolean isDiscount() {
        return TextUtils.equals(isDiscount, "1");
    }

    public String getBookClassify() {
        return bookClassify;
    }

    public String getType() {
        return type;
    }

    public String getIntroduction() {
        return introduction;
    }
}
