package com.melvovio.app.modules.voting;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a poll with the results of its options, as voting/votingpollresults sends it
 * and as the results screen reads it back from votingpollquestions offline. voteCount is the
 * number of votes the question received, kept as the String the server sends.
 */
public class PollQuestion {

    @SerializedName("id")
    private String questionId;
    @SerializedName("votingpollid")
    private String votingPollId;
    @SerializedName("name")
    private String questionName;
    @SerializedName("questionvotecount")
    private String voteCount;
    @SerializedName("options")
    private List<Option> options = new ArrayList<>();

    public PollQuestion() {
        super();
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    /** The question's text: its name. */
    public String getQuestionText() {
        return questionName;
    }

    public String getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(String voteCount) {
        this.voteCount = voteCount;
    }

    /** The votes of all options together; the same value as getVoteCount. */
    public String getTotalVotes() {
        return voteCount;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
