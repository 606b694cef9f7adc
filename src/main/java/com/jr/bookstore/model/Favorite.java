/*
 * One saved favourite, read-only. The title, description and standard number pass through
 * Tools.transHtmlContent. The other text getters give "" for null, while the two ids and the
 * picture return the raw value, which may be null.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

public class Favorite {
    private String resourceId; // 成果 ID
    private String resourceTypeId; // 成果分类 ID

    private String displayPic;
    private String title;

    private String author;
    private String descript;

    private String standardNo; // 标准号
    private String issuanceDep; // 发布部门
    private String pageCount; // 页码

    public CharSequence getTitle() {
        return title == null ? "" : Tools.transHtmlContent(title);
    }

    public String getDisplayPic() {
        return displayPic;
    }

    public String getAuthor() {
        return author == null ? "" : author;
    }

    public CharSequence getDescript() {
        return descript == null ? "" : Tools.transHtmlContent(descript);
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceTypeId() {
        return resourceTypeId;
    }

    /**
     * Returned as a CharSequence like the title, since it also passes through
     * Tools.transHtmlContent.
     */
    public CharSequence getStandardNo() {
        return standardNo == null ? "" : Tools.transHtmlContent(standardNo);
    }

    public String getIssuanceDep() {
        return issuanceDep == null ? "" : issuanceDep;
    }

    public String getPageCount() {
        return pageCount == null ? "" : pageCount;
    }
}
