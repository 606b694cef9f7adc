/*
 * Describes a video item: its ids and code, cover picture, name, introduction and description,
 * playback and online addresses, price and creation date. It is Parcelable so it can pass between
 * Android components, writing all eleven strings in one fixed order that the parcel constructor
 * reads back. Some getters substitute display defaults for null.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable {
    private String proId;
    private String videoPic;
    private String name;
    private String introduce;
    private String videoUrl;
    private String proPrice;
    private String id;
    private String code;
    private String createDate;
    private String descrip;
    private String onlineUrl;

    /**
     * The field order here must match writeToParcel exactly; a swapped pair would silently
     * exchange values, such as the two addresses.
     */
    private Video(Parcel in) {
        proId = in.readString();
        videoPic = in.readString();
        name = in.readString();
        introduce = in.readString();
        videoUrl = in.readString();
        proPrice = in.readString();
        id = in.readString();
        code = in.readString();
        createDate = in.readString();
        descrip = in.readString();
        onlineUrl = in.readString();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proId);
        dest.writeString(videoPic);
        dest.writeString(name);
        dest.writeString(introduce);
        dest.writeString(videoUrl);
        dest.writeString(proPrice);
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(createDate);
        dest.writeString(descrip);
        dest.writeString(onlineUrl);
    }

    public String getProId() {
        return proId;
    }

    public String getVideoPic() {
        return videoPic;
    }

    /**
     * A null name becomes an empty string.
     */
    public String getName() {
        return name == null ? "" : name;
    }


    public String getIntroduce() {
        // A null introduction shows the placeholder 无 rather than empty text. Only null triggers
        // it, so an empty string is returned as is.
        return introduce == null ? "无" : introduce;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getProPrice() {
        return proPrice;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * Applies the same null rule as getIntroduce, using the same placeholder.
     */
    public String getDescrip() {
        return descrip == null ? "无" : descrip;
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

}
