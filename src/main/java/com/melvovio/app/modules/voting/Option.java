package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One answer option of a poll question, as voting/getpoll and voting/votingpollresults send it and
 * as the votingpollquestionoptions table keeps it. Every value is a String, as the server sends
 * it; percentage (e.g. "42%") and answerVoteCount are only filled by the results call.
 */
public class Option implements Parcelable {

    @SerializedName("id")
    private String id;
    @SerializedName("votingpollquestionid")
    private String questionId;
    /** "text" for a text option; any other type is shown as an image option. */
    @SerializedName("optiontype")
    private String optionType;
    @SerializedName("name")
    private String name;
    @SerializedName("imageurl")
    private String imageUrl;
    /** A colour Color.parseColor accepts, e.g. "#3F51B5"; used for the pie chart and its legend. */
    @SerializedName("color")
    private String color;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("percentage")
    private String percentage;
    @SerializedName("answervotecount")
    private String answerVoteCount;
    /** Set by PollOptionAdapter when the user taps the option; never sent or stored. */
    private transient boolean selected;

    public Option() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getOptionType() {
        return optionType;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    /** Same as getOptionType. */
    public String getType() {
        return optionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The text a text option shows: its name. */
    public String getText() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getAnswerVoteCount() {
        return answerVoteCount;
    }

    public void setAnswerVoteCount(String answerVoteCount) {
        this.answerVoteCount = answerVoteCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The write order is the contract with the Parcel constructor; keep the two in step.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.questionId);
        dest.writeString(this.optionType);
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeString(this.color);
        dest.writeString(this.sortOrder);
        dest.writeString(this.percentage);
        dest.writeString(this.answerVoteCount);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected Option(Parcel in) {
        this.id = in.readString();
        this.questionId = in.readString();
        this.optionType = in.readString();
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.color = in.readString();
        this.sortOrder = in.readString();
        this.percentage = in.readString();
        this.answerVoteCount = in.readString();
        this.selected = in.readByte() != 0;
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel source) {
            return new Option(source);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
