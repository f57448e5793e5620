/*
 * Models one poll question and its options, filled by Gson from JSON keys and passed between
 * components as a Parcelable. Its Parcel form is a fixed sequence of four strings, one list and
 * two more strings, written by writeToParcel and read back in the same order by the protected
 * constructor that CREATOR calls.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionObject implements Parcelable {

    @SerializedName("id")
    private String questionId;
    @SerializedName("isanswered")
    private String answered;
    @SerializedName("isdeleted")
    private String deleted;
    @SerializedName("name")
    private String questionName;
    /**
     * May be null when Gson finds no options key; after unparcelling, the constructor always sets
     * a list here.
     */
    @SerializedName("options")
    private List<Option> options;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("votingpollid")
    private String votingPollId;

    public PollQuestionObject() {
        super();
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getAnswered() {
        return answered;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public List<Option> getOptions() {
        return options;
    }

    public String getVotingPollId() {
        return votingPollId;
    }

    public String getQuestionName() {
        return questionName;
    }

    public String getDeleted() {
        return deleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString keeps null values, so absent fields survive the round trip as null.
        dest.writeString(this.questionId);
        dest.writeString(this.answered);
        dest.writeString(this.deleted);
        dest.writeString(this.questionName);
        // writeList writes each option by value, so Option must be a type Parcel can write that
        // way; its position between the strings is fixed by the read side.
        dest.writeList(this.options);
        dest.writeString(this.sortOrder);
        dest.writeString(this.votingPollId);
    }

    protected PollQuestionObject(Parcel in) {
        this.questionId = in.readString();
        this.answered = in.readString();
        this.deleted = in.readString();
        this.questionName = in.readString();
        // readList appends into an existing list rather than creating one, so the list has to
        // exist before the call.
        this.options = new ArrayList<Option>();
        in.readList(this.options, Option.class.getClassLoader());
        // Reading resumes with the strings that follow the list; moving any write in writeToParcel
        // shifts every read after it.
        this.sortOrder = in.readString();
        this.votingPollId = in.readString();
    }

    public static final Creator<PollQuestionObject> CREATOR = new Creator<PollQuestionObject>() {
        @Override
        public PollQuestionObject createFromParcel(Parcel source) {
            return new PollQuestionObject(source);
        }

        @Override
        public PollQuestionObject[] newArray(int size) {
            return new PollQuestionObject[size];
        }
    };

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setAnswered(String answered) {
        this.answered = answered;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
