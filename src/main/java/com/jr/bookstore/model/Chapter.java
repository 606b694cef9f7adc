/*
 * A chapter record with no setters and no constructor of its own, so its fields are only read
 * here. getTransContent converts the raw Html on every call and keeps no cache.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

/**
 * 章节。content 是原始的 Html，getTransContent 返回转换后的富文本。
 */
public class Chapter {
    private String id;
    private String title;
    private String content;
    private String author;
    private String bookName;
    private String bookProId;
    private String classify; // "standard"：标准

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public CharSequence getTransContent() {
        // Null content becomes an empty CharSequence instead of reaching Tools.transHtmlContent.
        return content == null ? "" : Tools.transHtmlContent(content);
    }

    public String getAuthor() {
        return author;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookProId() {
        return bookProId;
    }

    public String getClassify() {
        return classify;
    }
}
