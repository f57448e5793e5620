/*
 * Carries a voting request's name-value parameters and cache flag, and can travel through a Bundle
 * as a Parcelable. writeToParcel and the protected Parcel constructor must keep the same field
 * order: params, cache flag, error message, extra. CREATOR rebuilds instances through that
 * constructor.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

public class VotingRequestObject implements Parcelable {
	private List<ParcelableNameValuePair> params;
	private boolean cacheEnabled;
	private String errorMessage;
	/**
	 * Written after a cast to Parcelable, so it must be null or Parcelable for parcelling to work.
	 */
	private Object extra;

	public VotingRequestObject(List<ParcelableNameValuePair> params, boolean cacheEnabled) {

		this.params = params;
		this.cacheEnabled = cacheEnabled;
	}

	public List<ParcelableNameValuePair> getParams() {
		return params;
	}




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.params);
        // The boolean is stored as one byte, 1 or 0. Any nonzero byte reads back as true.
        dest.writeByte(this.cacheEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.errorMessage);
        dest.writeParcelable((Parcelable) this.extra, flags);
    }

    protected VotingRequestObject(Parcel in) {
        this.params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.cacheEnabled = in.readByte() != 0;
        this.errorMessage = in.readString();
        // This class's class loader is used to resolve the class of extra.
        this.extra = in.readParcelable(VotingRequestObject.class.getClassLoader());
    }

    public static final Creator<VotingRequestObject> CREATOR = new Creator<VotingRequestObject>() {
        @Override
        public VotingRequestObject createFromParcel(Parcel source) {
            return new VotingRequestObject(source);
        }

        @Override
        public VotingRequestObject[] newArray(int size) {
            return new VotingRequestObject[size];
        }
    };
}
