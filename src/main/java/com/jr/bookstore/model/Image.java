/*
 * An image record passed between components as a Parcelable. The only constructor is the private
 * one that reads a Parcel, used by CREATOR. writeToParcel and that constructor must handle the
 * same eight strings in the same order, or every field after a mismatch is read into the wrong
 * slot.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片资源
 */
public class Image implements Parcelable {
    private String id;
    private String name;
    private String onlineUrl;
    private String createDate;
    private String introduce;
    private String code;
    private String keyword;
    private String basePrice; // 价格，可能为 null

    /**
     * Field order must mirror writeToParcel.
     */
    private Image(Parcel in) {
        id = in.readString();
        name = in.readString();
        onlineUrl = in.readString();
        createDate = in.readString();
        introduce = in.readString();
        code = in.readString();
        keyword = in.readString();
        basePrice = in.readString();
    }

    /**
     * Android looks up this public static field by name to rebuild Image objects from a Parcel.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            // newArray only allocates; its slots stay null until filled.
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null, so a null basePrice or any other null field
        // round-trips unchanged.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(onlineUrl);
        dest.writeString(createDate);
        dest.writeString(introduce);
        dest.writeString(code);
        dest.writeString(keyword);
        dest.writeString(basePrice);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getCode() {
        return code;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getBasePrice() {
        return basePrice;
    }
}
