/*
 * A category node. The id, name and parent_id fields identify it and its parent, while children
 * and expanded hold a local tree and its display state. Being transient, those two are skipped by
 * Java serialization and by serializers that follow that keyword.
 */
package com.jr.bookstore.model;

import java.util.ArrayList;

/**
 * 书籍分类。children 与 expanded（是否已展开）只在本地使用，getChildren 不会返回 null。
 */
public class Classification {
    private String id;
    private String name;
    private String parent_id;

    private transient ArrayList<Classification> children = new ArrayList<>();
    private transient boolean expanded;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public ArrayList<Classification> getChildren() {
        // children can become null through setChildren(null), so it is recreated here on demand.
        if (children == null) children = new ArrayList<>();
        return children;
    }

    public void setChildren(ArrayList<Classification> children) {
        this.children = children;
    }

    public void addChild(Classification child) {
        // Going through getChildren keeps addChild working after setChildren(null).
        getChildren().add(child);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
