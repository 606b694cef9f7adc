/*
 * Base type of laid-out reader items, holding a page position, an outer box size and a smaller
 * content size centered in that box. It also carries a new-line flag and the style attribute map
 * from the parser. Subclasses report their kind through getType.
 */
package com.jr.bookstore.read.core;

import java.util.Map;

public abstract class Element {
    /**
     * Values that subclasses return from getType: one for words and one for images.
     */
    public static final byte TYPE_WORD = 0x01;
    public static final byte TYPE_IMAGE = 0x02;
    private float XInPage;
    private float YInPage;
    private float width;
    private float height;
    /**
     * The content size is what is drawn, while width and height describe the box it sits in.
     */
    private float contentWidth;
    private float contentHeight;
    private boolean newLine;
    private Map<String, Object> attrMap;

    float getWidth() {
        return width;
    }

    void setWidth(float width) {
        this.width = width;
    }

    float getHeight() {
        return height;
    }

    void setHeight(float height) {
        this.height = height;
    }

    float getContentWidth() {
        return contentWidth;
    }

    void setContentWidth(float contentWidth) {
        this.contentWidth = contentWidth;
    }

    float getContentHeight() {
        return contentHeight;
    }

    void setContentHeight(float contentHeight) {
        this.contentHeight = contentHeight;
    }

    /**
     * Both sides get half the slack, so content is centered: a box of 30 with content 20 leaves 5
     * on each side.
     */
    float getRightSpace() {
        return (width - contentWidth) / 2;
    }

    float getLeftSpace() {
        return (width - contentWidth) / 2;
    }

    float getXInPage() {
        return XInPage;
    }

    void setXInPage(float XInPage) {
        this.XInPage = XInPage;
    }

    float getEndXInPage() {
        return XInPage + getWidth();
    }

    float getYInPage() {
        return YInPage;
    }

    void setYInPage(float YInPage) {
        this.YInPage = YInPage;
    }

    float getEndYInPage() {
        return YInPage + getHeight();
    }

    boolean isNewLine() {
        return newLine;
    }

    /**
     * The flag can only be set, never cleared, so a marked element keeps starting a line.
     */
    void setNewLine() {
        this.newLine = true;
    }

    Map<String, Object> getAttrMap() {
        return attrMap;
    }

    void setAttrMap(Map<String, Object> attrMap) {
        this.attrMap = attrMap;
    }

    public abstract byte getType();
}
