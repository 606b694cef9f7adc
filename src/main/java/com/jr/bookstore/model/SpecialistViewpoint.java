/*
 * Holds an expert's viewpoint: the expert, a title, the viewpoint body, an introduction and a
 * date. The body is offered two ways, converted and raw.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

public class SpecialistViewpoint {
    private String id;
    private String expertId;    //专家ID
    private String expertName;  //专家姓名
    private String title;       //标题
    private String pointContent;//观点内容
    private String introduce;   //简介
    private String createDate;  //日期

    public String getId() {
        return id;
    }

    public String getExpertId() {
        return expertId;
    }

    public String getExpertName() {
        return expertName;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getPointContent() {
        return pointContent == null ? "" : Tools.transHtmlContent(pointContent);
    }

    /**
     * Returns the unconverted body, with null as an empty string, for callers that need the
     * original text rather than the result of Tools.transHtmlContent.
     */
    public String getSrcPointContent() {
        return pointContent == null ? "" : pointContent;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getCreateDate() {
        return createDate;
    }
}
