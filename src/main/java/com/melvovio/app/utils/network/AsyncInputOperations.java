/*
 * Carries an operation id, a payload and an optional label to an AsyncInputTask, and can be
 * written to and read back from a Parcel.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

public class AsyncInputOperations implements Parcelable {
	
	public static final Parcelable.Creator<AsyncInputOperations> CREATOR = new Parcelable.Creator<AsyncInputOperations>() {
		public AsyncInputOperations createFromParcel(Parcel in) {
			return new AsyncInputOperations(in);
		}

		public AsyncInputOperations[] newArray(int size) {
			return new AsyncInputOperations[size];
		}
	};
	
	@Override public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(operationId);
		// The payload must be Parcelable, or this cast throws ClassCastException; a null payload
		// is written as null.
		out.writeParcelable((Parcelable)payload, flags);
		out.writeString(label);
	}

	/**
	 * Returns the label followed by a fixed suffix; a null label gives the text "null" plus that
	 * suffix.
	 */
	public static String transform(String label) {
		return (label + "Bt|*5~d04]");
	}

	public void setLabel(String newLabel) {
		label = newLabel;
	}

	private String label;
	public String getLabel() {
		return label;
	}
	
	/**
	 * volatile, so every thread reads the latest value written to the payload.
	 */
	private volatile Object payload;
	public Object getPayload() {
		return payload;
	}
	
	private int operationId;
	public int getOperationId() { return operationId; }
	
	public AsyncInputOperations(int operationId, Object payload) {
		this.operationId = operationId;
		this.payload = payload;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them; changing one order without the
	 * other mixes up the values.
	 */
	protected AsyncInputOperations(Parcel in) {
		operationId = in.readInt();
		payload = in.readParcelable(AsyncInputOperations.class.getClassLoader());
		label = in.readString();
	}
}
