/*
 * Album carries one album's data across Android Parcel boundaries, such as Intent extras or saved
 * state. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order. The Parcel constructor is reached only through CREATOR. Each element of the contents list
 * is written and rebuilt by Content's own parcel code. The remaining members are plain accessors
 * over the fields.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One of a member's albums: status 1 is private and 2 public, type is the kind of content it holds.
 */
public class Album implements Parcelable {

    private String id = null;
    private boolean isDefault = false;
    private int status;
    private String title = null;
    private int type;
    /**
     * Starts as an empty list, so addContent works at once. setContents stores the caller's list
     * itself, and later add and remove calls change that list.
     */
    private List<Content> contents = new ArrayList<>();

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public Album() {
    }

    private Album(Parcel in) {
        id = in.readString();
        // The boolean travels as an int: true is written as 1, and any nonzero value reads back as
        // true.
        isDefault = in.readInt() != 0;
        status = in.readInt();
        title = in.readString();
        type = in.readInt();
        // Fills the list made by the field initializer, building each element with
        // Content.CREATOR.
        in.readTypedList(contents, Content.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(isDefault ? 1 : 0);
        out.writeInt(status);
        out.writeString(title);
        out.writeInt(type);
        out.writeTypedList(contents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public void addContent(Content content) {
        contents.add(content);
    }

    public void removeContent(Content content) {
        // List.remove drops only the first equal element. Content keeps Object's identity equals,
        // so only that very instance is removed, and an absent one leaves the list unchanged.
        contents.remove(content);
    }
}
