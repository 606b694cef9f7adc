/*
 * Holds a signed-in user's profile: id, default account, avatar, nickname, sex, introduction,
 * score total and token.
 */
package com.jr.bookstore.model;

public class UserEntity {
    private String userId;
    private String defaultAccount;
    private String headPic;
    private String nickName;
    private String sex; //性别
    private String introduce;
    private String scoreSum;
    private String token;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getDefaultAccount() {
        return defaultAccount;
    }

    public String getHeadPic() {
        return headPic;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * 获取性别
     */
    public String getSex() {
        return sex;
    }

    /**
     * Cuts the score at the first dot instead of rounding, so 120.75 becomes 120. Null gives an
     * empty string, and a leading dot (index 0) leaves the text whole, so .5 stays .5.
     */
    public String getScoreSum() {
        if (scoreSum == null) {
            return "";
        } else {
            int index = scoreSum.indexOf(".");
            if (index > 0)
                return scoreSum.substring(0, index);
            else
                return scoreSum;
        }
    }

    public String getIntroduce() {
        return introduce;
    }
}
