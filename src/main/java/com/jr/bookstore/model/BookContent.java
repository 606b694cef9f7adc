/*
 * A table-of-contents entry whose fields are fixed at construction; entries form a tree only
 * through pid matching another entry's id.
 */
package com.jr.bookstore.model;

/**
 * 目录中的一项，pid 为上级目录项的 id
 */
public class BookContent {
    private String id;
    private String pid;
    private String title;

    public BookContent(String id, String pid, String title) {
        this.id = id;
        this.pid = pid;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public String getTitle() {
        return title;
    }
}
