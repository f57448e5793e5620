/*
 * Carries a question request across Parcel boundaries: either a list of name/value pairs with an
 * anonymous flag, or plain question text, plus an optional attachment. Each public constructor
 * fills only its own fields, leaving the rest null or false. writeToParcel and the Parcel
 * constructor read and write the four fields in the same order.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class QuestionRequestObject implements Parcelable {

    private List<ParcelableNameValuePair> pairs;

    private boolean anonymous;
    private String questionText;

    /**
     * Neither public constructor sets the attachment, so it stays null until this is called.
     */
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    /* Consider the possibility of hardset types */
    private Object attachment;

    public String getQuestionText() {
        return questionText;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Object getAttachment() {
        return attachment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.pairs);
        // The boolean travels as one byte, 1 for true and 0 for false; reading treats any nonzero
        // byte as true.
        dest.writeByte(this.anonymous ? (byte) 1 : (byte) 0);
        dest.writeString(this.questionText);
        // The attachment must be Parcelable or null when written, or the cast throws.
        dest.writeParcelable((Parcelable) this.attachment, flags);
    }

    public List<ParcelableNameValuePair> getPairs() {
        return pairs;
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> pairs, boolean isAnonymous) {
        this.pairs = pairs;
        anonymous = isAnonymous;
    }

    public QuestionRequestObject(String question) {
        this.questionText = question;
    }

    protected QuestionRequestObject(Parcel in) {
        // Each pair is rebuilt through its CREATOR; a null list written by writeTypedList comes
        // back as null.
        this.pairs = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.anonymous = in.readByte() != 0;
        this.questionText = in.readString();
        this.attachment = in.readParcelable(QuestionRequestObject.class.getClassLoader());
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel source) {
            return new QuestionRequestObject(source);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
