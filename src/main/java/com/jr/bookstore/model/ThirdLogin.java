/*
 * Carries the result of a third-party sign-in: a platform type, the account's unique id, an access
 * token, and a trigger flag telling whether this authorization succeeded. It is Parcelable so it
 * can pass between Android components. The flag goes first in the parcel, followed by the three
 * strings, and the read order must match.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 第三方登录数据结构体
 */
public class ThirdLogin implements Parcelable {
    /**
     * Type values for three sign-in platforms; the constructor accepts any string, so these are
     * only the expected values.
     */
    public static final String TYPE_QQ = "qq_yywz_app";
    public static final String TYPE_WB = "wb_yywz_app";
    public static final String TYPE_WX = "wechat_yywz_app";

    private String type; //类型
    private String openId; // 第三方账号唯一标识
    private String accessToken; //第三方accessToken
    private boolean trigger; //该次登录是否触发，即授权是否成功

    public ThirdLogin(String type, String openId, String accessToken) {
        this.type = type;
        this.openId = openId;
        this.accessToken = accessToken;
        // Constructing with data marks the login as triggered; setTrigger can clear the flag
        // later.
        this.trigger = true;
    }

    private ThirdLogin(Parcel in) {
        trigger = in.readByte() != 0;
        type = in.readString();
        openId = in.readString();
        accessToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (trigger ? 1 : 0));
        dest.writeString(type);
        dest.writeString(openId);
        dest.writeString(accessToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThirdLogin> CREATOR = new Creator<ThirdLogin>() {
        @Override
        public ThirdLogin createFromParcel(Parcel in) {
            return new ThirdLogin(in);
        }

        @Override
        public ThirdLogin[] newArray(int size) {
            return new ThirdLogin[size];
        }
    };

    public boolean isTrigger() {
        return trigger;
    }

    public void setTrigger(boolean trigger) {
        this.trigger = trigger;
    }

    public String getType() {
        return type;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
