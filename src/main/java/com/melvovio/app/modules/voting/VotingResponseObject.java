/*
 * Holds the outcome of a voting load: the payload, the originating request, a status string and a
 * message. The poll fragment uses status and message to decide success, then reads the payload as
 * its list of questions. Parcelling writes and reads data, request, status and message in that
 * same order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

public class VotingResponseObject implements Parcelable {
	/**
	 * Untyped payload. It is cast to Parcelable when parcelled, so it must be null or Parcelable,
	 * and the poll fragment casts it to a list of questions.
	 */
	private Object data;
	private VotingRequestObject request;
	/**
	 * The poll fragment treats "200" or "dbsuccess" as success, and null as failure.
	 */
	private String status;
	/**
	 * The poll fragment treats any non-null message as a failure.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable((Parcelable) this.data, flags);
        dest.writeParcelable(this.request, flags);
        dest.writeString(this.status);
        dest.writeString(this.message);
    }

    /**
     * Empty instance for filling through the setters.
     */
    public VotingResponseObject() {
    }

    protected VotingResponseObject(Parcel in) {
        this.data = in.readParcelable(VotingResponseObject.class.getClassLoader());
        this.request = in.readParcelable(VotingRequestObject.class.getClassLoader());
        this.status = in.readString();
        this.message = in.readString();
    }

    public static final Creator<VotingResponseObject> CREATOR = new Creator<VotingResponseObject>() {
        @Override
        public VotingResponseObject createFromParcel(Parcel source) {
            return new VotingResponseObject(source);
        }

        @Override
        public VotingResponseObject[] newArray(int size) {
            return new VotingResponseObject[size];
        }
    };

    public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setRequest(VotingRequestObject request) {
		this.request = request;
	}
}
