/*
 * Holds the shared string constants for the question feature: role, mode, sort and status values,
 * plus key strings for labels, placeholders, actions, errors and info text. The values starting
 * with ask_a_question_ are key strings. The short lowercase ones such as "pending" or "onestep"
 * are plain values. The fields are public, static and not final, so any code can read or reassign
 * them, and every reader sees the change.
 */
package com.melvovio.app.utils;

public class AskQuestionStrings {
    /**
     * Role names for moderator, attendee and speaker, kept as plain lowercase values rather than
     * keys.
     */
    public static String moderatorRole = "moderator";
    public static String attendeeRole = "attendee";
    public static String speakerRole = "speaker";
    /**
     * Mode values. DEFAULT_MODE below copies one of these when the class initialises.
     */
    public static String onestepMode = "onestep";
    public static String twostepMode = "twostep";
    public static String noneMode = "none";
    /**
     * Copies the value noneMode holds at class initialisation. Assigning noneMode later leaves
     * DEFAULT_MODE at "none" unless it is reassigned too.
     */
    public static String DEFAULT_MODE = noneMode;
    /**
     * Sort values. labelMostRecent and labelMostPopular below are the matching key strings for
     * their labels.
     */
    public static String recentSort = "recent";
    public static String popularSort = "popular";
    /**
     * From here the values are key strings with the ask_a_question_ prefix rather than display
     * text; a key's suffix echoes its field name.
     */
    public static String labelQuestions = "ask_a_question_label_questions";
    public static String askQuestionTitleKey = "ask_a_question_title";
    public static String labelMostRecent = "ask_a_question_label_mostrecent";
    public static String labelMostPopular = "ask_a_question_label_mostpopular";
    public static String labelAll = "ask_a_question_label_all";
    public static String labelToAll = "ask_a_question_label_to_all";
    public static String labelPostQuestionAnonymously = "ask_a_question_label_post_your_question_anonymously";
    public static String labelNameOptional = "ask_a_question_label_name_optional";
    public static String labelCompanyOptional = "ask_a_question_label_company_optional";
    public static String labelInfo = "ask_a_question_label_info";
    public static String labelSpeaker = "ask_a_question_label_speaker";
    public static String labelAnonymous = "ask_a_question_label_anonymous";
    public static String labelModerated = "ask_a_question_label_moderated";
    public static String labelContentUnavailable = "ask_a_question_label_content_unavailable";
    public static String labelQuestionDeleted = "ask_a_question_label_question_deleted";
    public static String labelAnswerSent = "ask_a_question_label_answer_sent";
    public static String labelWaitingForAnswer = "ask_a_question_label_waiting_for_answer";
    public static String labelTypeYourQuestion = "ask_a_question_label_type_your_question";
    /**
     * Placeholder keys for the optional name and company inputs named by labelNameOptional and
     * labelCompanyOptional.
     */
    public static String placeholderName = "ask_a_question_placeholder_name";
    public static String placeholderCompany = "ask_a_question_placeholder_company";
    public static String actionYes = "ask_a_question_action_yes";
    public static String actionNo = "ask_a_question_action_no";
    public static String actionSend = "ask_a_question_action_send";
    public static String actionEdit = "ask_a_question_action_edit";
    public static String actionDoneEditing = "ask_a_question_action_done_editing";
    public static String actionSelectSpeaker = "ask_a_question_action_select_speaker";
    /**
     * Validation error keys, one for each required input: question, answer, name and company.
     */
    public static String errorFillInQuestion = "ask_a_question_error_fill_in_question";
    public static String errorFillInAnswer = "ask_a_question_error_fill_in_answer";
    public static String errorFillInName = "ask_a_question_error_fill_in_name";
    public static String errorFillInCompany = "ask_a_question_error_fill_in_company";
    /**
     * Info keys come in pairs: a short label and a key with a _detail suffix, such as
     * infoLikeQuestion and infoLikeQuestionDetail.
     */
    public static String infoMarkAsAnswered = "ask_a_question_info_label_mark_as_answered";
    public static String infoMarkAsAnsweredDetail = "ask_a_question_info_label_mark_as_answered_detail";
    public static String infoLikeQuestion = "ask_a_question_info_label_like_a_question";
    public static String infoDislikeQuestion = "ask_a_question_info_label_dislike_a_question";
    public static String infoSendQuestionToSpeaker = "ask_a_question_info_label_send_a_question_to_the_speaker";
    public static String infoLikeQuestionDetail = "ask_a_question_info_label_like_a_question_detail";
    public static String infoDislikeQuestionDetail = "ask_a_question_info_label_dislike_a_question_detail";
    public static String infoSendQuestionToSpeakerDetail = "ask_a_question_info_label_send_a_question_to_the_speaker_detail";
    /**
     * Key strings for status labels. The plain status values they pair with are the pendingStatus
     * to sentToSpeakerStatus group further down.
     */
    public static String labelStatusApproved = "ask_a_question_label_status_approved";
    public static String labelStatusDenied = "ask_a_question_label_status_denied";
    /**
     * Two headings for the speaker list, chosen by whether moderation is on or off.
     */
    public static String labelSpeakerListHeadingModeratorOn = "ask_a_question_label_speaker_list_heading_moderator_on";
    public static String labelSpeakerListHeadingModeratorOff = "ask_a_question_label_speaker_list_heading_moderator_off";
    public static String labelStatusPending = "ask_a_question_label_status_pending";
    public static String infoSendToMonitor = "ask_a_question_info_label_send_to_monitor";
    public static String infoApproveQuestion = "ask_a_question_info_label_approve_question";
    public static String infoDenyQuestion = "ask_a_question_info_label_deny_question";
    public static String infoSendToMonitorDetail = "ask_a_question_info_label_send_to_monitor_detail";
    public static String infoApproveQuestionDetail = "ask_a_question_info_label_approve_question_detail";
    public static String infoDenyQuestionDetail = "ask_a_question_info_label_deny_question_detail";
    public static String areYouSure = "ask_a_question_are_you_sure";
    public static String pleaseTypeNameAndCompany = "ask_a_question_please_type_name_and_company";
    public static String labelStatusSentToSpeaker = "ask_a_question_label_status_senttospeaker";
    public static String labelStatusAnswered = "ask_a_question_label_status_answered";
    /**
     * Plain status values, not keys. sentToSpeakerStatus is "senttospeaker", the same suffix as
     * the labelStatusSentToSpeaker key.
     */
    public static String pendingStatus = "pending";
    public static String approvedStatus = "approved";
    public static String deniedStatus = "denied";
    public static String sentToSpeakerStatus = "senttospeaker";
    public static String labelAnsweredDuringPresentation = "ask_a_question_label_question_answered_during_presentation";
    public static String deleteQuestion = "ask_a_question_delete_question";
    /**
     * The only key here without the ask_a_question_ prefix; it uses a checkin_ prefix.
     */
    public static String checkinLabelNoInternet = "checkin_label_no_internet";
    public static String markAsAnonymous = "ask_a_question_mark_as_anonymous";
}
