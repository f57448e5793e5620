/*
 * Names the string keys for voting screens and shared alerts. Each field holds a lookup key rather
 * than display text, so what the user sees depends on the texts stored for that key.
 */
package com.melvovio.app.utils;

/**
 * The fields are public, static and not final, so any code can reassign a key at run time.
 */
public class StringKeys {
    public static String noPollAvailableLabel = "voting_label_no_poll_available";
    public static String pollClosedLabel = "voting_label_poll_closed";
    public static String pollOpenLabel = "voting_label_poll_open";
    public static String pollOpenInLabel = "voting_label_poll_open_in";
    public static String daysAndLabel = "general_label_days_and";
    public static String dayAndLabel = "general_label_day_and";
    public static String pollClosedAlreadyVotedLabel = "voting_label_poll_closed_already_voted";
    public static String pollOpenAlreadyVotedLabel = "voting_label_poll_open_already_voted";
    public static String autoRefreshLabel = "voting_label_autorefresh";
    public static String viewResultsLabel = "voting_label_view_results";
    public static String votingResultsTitle = "votingresults_title_voting_results";
    public static String okButtonLabel = "general_alert_button_ok";

    /**
     * The key must match the stored text key character for character, including its "actvityfeed"
     * prefix.
     */
    public static String liveVotingLabel = "actvityfeed_label_live_voting";

    /**
     * Unlike its neighbours, this key uses the "checkin_" prefix.
     */
    public static String noInternetLabel = "checkin_label_no_internet";
    public static String voteNowLabel = "voting_label_vote_now";
    public static String voteAgainLabel = "voting_label_vote_again";
    public static String votesLabel = "voting_label_total_votes";
    public static String voteAction = "voting_action_vote";
    public static String nextAction = "general_action_next";
    public static String resultsPrevLabel = "voting_label_results_prev";
    public static String peopleTookPollLabel = "voting_label_people_took_the_poll";
    public static String ofLabel = "voting_label_of";
    public static String emptyVoteMessage = "voting_alert_message_empty_vote";
    /**
     * This key and okButtonLabel use the general_ prefix, unlike the voting_ keys around them.
     */
    public static String somethingWrongMessage = "general_alert_message_something_wrong";

}
