package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A registrant who took a poll, as voting/listpolls sends it inside each poll and as the
 * participants table keeps it. As in the registrant tables, "name" is the family name and
 * "firstname" the given name.
 */
public class Participant implements Parcelable {

    @Expose
    @SerializedName("participantid")
    private String participantId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("firstname")
    private String firstName;
    @Expose
    @SerializedName("imageurl")
    private String imageUrl;
    @Expose
    @SerializedName("votingpollid")
    private String votingPollId;

    public Participant() {
        super();
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The family name, which the registrant data keeps as "name". */
    public String getLastName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.participantId);
        dest.writeString(this.name);
        dest.writeString(this.firstName);
        dest.writeString(this.imageUrl);
        dest.writeString(this.votingPollId);
    }

    protected Participant(Parcel in) {
        this.participantId = in.readString();
        this.name = in.readString();
        this.firstName = in.readString();
        this.imageUrl = in.readString();
        this.votingPollId = in.readString();
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            return new Participant(source);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
