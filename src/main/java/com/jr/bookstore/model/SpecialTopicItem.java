/*
 * Holds one item of a special topic: a book reference, an original text with Chinese and English
 * versions, extra content and an author. It is Parcelable so it can pass between Android
 * components. The text getters wrap each field with Tools.transHtmlContent and turn null into an
 * empty string, so callers always get a non-null CharSequence. setContent is the only mutator, and
 * it lets content be replaced after creation.
 */
package com.jr.bookstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jr.bookstore.pub.Tools;

public class SpecialTopicItem implements Parcelable {
    private String id;
    private String bookProId;
    private String bookId;      //书籍Id
    private String origin;      //原文
    private String chinese;     //中文
    private String english;     //英文
    private String content;
    private String author;

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Eight strings are read in the same order writeToParcel writes them; adding a field means
     * adding it at the same position in both methods.
     */
    private SpecialTopicItem(Parcel in) {
        id = in.readString();
        bookProId = in.readString();
        bookId = in.readString();
        origin = in.readString();
        chinese = in.readString();
        english = in.readString();
        content = in.readString();
        author = in.readString();
    }

    public static final Creator<SpecialTopicItem> CREATOR = new Creator<SpecialTopicItem>() {
        @Override
        public SpecialTopicItem createFromParcel(Parcel in) {
            return new SpecialTopicItem(in);
        }

        @Override
        public SpecialTopicItem[] newArray(int size) {
            return new SpecialTopicItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(bookProId);
        dest.writeString(bookId);
        dest.writeString(origin);
        dest.writeString(chinese);
        dest.writeString(english);
        dest.writeString(content);
        dest.writeString(author);
    }

    public String getId() {
        return id;
    }

    public String getBookProId() {
        return bookProId;
    }

    public String getBookId() {
        return bookId;
    }

    public CharSequence getOrigin() {
        return origin == null ? "" : Tools.transHtmlContent(origin);
    }

    public CharSequence getChinese() {
        return chinese == null ? "" : Tools.transHtmlContent(chinese);
    }

    public CharSequence getEnglish() {
        return english == null ? "" : Tools.transHtmlContent(english);
    }

    public CharSequence getContent() {
        return content == null ? "" : Tools.transHtmlContent(content);
    }

    /**
     * Author is returned as plain text, not through Tools.transHtmlContent, with null turned into
     * an empty string.
     */
    public String getAuthor() {
        return author == null ? "" : author;
    }
}
