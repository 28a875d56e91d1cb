/*
 * Content is a Parcelable record of one stored item that Album and Message embed in their own
 * parcels through CREATOR. The private constructor reads the fields in exactly the order
 * writeToParcel writes them. type is a nullable Integer, so it is written with writeValue, which
 * also records a null, rather than with writeInt.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or sound stored on the server: base and id name it, type tells its kind (2 is a voice
 * message), externalUrl is where it is fetched from and databaseId identifies it in the albums.
 */
public class Content implements Parcelable {

    private String base = null;
    private String id = null;
    /**
     * Stays null until setType is called, so getType can return null and callers must check before
     * unboxing it.
     */
    private Integer type = null;
    private String externalUrl = null;
    /**
     * Defaults to 0 until setDatabaseId is called.
     */
    private int databaseId;

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public Content() {
    }

    private Content(Parcel in) {
        base = in.readString();
        id = in.readString();
        // readValue returns an Object; the cast holds because writeToParcel wrote either an
        // Integer or null in this slot.
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        externalUrl = in.readString();
        databaseId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Changing this order, or adding a field, also requires the same change in the Parcel
        // constructor.
        out.writeString(base);
        out.writeString(id);
        out.writeValue(type);
        out.writeString(externalUrl);
        out.writeInt(databaseId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }
}
