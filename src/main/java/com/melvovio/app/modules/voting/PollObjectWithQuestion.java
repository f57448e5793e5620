/*
 * Pairs one poll's details with its list of questions, as Gson reads them from the polldetails and
 * questiondata keys. It carries both through a Parcel, the poll as a nested Parcelable and the
 * questions as a typed list rebuilt with PollQuestionObject.CREATOR.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollObjectWithQuestion implements Parcelable {

	@SerializedName("polldetails")
	private PollObject pollDetails;

	@SerializedName("questiondata")
	private List<PollQuestionObject> questions;

	public PollObjectWithQuestion() {
	}

	public PollObject getPollDetails() {
		return pollDetails;
	}

	public List<PollQuestionObject> getQuestions() {
		return questions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.pollDetails, flags);
		// writeTypedList and createTypedArrayList must stay paired; a null list is written as a
		// negative length and read back as null.
		dest.writeTypedList(this.questions);
	}

	protected PollObjectWithQuestion(Parcel in) {
		this.pollDetails = in.readParcelable(PollObject.class.getClassLoader());
		this.questions = in.createTypedArrayList(PollQuestionObject.CREATOR);
	}

	public static final Creator<PollObjectWithQuestion> CREATOR = new Creator<PollObjectWithQuestion>() {
		@Override
		public PollObjectWithQuestion createFromParcel(Parcel source) {
			return new PollObjectWithQuestion(source);
		}

		@Override
		public PollObjectWithQuestion[] newArray(int size) {
			return new PollObjectWithQuestion[size];
		}
	};
}
