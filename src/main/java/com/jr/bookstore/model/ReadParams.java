/*
 * Carries the arguments for opening a book or resource for reading, and is Parcelable so it can
 * pass between Android components. Callers build it with the public constructor, then may chain
 * setFromRead and setTargetChapterId; setPurchased returns nothing, so it must be a separate
 * statement. The parcel constructor and writeToParcel must keep the same field order, or values
 * land in the wrong fields.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jr.bookstore.pub.Constants;

public class ReadParams implements Parcelable {
    private String id;      //书籍ID 或 资源ID
    private String proId;   //主页面列表型资源 专题Id 或 专家观点Id
    private String name;    //书籍或资源名称
    private String targetChapterId; //指定阅读章节
    private String type = Constants.ResourceTypeSpec.ONLINE.getValue(); //资源类型
    private boolean isPurchased; //是否已购买
    private boolean fromRead;   //是否从阅读页打开

    /**
     * Reads fields in exactly the order writeToParcel writes them: five strings, then fromRead,
     * then isPurchased.
     */
    private ReadParams(Parcel in) {
        id = in.readString();
        proId = in.readString();
        name = in.readString();
        targetChapterId = in.readString();
        type = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        fromRead = in.readByte() != 0;
        isPurchased = in.readByte() != 0;
    }

    public ReadParams(String id, String proId, String name, String type) {
        this.id = id;
        this.proId = proId;
        this.name = name;
        this.type = type;
    }

    /**
     * Only ever sets the flag to true, and returns this so it can be chained after the
     * constructor.
     */
    public ReadParams setFromRead() {
        fromRead = true;
        return this;
    }

    public ReadParams setTargetChapterId(String targetChapterId) {
        this.targetChapterId = targetChapterId;
        return this;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public String getId() {
        return id;
    }

    public String getProId() {
        return proId;
    }

    public String getName() {
        return name;
    }

    public String getTargetChapterId() {
        return targetChapterId;
    }

    public String getType() {
        return type;
    }

    public boolean isFromRead() {
        return fromRead;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public static final Creator<ReadParams> CREATOR = new Creator<ReadParams>() {
        @Override
        public ReadParams createFromParcel(Parcel in) {
            return new ReadParams(in);
        }

        @Override
        public ReadParams[] newArray(int size) {
            return new ReadParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(proId);
        dest.writeString(name);
        dest.writeString(targetChapterId);
        dest.writeString(type);
        dest.writeByte((byte) (fromRead ? 1 : 0));
        dest.writeByte((byte) (isPurchased ? 1 : 0));
    }
}
