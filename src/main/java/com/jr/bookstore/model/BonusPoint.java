/*
 * Holds one point-history entry: its source, the points earned and the time received, all as
 * strings.
 */
package com.jr.bookstore.model;

public class BonusPoint {
    private String origin;
    private String score; // 获得的积分
    private String getDate;

    public String getOrigin() {
        return origin;
    }

    public String getScore() {
        return score;
    }

    public String getGetDate() {
        return getDate;
    }
}
