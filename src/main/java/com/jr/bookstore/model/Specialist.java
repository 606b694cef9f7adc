/*
 * Describes an expert with a name, photo address, introduction and a list of related items, each a
 * Related holding an id and a name.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

import java.util.ArrayList;

public class Specialist {
    private String id;
    private String name;
    private String photoUrl;
    private String introduce;
    private ArrayList<Related> relate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * A null introduction becomes an empty string; otherwise the text goes through
     * Tools.transHtmlContent.
     */
    public CharSequence getIntroduce() {
        return introduce == null ? "" : Tools.transHtmlContent(introduce);
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public ArrayList<Related> getRelate() {
        return relate;
    }

    public static class Related {
        private String relateId;
        private String relateName;

        public CharSequence getRelateName() {
            return relateName == null ? "" : Tools.transHtmlContent(relateName);
        }

        public String getRelateId() {
            return relateId;
        }
    }
}
