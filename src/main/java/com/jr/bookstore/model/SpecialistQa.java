/*
 * Holds one question put to an expert and its answer: who asked, which viewpoint and expert it
 * concerns, and the question's title, content and time. It also holds the answer's content and
 * time and the answering expert's name and avatar. Every getter returns its stored value unchanged
 * except the one for the answer content.
 */
package com.jr.bookstore.model;

import com.jr.bookstore.pub.Tools;

public class SpecialistQa {
    private String id;
    private String questionerId;//提问者ID
    private String pointId;     //观点ID
    private String expertId;    //专家ID
    private String issueTitle;  //提问标题
    private String issueContent;//提问内容
    private String issueDate;   //提问时间
    private String answerContent;//回答内容
    private String answerDate;//回答时间
    private String name;        //回答专家姓名
    private String iconUrl;     //回答专家头像
    private String bfNickName;

    public String getId() {
        return id;
    }

    public String getQuestionerId() {
        return questionerId;
    }

    public String getPointId() {
        return pointId;
    }

    public String getExpertId() {
        return expertId;
    }

    public String getIssueTitle() {
        return issueTitle;
    }

    public String getIssueContent() {
        return issueContent;
    }

    public String getIssueDate() {
        return issueDate;
    }

    /**
     * A null answer yields an empty string, so an unanswered question can be shown without a null
     * check.
     */
    public CharSequence getAnswerContent() {
        return answerContent == null ? "" : Tools.transHtmlContent(answerContent);
    }

    public String getAnswerDate() {
        return answerDate;
    }

    public String getName() {
        return name;
    }

    public String getBfNickName() {
        return bfNickName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
