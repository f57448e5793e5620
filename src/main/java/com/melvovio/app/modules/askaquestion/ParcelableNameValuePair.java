/*
 * A name and value string pair that fulfils the HTTP NameValuePair interface and is also
 * Parcelable, so lists of pairs can be carried inside other Parcelables such as
 * QuestionRequestObject.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

public class ParcelableNameValuePair implements NameValuePair, Parcelable {

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // Gives name=value with no escaping; a null field prints as the text null.
        return name + "=" + value;
    }

    String name;
    String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
    }

    public ParcelableNameValuePair(String _name, String _value) {
        this.name = _name;
        this.value = _value;
    }

    /**
     * Reads name then value, matching writeToParcel; private, so only CREATOR builds instances
     * from a Parcel.
     */
    private ParcelableNameValuePair(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel source) {
            return new ParcelableNameValuePair(source);
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
