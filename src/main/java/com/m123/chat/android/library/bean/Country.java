/*
 * Country is a parcelable code and label pair. equals and hashCode use only the code, so sets and
 * maps treat two countries with the same code as one entry whatever their labels.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A country as the server lists it: its ISO 3166 alpha-3 code and its label. Two countries are
 * equal when their codes are.
 */
public class Country implements Parcelable {

    private String isoApha3Code = null;
    private String label = null;

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the code
            // and the second the label, matching writeToParcel.
            return new Country(in.readString(), in.readString());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public Country() {
    }

    public Country(String isoApha3Code, String label) {
        this.isoApha3Code = isoApha3Code;
        this.label = label;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(isoApha3Code);
        out.writeString(label);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIsoApha3Code() {
        return isoApha3Code;
    }

    public void setIsoApha3Code(String isoApha3Code) {
        this.isoApha3Code = isoApha3Code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals also makes two countries whose codes are both null equal.
        return o instanceof Country && Objects.equals(((Country) o).isoApha3Code, isoApha3Code);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals: a null code hashes to 0 for every such country.
        return Objects.hashCode(isoApha3Code);
    }
}
