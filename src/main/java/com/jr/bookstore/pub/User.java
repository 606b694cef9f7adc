/*
 * Process-wide singleton holding the signed-in user's profile and session token. fromUserEntity
 * copies a response entity into it, and setHeadPic also rewrites that account's avatar URL in a
 * comma-separated account:url list kept in shared preferences. Score total and the sign-in flag
 * are set separately and fromUserEntity leaves them unchanged.
 */
package com.jr.bookstore.pub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jr.bookstore.MyApplication;
import com.jr.bookstore.model.UserEntity;

/**
 * 用户信息
 */
public class User {
    public static final String SEX_MALE = "male";

    /**
     * Set only by fromUserEntity; while null or empty, setHeadPic does not touch shared
     * preferences.
     */
    private String account; // 登录账号
    private String token;   // 令牌
    private String userId;  // Id

    private String defaultAccount; // 默认账号
    private String headPic; // 头像
    private String nickName; // 昵称
    private String introduce; // 签名
    private String sex; // 性别

    private String scoreSum; // 积分总数

    private boolean signedIn;   // 是否已签到

    public void fromUserEntity(UserEntity userEntity) {
        // Passing null clears the account, so this overload never updates the stored avatar list.
        fromUserEntity(null, userEntity);
    }

    public void fromUserEntity(String account, UserEntity userEntity) {
        // The account is assigned before setHeadPic runs below, since setHeadPic uses it to find
        // the saved entry.
        this.account = account;

        token = userEntity.getToken();
        userId = userEntity.getUserId();
        defaultAccount = userEntity.getDefaultAccount();
        setHeadPic(userEntity.getHeadPic());
        nickName = userEntity.getNickName();
        sex = userEntity.getSex();
        introduce = userEntity.getIntroduce();
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(String defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;

        if (!TextUtils.isEmpty(account)) {
            SharedPreferences sp = MyApplication.myApp.getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE);
            String savedAccounts = sp.getString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), null);
            if (savedAccounts != null && !savedAccounts.isEmpty()) {
                // Matching at index 0 without a comma and elsewhere with a leading comma keeps an
                // account such as ob from matching inside bob:.
                int start = savedAccounts.startsWith(account + ":") ? 0 : savedAccounts.indexOf("," + account + ":");
                if (start >= 0) {
                    // Moves start past the comma, the account and the colon. Example: for
                    // a:u1,bob:u2 and account bob, indexOf gives 4, start becomes 9, no later
                    // comma makes end 11, and u2 is replaced.
                    start += (start == 0 ? 0 : 1) + account.length() + 1;
                    int end = savedAccounts.indexOf(",", start);
                    if (end < 0) {
                        end = savedAccounts.length();
                    }
                    // An empty url slot, such as bob: at the end of the list, has end equal to
                    // start, so the new url is inserted there.
                    if (end <= start) {
                        sp.edit().putString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), new StringBuilder(savedAccounts).insert(start, headPic).toString()).apply();
                    } else {
                        StringBuilder sb = new StringBuilder(savedAccounts);
                        sb.replace(start, end, headPic);
                        sp.edit().putString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), sb.toString()).apply();
                    }
                }
            }
        }
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getScoreSum() {
        return scoreSum;
    }

    public void setScoreSum(String scoreSum) {
        this.scoreSum = scoreSum;
    }

    /**
     * Created eagerly; the private constructor leaves every field null or false until it is
     * filled.
     */
    private static final User ourInstance = new User();
    public static User getInstance() {
        return ourInstance;
    }
    private User() {}
}
