/*
 * One dissertation entry together with the book it belongs to, passed between screens as a
 * Parcelable. The only constructor reads a Parcel, in the same order that writeToParcel writes the
 * seven strings. The display getters run the name, title and synopsis through
 * Tools.transHtmlContent and turn null into "".
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jr.bookstore.pub.Tools;

public class Dissertation implements Parcelable {
    private String bookId;
    private String bookProId; // 部号，即 proId
    private String bookName; // 商品名称

    private String id;
    private String title;
    private String synopsis;
    private String author;

    /**
     * The field order here must match writeToParcel; a mismatch shifts every later value into the
     * wrong field.
     */
    private Dissertation(Parcel in) {
        bookId = in.readString();
        bookProId = in.readString();
        bookName = in.readString();
        id = in.readString();
        title = in.readString();
        synopsis = in.readString();
        author = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(bookProId);
        dest.writeString(bookName);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(synopsis);
        dest.writeString(author);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Dissertation> CREATOR = new Creator<Dissertation>() {
        @Override
        public Dissertation createFromParcel(Parcel in) {
            return new Dissertation(in);
        }

        @Override
        public Dissertation[] newArray(int size) {
            return new Dissertation[size];
        }
    };

    /**
     * The id getters return raw values, which may be null.
     */
    public String getBookId() {
        return bookId;
    }

    public String getBookProId() {
        return bookProId;
    }

    public CharSequence getBookName() {
        return bookName == null ? "" : Tools.transHtmlContent(bookName);
    }

    public String getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title == null ? "" : Tools.transHtmlContent(title);
    }

    public CharSequence getSynopsis() {
        return synopsis == null ? "" : Tools.transHtmlContent(synopsis);
    }

    public String getAuthor() {
        return author == null ? "" : author;
    }
}
