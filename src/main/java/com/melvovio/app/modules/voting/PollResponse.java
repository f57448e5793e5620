/*
 * Wraps a server reply made of a numeric status, an error text and a list of polls, filled by Gson
 * from the status, error and data keys and parcelled in that same order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PollResponse implements Parcelable {
	@Expose
	@SerializedName("status")
	private int status;
	@Expose
	@SerializedName("error")
	private String errorMessage;
	@Expose
	@SerializedName("data")
	private List<PollObject> pollObjects = new ArrayList<>();

	public PollResponse() {
		super();
	}

	public static final Creator<PollResponse> CREATOR = new Creator<PollResponse>() {
		public PollResponse createFromParcel(Parcel in) {
			PollResponse instance = new PollResponse();
			// writeValue boxes status as an Integer, and this cast unboxes it again; for this type
			// readValue does not use the class loader.
			instance.status = ((Integer) in.readValue(int.class.getClassLoader()));
			instance.errorMessage = ((String) in.readValue(String.class
					.getClassLoader()));
			// Appends to the empty list made by the field initializer, so the list must exist
			// before this call.
			in.readList(instance.pollObjects, PollObject.class.getClassLoader());
			return instance;
		}

		public PollResponse[] newArray(int size) {
			return new PollResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(status);
		dest.writeValue(errorMessage);
		dest.writeList(pollObjects);
	}

}
