/*
 * Plain data holder for a topic, exposing a readable id and a name that can be read and set.
 */
package com.jr.bookstore.model;

/**
 * 专题
 */
public class SpecialTopic {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
