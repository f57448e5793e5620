/*
 * A name and value pair that works as an Apache NameValuePair and can also be written to and read
 * from a Parcel.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

public class ParcelableNameValuePair implements NameValuePair, Parcelable {
	
	public static final Parcelable.Creator<ParcelableNameValuePair> CREATOR = new Parcelable.Creator<ParcelableNameValuePair>() {
		public ParcelableNameValuePair createFromParcel(Parcel in) {
			return new ParcelableNameValuePair(in);
		}

		public ParcelableNameValuePair[] newArray(int size) {
			return new ParcelableNameValuePair[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the name and then the value; the Parcel constructor reads them back in this same
		// order.
		out.writeString(name);
		out.writeString(value);
	}
	
	String name;
	String value;
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
	
	/**
	 * Gives name=value, e.g. lang=en; a null part shows as the text "null".
	 */
	public String toString() {
		return (name + "=" + value);
	}

	public ParcelableNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	private ParcelableNameValuePair(Parcel in) {
		name = in.readString();
		value = in.readString();
	}
}
