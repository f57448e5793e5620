/*
 * Holds one voting poll as a set of string fields that Gson fills from the JSON keys named in each
 * @SerializedName, that Android Parcels carry between components, and that loadFromCursor builds
 * from local database rows. Flags, timestamps and counts are all kept as raw strings, so callers
 * have to parse or compare them themselves. Parcelling goes through writeToParcel and CREATOR,
 * which must visit the fields in exactly the same order. loadFromCursor also runs one extra query
 * per poll against a participants table through DatabaseHelper, so each poll it returns carries a
 * short list of its participants.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The deprecation suppression covers the class-loader forms of Parcel.readValue and readList used
 * in CREATOR, which newer Android API levels mark as deprecated.
 */
@SuppressWarnings({ "ConstantConditions", "deprecation" })
public class PollObject implements Parcelable {
    // Server id of the poll; loadFromCursor reads it from the id column and uses the same value as
    // the key for the participants query.
    @Expose
    @SerializedName("id")
    private String pollId;
    @Expose
    @SerializedName("eventid")
    private String eventId;
    @Expose
    @SerializedName("launcherid")
    private String launcherId;
    @Expose
    @SerializedName("sessionid")
    private String sessionId;
    @Expose
    @SerializedName("name")
    private String pollName;
    // Kept as the raw string from JSON or the database; nothing in this class turns it into a
    // boolean.
    @Expose
    @SerializedName("isactive")
    private String active;
    @Expose
    @SerializedName("visible")
    private String visible;
    @Expose
    @SerializedName("displayparticipants")
    private String displayParticipants;
    @Expose
    @SerializedName("votingpollpermission")
    private String votingPermission;
    @Expose
    @SerializedName("charttype")
    private String chartType;
    // Both schedule bounds are stored as text exactly as received; no parsing or range check
    // happens here.
    @Expose
    @SerializedName("scheduledfromtimestamp")
    private String scheduledFrom;
    @Expose
    @SerializedName("scheduledtotimestamp")
    private String scheduledTo;
    @Expose
    @SerializedName("showinpolloverviewinapp")
    private String showInOverview;
    @Expose
    @SerializedName("showresultsinapp")
    private String showResults;
    @Expose
    @SerializedName("showinactivityfeed")
    private String showInActivityFeed;
    @Expose
    @SerializedName("allowmultiplesubmission")
    private String allowMultipleSubmission;
    @Expose
    @SerializedName("confirmationtext")
    private String confirmationText;
    @Expose
    @SerializedName("timestampcreated")
    private String timestampCreated;
    @Expose
    @SerializedName("sortorder")
    private String sortOrder;
    @Expose
    @SerializedName("isdeleted")
    private String deleted;
    @Expose
    @SerializedName("votingpollid")
    private String votingPollId;

    public String getShowResults() {
        return this.showResults;
    }

    // Count kept as a string, so numeric use needs a parse by the caller.
    @Expose
    @SerializedName("pollcount")
    private String pollCount;

    @Expose
    @SerializedName("isvotesubmitted")
    private String voteSubmitted;

    // Starts as an empty list so CREATOR can call readList straight into it, because readList
    // appends to the list it is given rather than creating one.
    @Expose
    @SerializedName("participants")
    private List<Participant> participants = new ArrayList<>();

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPollName(String pollName) {
        this.pollName = pollName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setShowInOverview(String showInOverview) {
        this.showInOverview = showInOverview;
    }

    public String getChartType() {
        return chartType;
    }

    public String getPollId() {
        return pollId;
    }

    public void setScheduledTo(String scheduledTo) {
        this.scheduledTo = scheduledTo;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getEventId() {
        return eventId;
    }

    public String getActive() {
        return active;
    }

    public String getScheduledFrom() {
        return scheduledFrom;
    }

    public void setPollCount(String pollCount) {
        this.pollCount = pollCount;
    }

    public String getPollCount() {
        return this.pollCount;
    }

    public String getShowInActivityFeed() {
        return showInActivityFeed;
    }

    public void setShowInActivityFeed(String showInActivityFeed) {
        this.showInActivityFeed = showInActivityFeed;
    }

    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    public String getDisplayParticipants() {
        return displayParticipants;
    }

    public String getConfirmationText() {
        return confirmationText;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPollName() {
        return pollName;
    }

    public String getScheduledTo() {
        return scheduledTo;
    }

    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setAllowMultipleSubmission(String allowMultipleSubmission) {
        this.allowMultipleSubmission = allowMultipleSubmission;
    }

    public void setScheduledFrom(String scheduledFrom) {
        this.scheduledFrom = scheduledFrom;
    }

    public void setVotingPermission(String votingPermission) {
        this.votingPermission = votingPermission;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public void setPollId(String pollId) {
        this.pollId = pollId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setShowResults(String showResults) {
        this.showResults = showResults;
    }

    // Returns the list held by this poll itself, so changes made through it change the poll.
    public List<Participant> getParticipants() {
        return participants;
    }

    public String getVoteSubmitted() {
        return voteSubmitted;
    }

    public void setDisplayParticipants(String displayParticipants) {
        this.displayParticipants = displayParticipants;
    }

    public void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    public void setVoteSubmitted(String voteSubmitted) {
        this.voteSubmitted = voteSubmitted;
    }

    // Stores the given list reference as is; a later change to that list shows up here too.
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public String getTimestampCreated() {
        return this.timestampCreated;
    }

    public String getVisible() {
        return this.visible;
    }

    public String getShowInOverview() {
        return this.showInOverview;
    }

    // Rebuilds a poll by reading back, in the order writeToParcel wrote them, twenty-three strings
    // and then the participant list. Adding a field means inserting it at the same position in
    // both places; otherwise every later field would be read into the wrong slot.
    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        public PollObject createFromParcel(Parcel in) {
            PollObject instance = new PollObject();
            // readValue uses the type tag that writeValue stored, so a null written for a field
            // comes back as null rather than as an empty string.
            instance.pollId = (String) in.readValue(String.class.getClassLoader());
            instance.eventId = (String) in.readValue(String.class.getClassLoader());
            instance.launcherId = (String) in.readValue(String.class.getClassLoader());
            instance.sessionId = (String) in.readValue(String.class.getClassLoader());
            instance.pollName = (String) in.readValue(String.class.getClassLoader());
            instance.active = (String) in.readValue(String.class.getClassLoader());
            instance.visible = (String) in.readValue(String.class.getClassLoader());
            instance.displayParticipants = (String) in.readValue(String.class.getClassLoader());
            instance.votingPermission = (String) in.readValue(String.class.getClassLoader());
            instance.chartType = (String) in.readValue(String.class.getClassLoader());
            instance.scheduledFrom = (String) in.readValue(String.class.getClassLoader());
            instance.scheduledTo = (String) in.readValue(String.class.getClassLoader());
            instance.showInOverview = (String) in.readValue(String.class.getClassLoader());
            instance.showResults = (String) in.readValue(String.class.getClassLoader());
            instance.showInActivityFeed = (String) in.readValue(String.class.getClassLoader());
            instance.allowMultipleSubmission = (String) in.readValue(String.class.getClassLoader());
            instance.confirmationText = (String) in.readValue(String.class.getClassLoader());
            instance.timestampCreated = (String) in.readValue(String.class.getClassLoader());
            instance.sortOrder = (String) in.readValue(String.class.getClassLoader());
            instance.deleted = (String) in.readValue(String.class.getClassLoader());
            instance.votingPollId = (String) in.readValue(String.class.getClassLoader());
            instance.pollCount = (String) in.readValue(String.class.getClassLoader());
            instance.voteSubmitted = (String) in.readValue(String.class.getClassLoader());
            // Appends to the list made by the field initializer; each participant is read back by
            // value with Participant's class loader, so Participant must be a type that writeValue
            // can write.
            in.readList(instance.participants, Participant.class.getClassLoader());
            return instance;
        }

        public PollObject[] newArray(int size) {
            return new PollObject[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried in the parcelled contents, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, which lets null fields be written; the order
        // here must stay identical to CREATOR.
        dest.writeValue(pollId);
        dest.writeValue(eventId);
        dest.writeValue(launcherId);
        dest.writeValue(sessionId);
        dest.writeValue(pollName);
        dest.writeValue(active);
        dest.writeValue(visible);
        dest.writeValue(displayParticipants);
        dest.writeValue(votingPermission);
        dest.writeValue(chartType);
        dest.writeValue(scheduledFrom);
        dest.writeValue(scheduledTo);
        dest.writeValue(showInOverview);
        dest.writeValue(showResults);
        dest.writeValue(showInActivityFeed);
        dest.writeValue(allowMultipleSubmission);
        dest.writeValue(confirmationText);
        dest.writeValue(timestampCreated);
        dest.writeValue(sortOrder);
        dest.writeValue(deleted);
        dest.writeValue(votingPollId);
        dest.writeValue(pollCount);
        dest.writeValue(voteSubmitted);
        // Written last, matching the readList that ends CREATOR.
        dest.writeList(participants);
    }

    public String getVotingPermission() {
        return votingPermission;
    }

    public String getAllowMultipleSubmission() {
        return allowMultipleSubmission;
    }

    public String getLauncherId() {
        return launcherId;
    }

    // Turns each remaining row of the cursor into a new PollObject; the receiver's own fields are
    // neither read nor changed. The cursor is moved on from its current position and left open for
    // the caller. A null cursor or one with no rows left gives an empty list.
    public List<PollObject> loadFromCursor(Cursor cursor) {

        List<PollObject> pollList = new ArrayList();
        // Both values are overwritten on every row; they live outside the loop only so the inner
        // query can reuse them.
        String query = "";
        String pollId = "";
        if (cursor != null) {
            // From a fresh cursor this first call moves to row one, and the do/while then visits
            // each row exactly once.
            if (cursor.moveToNext()) {
                do {
                    PollObject poll = new PollObject();
                    // Columns are looked up by name, so their order in the result set does not
                    // matter; the names match the JSON keys in the @SerializedName annotations
                    // above.
                    pollId = cursor.getString(cursor.getColumnIndex("id"));
                    poll.setPollId(cursor.getString(cursor.getColumnIndex("id")));
                    poll.setEventId(cursor.getString(cursor.getColumnIndex("eventid")));
                    poll.setLauncherId(cursor.getString(cursor.getColumnIndex("launcherid")));
                    poll.setSessionId(cursor.getString(cursor.getColumnIndex("sessionid")));
                    poll.setPollName(cursor.getString(cursor.getColumnIndex("name")));
                    poll.setActive(cursor.getString(cursor.getColumnIndex("isactive")));
                    poll.setVisible(cursor.getString(cursor.getColumnIndex("visible")));
                    poll.setDisplayParticipants(cursor.getString(cursor.getColumnIndex("displayparticipants")));
                    poll.setVotingPermission(cursor.getString(cursor.getColumnIndex("votingpollpermission")));
                    poll.setChartType(cursor.getString(cursor.getColumnIndex("charttype")));
                    poll.setScheduledFrom(cursor.getString(cursor.getColumnIndex("scheduledfromtimestamp")));
                    poll.setScheduledTo(cursor.getString(cursor.getColumnIndex("scheduledtotimestamp")));
                    poll.setShowInOverview(cursor.getString(cursor.getColumnIndex("showinpolloverviewinapp")));
                    poll.setShowResults(cursor.getString(cursor.getColumnIndex("showresultsinapp")));
                    poll.setShowInActivityFeed(cursor.getString(cursor.getColumnIndex("showinactivityfeed")));
                    poll.setAllowMultipleSubmission(cursor.getString(cursor.getColumnIndex("allowmultiplesubmission")));
                    poll.setConfirmationText(cursor.getString(cursor.getColumnIndex("confirmationtext")));
                    poll.setTimestampCreated(cursor.getString(cursor.getColumnIndex("timestampcreated")));
                    poll.setSortOrder(cursor.getString(cursor.getColumnIndex("sortorder")));
                    poll.setDeleted(cursor.getString(cursor.getColumnIndex("isdeleted")));
                    poll.setPollCount(cursor.getString(cursor.getColumnIndex("pollcount")));
                    // votingPollId and participants are not taken from this row; participants come
                    // from the separate query below.
                    poll.setVoteSubmitted(cursor.getString(cursor.getColumnIndex("isvotesubmitted")));

                    // At most five participants are loaded per poll
                    query = "Select  * from participants where participants.votingpollid = ? LIMIT 5";
                    // Binds the poll id through the ? placeholder. With N polls this makes N extra
                    // queries on top of the outer one. If the id column is null,
                    // String.valueOf(Object) turns it into the text "null", and that text is what
                    // gets bound.
                    Cursor participantsCursor = DatabaseHelper.getDatabase().rawQuery(query, new String[] { String.valueOf(pollId) });

                    List<Participant> participantList = new ArrayList<>();

                    if (participantsCursor != null) {
                        // Same do/while pattern as the outer loop: advance to the first row, then
                        // visit each row once.
                        if (participantsCursor.moveToNext()) {
                            do {
                                Participant participant = new Participant();
                                participant.setParticipantId(participantsCursor.getString(participantsCursor.getColumnIndex("participantid")));
                                participant.setName(participantsCursor.getString(participantsCursor.getColumnIndex("name")));
                                participant.setFirstName(participantsCursor.getString(participantsCursor.getColumnIndex("firstname")));
                                participant.setImageUrl(participantsCursor.getString(participantsCursor.getColumnIndex("imageurl")));
                                // The poll link is copied from the outer row's id rather than read
                                // from the participants row.
                                participant.setVotingPollId(pollId);
                                participantList.add(participant);
                            } while (participantsCursor.moveToNext());
                        }
                    }

                    // Closed on every pass so one cursor per poll does not stay open while the
                    // outer loop continues.
                    participantsCursor.close();

                    // Replaces the default empty list; a poll with no participant rows still gets
                    // an empty, non-null list.
                    poll.setParticipants(participantList);
                    pollList.add(poll);
                } while (cursor.moveToNext());
            }
        }

        return pollList;
    }
}
