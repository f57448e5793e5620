/*
 * Pairs an integer operation type with an arbitrary payload so both can travel through a Parcel;
 * writeToParcel and the Parcel constructor must keep the same field order, the int first and then
 * the payload.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

public class AsyncInputOperations implements Parcelable {

    private int operationType;

    /**
     * Volatile so that a payload assigned on one thread is visible to readers on another.
     */
    private volatile Object payload;

    public AsyncInputOperations(int _operationType, Object _payload) {
        operationType = _operationType;
        payload = _payload;
    }

    public Object getPayload() {
        return payload;
    }

    public int getOperationType() {
        return operationType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.operationType);
        // The cast requires the payload to be Parcelable or null when written, otherwise a
        // ClassCastException is thrown.
        dest.writeParcelable((Parcelable) this.payload, flags);
    }

    protected AsyncInputOperations(Parcel in) {
        this.operationType = in.readInt();
        // This class's loader is used to rebuild the payload, read in the same order it was
        // written.
        this.payload = in.readParcelable(AsyncInputOperations.class.getClassLoader());
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel source) {
            return new AsyncInputOperations(source);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
