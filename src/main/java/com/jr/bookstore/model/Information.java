/*
 * One news item. Only the title is converted through Tools.transHtmlContent and guarded against
 * null; the other getters return raw strings that may be null.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

public class Information {
    private String id;
    private String programaName; // 栏目名称，当为前沿资讯时，此项为空
    private String title;
    private String content;

    private String imgUrl;
    private String createDate; // 创建日期

    private String publisher; // 供稿人

    public String getId() {
        return id;
    }

    public String getProgramaName() {
        return programaName;
    }

    public CharSequence getTitle() {
        return title == null ? "" : Tools.transHtmlContent(title);
    }

    public String getContent() {
        return content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * The only mutator; the content is otherwise read as stored.
     */
    public void setContent(String content) {
        this.content = content;
    }
}
