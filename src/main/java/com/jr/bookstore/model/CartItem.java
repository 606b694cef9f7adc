/*
 * One cart entry that can be passed in an Intent or Bundle through Parcelable. The Parcel
 * constructor reads the nine string fields in the same order writeToParcel writes them. The
 * checked flag is local selection state and is not written to the parcel, so a copy read back from
 * a Parcel starts unchecked.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jr.bookstore.pub.Tools;

public class CartItem implements Parcelable {
    private String id; // 购物车商品 ID
    private String proId; // 商品 ID，即，部号；
    private String proName; // 商品名称

    private String proUrl; // 商品缩略图
    private String proPrice; // 商品的标价

    private String resourceType; // 权限源头：1：优质、2：普通、3：图书馆、4：个人
    private String type; // 0是会议资源，1：标准、2：期刊、3：文章、4：内参、5：图书、6：党报，8：专利
    private String author;
    private String isUnder; // 是否下架： 1：是、0：否

    private boolean checked; // 是否在结算一览中已经勾选

    /**
     * Builds an entry with only an id and a price; all other fields stay null.
     */
    public CartItem(String id, String proPrice) {
        this.id = id;
        this.proPrice = proPrice;
    }

    /**
     * The read order must match writeToParcel exactly, so a new field has to go at the same place
     * in both.
     */
    private CartItem(Parcel in) {
        id = in.readString();
        proId = in.readString();
        proName = in.readString();
        proUrl = in.readString();
        proPrice = in.readString();
        resourceType = in.readString();
        type = in.readString();
        author = in.readString();
        isUnder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(proId);
        dest.writeString(proName);
        dest.writeString(proUrl);
        dest.writeString(proPrice);
        dest.writeString(resourceType);
        dest.writeString(type);
        dest.writeString(author);
        dest.writeString(isUnder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild single entries and arrays of them.
     */
    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getProId() {
        return proId;
    }

    public CharSequence getProName() {
        return proName == null ? "" : Tools.transHtmlContent(proName);
    }

    public String getProUrl() {
        return proUrl;
    }

    public String getProPrice() {
        // Treats null and the literal text "null" as zero, so "null" gives "0.00"; an empty string
        // is returned unchanged.
        return proPrice == null || "null".equals(proPrice) ? "0.00" : proPrice;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getType() {
        return type;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isUnder() {
        // Only "1" counts as taken down; null or any other value gives false.
        return TextUtils.equals(isUnder, "1");
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Not written to the parcel, so the flag is lost when the item crosses an Intent.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
