/*
 * Routes the app's screens by fully qualified fragment class name. Public static string fields
 * hold the names, and navigateTo cleans the title and hands off to dispatchNavigation. That either
 * starts BaseActivity with "clazz" and "title" extras, or builds the fragment itself and swaps it
 * into R.id.contentbox1. createFragment turns the "clazz" extra back into a Fragment by
 * reflection, with the intent's extras as arguments. Navigation to attendeesClassName (or any
 * alias with the same string) is held back when that attendee id is not in the local attendees
 * table: an AsyncTask fetches and stores it first, using the shared static currentActivity.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.ModuleListFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedDetailFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.modules.activityFeed1.AddPostFragment;
import com.melvovio.app.modules.activityFeed1.FullScreenImageFragment;
import com.melvovio.app.modules.activityFeed1.LikeListFragment;
import com.melvovio.app.modules.activityFeed1.ShareFragment;
import com.melvovio.app.modules.activityFeed1.SpeakerSelectFragment;
import com.melvovio.app.modules.activityFeed1.TopicSelectFragment;
import com.melvovio.app.modules.agenda.AgendaFragment2;
import com.melvovio.app.modules.askaquestion.AddQuestionFragment;
import com.melvovio.app.modules.askaquestion.AnswerQuestionFragment;
import com.melvovio.app.modules.askaquestion.AskAQuestionFragment;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.modules.attendeedetail.AttendeeDetailFragment;
import com.melvovio.app.modules.attendeedetail.AttendeeListFragment;
import com.melvovio.app.modules.attendeeview.AttendeeViewFragment;
import com.melvovio.app.modules.catalog.CatalogDetailFragment;
import com.melvovio.app.modules.catalog.CatalogFragment;
import com.melvovio.app.modules.chat.ChatFragment;
import com.melvovio.app.modules.chat.ContactPickerFragment;
import com.melvovio.app.modules.chat.ConversationEditFragment;
import com.melvovio.app.modules.chat.ConversationListFragment;
import com.melvovio.app.modules.chat.CreateGroupFragment;
import com.melvovio.app.modules.chat.NewChatFragment;
import com.melvovio.app.modules.chat.NewGroupChatFragment;
import com.melvovio.app.modules.checkin.CheckInRegistrantDetailFragment;
import com.melvovio.app.modules.checkin.CheckInSearchFragment;
import com.melvovio.app.modules.checkin.CheckinDetailFragment;
import com.melvovio.app.modules.checkin.CheckinListFragment;
import com.melvovio.app.modules.checkin.ScanTabsFragment;
import com.melvovio.app.modules.checkin.SessionDaysFragment;
import com.melvovio.app.modules.conferencebag.ConfbagFragment;
import com.melvovio.app.modules.contacts.ContactDetailFragment;
import com.melvovio.app.modules.contact.detail.notes.ContactDiscoverFragment;
import com.melvovio.app.modules.event.EventFragment;
import com.melvovio.app.modules.eventinfo.EventExtraFragment;
import com.melvovio.app.modules.event.EventInfoFragment;
import com.melvovio.app.modules.event.TravelDetailsFragment;
import com.melvovio.app.modules.exhibitor.ExhibitorDetailFragment;
import com.melvovio.app.modules.exhibitor.ExhibitorFragment;
import com.melvovio.app.modules.exhibitorpicker.ExhibitorPickerFragment;
import com.melvovio.app.modules.exhibitorlist.ExhibitorsFragment;
import com.melvovio.app.modules.extension.pages.nested.NestedPageFragment;
import com.melvovio.app.modules.formsubmit.FormSubmitDetailFragment;
import com.melvovio.app.modules.formsubmit.FormSubmitFragment;
import com.melvovio.app.modules.formsubmit.ModuleFragment;
import com.melvovio.app.modules.formsubmit.WebPageFragment;
import com.melvovio.app.modules.forms.FormFragment;
import com.melvovio.app.modules.forms.FormScreenFragment;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.modules.info.InfoFragment;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherFragment;
import com.melvovio.app.modules.launcher.LauncherFragment4;
import com.melvovio.app.modules.leaderboard.LeaderboardFragment;
import com.melvovio.app.modules.leaderboard.LeaderboardInfoFragment;
import com.melvovio.app.modules.leaderboard.UserDetailFragment;
import com.melvovio.app.modules.leadtracking.LeadDetailFragment;
import com.melvovio.app.modules.leadscanner.LeadScanFragment;
import com.melvovio.app.modules.leadscanner.LeadTrackingFragment;
import com.melvovio.app.modules.lists.GridViewFragment;
import com.melvovio.app.modules.lists.GroupChoiceFragment;
import com.melvovio.app.modules.lists.ListChoiceFragment;
import com.melvovio.app.modules.lists.ListViewFragment;
import com.melvovio.app.modules.eventloading.LoadEventFragment;
import com.melvovio.app.modules.meetingrequest.AttendeeSelectFragment;
import com.melvovio.app.modules.meetingrequest.MeetingAttendeeListFragment;
import com.melvovio.app.modules.meetingrequest.MeetingRequestDetailFragment;
import com.melvovio.app.modules.meetingrequest.MeetingRequestFragment;
import com.melvovio.app.modules.meetings.MeetingDetailFragment;
import com.melvovio.app.modules.messages.MeetingInfo;
import com.melvovio.app.modules.messages.MessageSync;
import com.melvovio.app.modules.meetings.MessageSyncViewFragment;
import com.melvovio.app.modules.modulehost.ModuleHostFragment;
import com.melvovio.app.modules.news.NewsDetailFragment;
import com.melvovio.app.modules.news.NewsFragment2;
import com.melvovio.app.modules.news.TabsFragment;
import com.melvovio.app.modules.notedetail.NoteDetailFragment;
import com.melvovio.app.modules.notes.NoteEditFragment;
import com.melvovio.app.modules.notes.NoteListFragment;
import com.melvovio.app.modules.notifications.MessageListFragment;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.modules.overview.OverviewFragment;
import com.melvovio.app.modules.map.FloorplanFragment;
import com.melvovio.app.modules.map.PlaceDetailFragment;
import com.melvovio.app.modules.map.PlacesTabsFragment;
import com.melvovio.app.modules.ratings.RatingReviewDetailFragment;
import com.melvovio.app.modules.ratings.RatingReviewFragment;
import com.melvovio.app.modules.scavengerhunt.ScavengerHuntFragment;
import com.melvovio.app.modules.sessionnote.SessionNoteFragment;
import com.melvovio.app.modules.sessions.SessionListFragment;
import com.melvovio.app.modules.sessions.SessionNotesFragment;
import com.melvovio.app.modules.settings.PushSettingsFragment;
import com.melvovio.app.modules.settings.SettingsDetailFragment;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.modules.speakerdetail.SpeakerDetailFragment;
import com.melvovio.app.modules.speakers.SpeakerRatingFragment;
import com.melvovio.app.modules.types.TypeDetailFragment;
import com.melvovio.app.modules.types.TypeListFragment;
import com.melvovio.app.modules.voting.PollAnswerFragment;
import com.melvovio.app.modules.voting.PollQuestionFragment;
import com.melvovio.app.modules.voting.PollsFragment;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.modules.webmodules.WebModuleFragment;
import com.melvovio.app.modules.editprofile.EditProfileFragment;
import com.melvovio.app.modules.editprofile.InterestsFragment;
import com.melvovio.app.modules.editprofile.MyProfileFragment;
import com.melvovio.app.modules.editprofile.StatusFragment;
import com.melvovio.app.modules.filter.FilterList;
import com.melvovio.app.modules.meetingrequest.AddMeetingRequestFragment;
import com.melvovio.app.modules.meetingrequest.DeclineMeetingFragment;
import com.melvovio.app.modules.sessiondetail.SessionDetailFragment;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The raw-type warning being suppressed comes from the untyped Class used in openClass and
 * createFragment.
 */
@SuppressWarnings("rawtypes")
public class Navigator {

    // Predefined Navigation Targets
    public static String attendeesClassName = AttendeeDetailFragment.class.getCanonicalName();
    /**
     * Every field in this block is a class name that travels as the "clazz" extra and is later
     * loaded by createFragment. Most fields are not final, so assigning one at runtime redirects
     * every later navigation that reads it.
     */
    public static String speakersClassName = AttendeeListFragment.class.getCanonicalName();
    public static String exhibitorsClassName = ExhibitorsFragment.class.getCanonicalName();
    /**
     * Some targets use getCanonicalName and others getName. ClassLoader.loadClass in
     * createFragment needs the binary name, which equals the canonical name only for top-level
     * classes; a nested class would differ by "$" versus ".".
     */
    public static String checkinClassName = CheckinDetailFragment.class.getCanonicalName();
    public static String checkinListClassName = ScanTabsFragment.class.getCanonicalName();
    public static String checkinDetailClassName = SessionDaysFragment.class.getCanonicalName();
    public static String checkinScanClassName = CheckinListFragment.class.getCanonicalName();
    public static String loadEventClassName = LoadEventFragment.class.getCanonicalName();
    public static String exhibitorClassName = ExhibitorFragment.class.getCanonicalName();
    public static String exhibitorDetailClassName = ExhibitorDetailFragment.class.getCanonicalName();
    public static String exhibitorPickerClassName = ExhibitorPickerFragment.class.getCanonicalName();
    public static String confbagClassName = ConfbagFragment.class.getCanonicalName();
    public static String infoClassName = InfoFragment.class.getCanonicalName();
    public static String formSubmitClassName = FormSubmitFragment.class.getCanonicalName();
    public static String formSubmitDetailClassName = FormSubmitDetailFragment.class.getCanonicalName();
    /**
     * From here the names come from getName, which is the form loadClass accepts for both
     * top-level and nested classes.
     */
    public static String defaultModuleClassName = ModuleHostFragment.class.getName();
    public static String typeListClassName = TypeListFragment.class.getName();
    public static String typeDetailClassName = TypeDetailFragment.class.getName();
    public static String listChoiceClassName = ListChoiceFragment.class.getName();
    public static String groupChoiceClassName = GroupChoiceFragment.class.getName();
    public static String listViewClassName = ListViewFragment.class.getName();
    public static String gridViewClassName = GridViewFragment.class.getName();
    public static String helpClassName = HelpFragment.class.getName();
    public static String eventInfoClassName = EventInfoFragment.class.getName();
    public static String eventExtraClassName = EventExtraFragment.class.getName();
    public static String listResultsClassName = ListResultsFragment.class.getName();
    public static String launcherClassName =LauncherFragment4.class.getName();
    public static String leadTrackingClassName =LeadTrackingFragment.class.getName();
    public static String leadScanClassName =LeadScanFragment.class.getName();
    public static String leadDetailClassName = LeadDetailFragment.class.getName();
    public static String moduleListClassName = ModuleListFragment.class.getName();
    public static String sessionListClassName = SessionListFragment.class.getName();
    public static String sessionNotesClassName = SessionNotesFragment.class.getName();
    public static String meetingRequestClassName = MeetingRequestFragment.class.getName();
    public static String meetingRequestDetailClassName = MeetingRequestDetailFragment.class.getName();
    public static String meetingAttendeeListClassName =MeetingAttendeeListFragment.class.getName();
    public static String attendeeSelectClassName =AttendeeSelectFragment.class.getName();
    public static String contactPickerClassName = ContactPickerFragment.class.getName();
    public static String chatClassName = ChatFragment.class.getName();
    public static String conversationEditClassName = ConversationEditFragment.class.getName();
    public static String createGroupClassName = CreateGroupFragment.class.getName();
    public static String conversationListClassName = ConversationListFragment.class.getName();
    public static String newChatClassName = NewChatFragment.class.getName();
    public static String newGroupChatClassName = NewGroupChatFragment.class.getName();
    public static String newsDetailClassName = NewsDetailFragment.class.getName();
    public static String newsTabsClassName = TabsFragment.class.getName();
    public static String newsClassName = NewsFragment2.class.getName();
    public static String noteListClassName = NoteListFragment.class.getName();
    public static String noteDetailClassName = NoteDetailFragment.class.getName();
    public static String noteEditClassName =NoteEditFragment.class.getName();
    public static String meetingInfoClassName = MeetingInfo.class.getName();
    public static String messageSyncClassName = MessageSync.class.getName();
    public static String meetingDetailClassName =MeetingDetailFragment.class.getName();
    public static String messageSyncViewClassName =MessageSyncViewFragment.class.getName();
    public static String notificationsClassName = NotificationsFragment.class.getName();
    public static String messageListClassName = MessageListFragment.class.getName();
    public static String eventClassName = EventFragment.class.getName();
    public static String sessionNoteClassName = SessionNoteFragment.class.getName();
    public static String myProfileClassName = MyProfileFragment.class.getName();
    public static String editProfileClassName = EditProfileFragment.class.getName();
    public static String interestsClassName = InterestsFragment.class.getName();
    public static String statusClassName = StatusFragment.class.getName();
    public static String placeDetailClassName = PlaceDetailFragment.class.getName();
    public static String placesTabsClassName = PlacesTabsFragment.class.getName();
    public static String pushSettingsClassName =PushSettingsFragment.class.getCanonicalName();
    public static String attendeeViewClassName = AttendeeViewFragment.class.getName();
    public static String manualInputScannerClassName   =ManualInputScannerFragment.class.getName();
    public static String scavengerHuntClassName =   ScavengerHuntFragment.class.getName();
    public static String overviewClassName = OverviewFragment.class.getName();
    public static String catalogClassName = CatalogFragment.class.getName();
    public static String catalogDetailClassName = CatalogDetailFragment.class.getName();
    public static String settingsClassName = SettingsFragment.class.getName();
    public static String settingsDetailClassName = SettingsDetailFragment.class.getName();

    public static String speakerDetailClassName                =   SpeakerDetailFragment.class.getName();
    public static String speakerRatingClassName          =   SpeakerRatingFragment.class.getName();
    public static String contactListClassName                =   ContactDiscoverFragment.class.getName();
    public static String contactDetailClassName          =   ContactDetailFragment.class.getName();
    public static String travelDetailsClassName         =    TravelDetailsFragment.class.getName();

    public static String moduleClassName    =    ModuleFragment.class.getName();
    public static String webPageClassName    =    WebPageFragment.class.getCanonicalName();
    public static String nestedPageClassName  =  NestedPageFragment.class.getCanonicalName();
    /**
     * The final fields cannot be reassigned, so the aliases below that copy them always hold these
     * exact strings.
     */
    public static final String leaderboardClassName = LeaderboardFragment.class.getCanonicalName();
    public static final String userDetailClassName = UserDetailFragment.class.getCanonicalName();
    public static final String leaderboardInfoClassName = LeaderboardInfoFragment.class.getCanonicalName();
    public static final String speakerSelectClassName = SpeakerSelectFragment.class.getCanonicalName();
    public static final String topicSelectClassName = TopicSelectFragment.class.getCanonicalName();
    public static final String activityFeedClassName = ActivityFeedFragment.class.getCanonicalName();
    public static final String addPostClassName                     = AddPostFragment.class.getCanonicalName();
    public static final String activityFeedDetailClassName = ActivityFeedDetailFragment.class.getCanonicalName();
    public static final String likeListClassName = LikeListFragment.class.getCanonicalName();
    public static final String fullScreenImageClassName = FullScreenImageFragment.class.getCanonicalName();
    public static final String shareClassName = ShareFragment.class.getCanonicalName();
    public static String askAQuestionClassName = AskAQuestionFragment.class.getCanonicalName();
    public static String addQuestionClassName = AddQuestionFragment.class.getCanonicalName();
    public static String questionListClassName = QuestionListFragment.class.getCanonicalName();
    public static String answerQuestionClassName = AnswerQuestionFragment.class.getCanonicalName();
    public static String pollsClassName = PollsFragment.class.getCanonicalName();
    public static String pollQuestionClassName = PollQuestionFragment.class.getCanonicalName();
    public static String pollAnswerClassName = PollAnswerFragment.class.getCanonicalName();
    public static final String ratingReviewClassName = RatingReviewFragment.class.getCanonicalName();
    public static final String ratingReviewDetailClassName = RatingReviewDetailFragment.class.getCanonicalName();
    public static String checkInSearchClassName = CheckInSearchFragment.class.getCanonicalName();
    public static String checkInRegistrantDetailClassName = CheckInRegistrantDetailFragment.class.getCanonicalName();
    public static String formClassName = FormFragment.class.getCanonicalName();
    public static String formScreenClassName = FormScreenFragment.class.getCanonicalName();
    public static final String agendaClassName = AgendaFragment2.class.getCanonicalName();
    public static final String webModuleClassName = WebModuleFragment.class.getCanonicalName();

    // Targets that callers name by the screen's role rather than by its class. Each one points at
    // the screen that reads the extras its callers put on the intent.
    public static String sessionDetailClassName = SessionDetailFragment.class.getName();
    /**
     * Each alias copies another field's String when the class is initialized, in textual order.
     * The source must therefore be declared above it or the alias would read null. Reassigning the
     * source later does not update the alias.
     */
    public static String sessionDetailTarget = sessionDetailClassName;
    public static String SESSION_DETAIL = sessionDetailClassName;
    public static String ATTENDEE_DETAIL = userDetailClassName;
    /**
     * Because this alias equals attendeesClassName, navigating with it also goes through
     * navigateTo's attendee lookup and fetch.
     */
    public static String attendeeDetailClassName = attendeesClassName;
    /**
     * Fully qualified because a different AttendeeDetailFragment from another package is already
     * imported under the short name.
     */
    public static String registrantDetailClassName = com.melvovio.app.modules.attendee.AttendeeDetailFragment.class.getName();
    public static String CHECKIN_DETAIL = checkInRegistrantDetailClassName;
    public static String searchClassName = checkInSearchClassName;
    /**
     * Also fully qualified, for the same name clash with the imported AttendeeDetailFragment.
     */
    public static String vcardDetailClassName = com.melvovio.app.modules.leadscanner.AttendeeDetailFragment.class.getName();
    public static String scannerClassName = leadScanClassName;
    public static String BARCODE_SCANNER = ScannerFragment.class.getName();
    /**
     * helpScreen, EXPLAIN and explanationClassName all resolve to the same help screen string.
     */
    public static String helpScreen = helpClassName;
    public static String EXPLAIN = helpClassName;
    public static String explanationClassName = helpClassName;
    public static String INFO_SCREEN = leaderboardInfoClassName;
    public static String ACTIVITY_FEED = activityFeedClassName;
    public static String SELECT_TOPICS = topicSelectClassName;
    public static String topicFollowClassName = topicSelectClassName;
    public static String speakerFollowClassName = speakerSelectClassName;
    public static String activityFeedComposerClassName = addPostClassName;
    public static String activityFeedPictureClassName = fullScreenImageClassName;
    public static String activityFeedPostDetailClassName = activityFeedDetailClassName;
    public static String activityFeedShareClassName = shareClassName;
    public static String askQuestionClassName = askAQuestionClassName;
    /**
     * Four names (askAsAttendeeClassName, SPEAKER_QUESTIONS, SESSION_QUESTIONS and this one) map
     * to the question list screen, so equality checks cannot tell them apart.
     */
    public static String askAsAttendeeClassName = questionListClassName;
    public static String questionFormClassName = addQuestionClassName;
    public static String SPEAKER_QUESTIONS = questionListClassName;
    public static String SESSION_QUESTIONS = questionListClassName;
    public static String ASK_QUESTION = addQuestionClassName;
    public static String questionClassName = answerQuestionClassName;
    public static String questionDetailClassName = answerQuestionClassName;
    /**
     * Poll results use the voting web module class, while the native results alias below uses the
     * poll answer screen.
     */
    public static String pollResultsClassName = VotingWebModuleFragment.class.getName();
    public static String pollResultsNativeClassName = pollAnswerClassName;
    public static String pollVoteClassName = pollQuestionClassName;
    public static String RATING_REVIEW = ratingReviewClassName;
    public static String RATING_RESULTS = ratingReviewDetailClassName;
    public static String INTERESTS = interestsClassName;
    public static String STATUS = statusClassName;
    public static String PERSONAL_INFO = editProfileClassName;
    public static String TRAVEL_DETAILS = travelDetailsClassName;
    public static String SETTINGS = settingsClassName;
    public static String settingsPage = settingsClassName;
    public static String settingsListClassName = com.melvovio.app.modules.settings.PermissionFragment.class.getName();
    /**
     * WEB_VIEW, webViewClassName and CONTENT_DETAIL all hold webModuleClassName.
     */
    public static String WEB_VIEW = webModuleClassName;
    public static String webViewClassName = webModuleClassName;
    public static String CONTENT_DETAIL = webModuleClassName;
    public static String CONTENT_LIST_DETAIL = catalogDetailClassName;
    public static String htmlViewClassName = infoClassName;
    public static String SCAVENGER_HUNT = scavengerHuntClassName;
    public static String PLACE_DETAIL = placeDetailClassName;
    public static String mapClassName = FloorplanFragment.class.getName();
    public static String floorPlanClassName = mapClassName;
    public static String speakerListClassName = com.melvovio.app.modules.speakers.SpeakerListFragment.class.getName();
    public static String launcherFormClassName = listResultsClassName;
    public static String DECLINE_MEETING = DeclineMeetingFragment.class.getName();
    public static String filterClassName = FilterList.class.getName();
    public static String INBOX = messageListClassName;
    public static String NOTIFICATION_CENTER = notificationsClassName;
    /**
     * LAUNCHER_MODULE holds the conversation list screen's name, so navigating to it opens that
     * screen.
     */
    public static String LAUNCHER_MODULE = conversationListClassName;
    public static String conversationClassName = chatClassName;
    public static String sendMessageClassName = com.melvovio.app.modules.chat.AttendeeChatFragment.class.getName();
    // The messages module: the synced "messages" rows, shown by messages.MessageListFragment
    public static String messagesClassName = messageSyncViewClassName;
    public static String detailClassName = meetingInfoClassName;
    public static String messageDetailClassName = meetingInfoClassName;
    public static String notesClassName = noteListClassName;
    public static String speakerNotesClassName = noteListClassName;
    public static String notesActionClassName = noteEditClassName;
    public static String speakerSessionsClassName = agendaClassName;
    public static String categoryListClassName = groupChoiceClassName;
    public static String parentGroupListClassName = listViewClassName;
    public static String INVITEE_SELECTION = attendeeSelectClassName;
    public static String meetingCreateTarget = AddMeetingRequestFragment.class.getName();
    public static String confirmationClassName = com.melvovio.app.modules.forms.QuestionRequestHandler.class.getName();
    public static String eventTargetClassName = loadEventClassName;
    /**
     * The module-numbered aliases are used as they stand; module2 and module19 share the exhibitor
     * detail screen.
     */
    public static String module1DetailClassName = newsDetailClassName;
    public static String module2DetailClassName = exhibitorDetailClassName;
    public static String module19DetailClassName = exhibitorDetailClassName;
    public static String module40DetailClassName = speakerDetailClassName;
    public static String module54DetailClassName = placeDetailClassName;
    public static String module54GroupClassName = placesTabsClassName;
    public static String eventDetailClassName = eventInfoClassName;
    public static String appLevelDetailClassName = infoClassName;

    
    /**
     * Shared between navigateTo and its background task: set only when an attendee navigation
     * starts, then read by the task's callbacks. A second attendee navigation before the first
     * task finishes overwrites it. The task's loading-dialog lookups then use the newer activity.
     */
    private static FragmentActivity currentActivity;

    /**
     * Bundles an intent with the class name and title of a navigation destination.
     */
    public static class NavigationTarget {
        public Intent intent;
        /**
         * Holds the constructor's viewType argument, a class name in the same form as the fields
         * above.
         */
        public String clazz;
        public String title;

        public NavigationTarget(Intent intent, String viewType, String title) {
            this.intent = intent;
            this.clazz = viewType;
            this.title = title;
        }
    }
    /**
     * Every NavigationType constant has a case: Activity starts BaseActivity, Tablet and
     * ContextBox replace content with showFragment, and ActivityChild uses showChildFragment. A
     * null navigationType makes the switch throw a NullPointerException.
     */
    private static void dispatchNavigation(FragmentActivity activity, Intent intent, String clazz, String title, NavigationType navigationType, boolean addToBackStack, boolean showHomeAsUp) {
        switch (navigationType) {
            case Activity:
                startBaseActivity(activity, intent, clazz, title);
                break;
            case Tablet:
            case ContextBox:
                showFragment(activity, intent, clazz, title, addToBackStack);
                break;
            case ActivityChild:
                showChildFragment(activity, intent, clazz, title, addToBackStack, showHomeAsUp);
                break;
        }

    }
    /**
     * Single entry for routed navigation. It normalizes the title, then either navigates at once
     * or, for an attendee missing from the local database, defers navigation until the attendee
     * has been fetched. Callers must pass a non-null clazz, because it is compared with equals
     * before anything else. The deferred path returns before navigation happens.
     */
    public static void navigateTo(final FragmentActivity activity, final Intent intent, final String clazz, String title, final NavigationType navigationType, final boolean addToBackStack, final boolean showHomeAsUp) {

        // A null or blank title becomes "", so later code never puts a null title extra. Other
        // titles are run through Html.fromHtml, so markup and entities are stripped; for example
        // "A &amp; B" becomes "A & B".
        if (StringUtil.isNullOrBlank(title)) {
            title = "";
        } else {

            // Applies only here and in startAndFinish; openForResult and startForResult pass the
            // title unchanged.
            title = Html.fromHtml(title).toString();
        }

        // Exact string match, so a target spelled with getName for a nested class, or any other
        // string, skips the lookup.
        if(clazz.equals(attendeesClassName)){
            // Stored before the task is built because onPreExecute and doInBackground read the
            // static field, not the parameter.
            currentActivity = activity;
            final String id = intent.getStringExtra("id");

            String where, value;
            where = "id";
            value = id;

            // The attendee is not stored locally yet: fetch it first, then navigate
            if (DatabaseHelper.countRowsWhere("attendees", where, value) == 0) {
                // title was reassigned above, so it is not effectively final; this copy lets the
                // anonymous task capture the cleaned title.
                final String finalTitle = title;
                // Takes the request bundle, reports progress as nothing, and returns whether
                // navigation should go ahead.
                AsyncTask<Bundle, Void, Boolean> loadAttendeeTask = new AsyncTask<Bundle, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Bundle... params) {
                        // Starts true, so an empty response, or no current activity, still counts
                        // as success and navigates without new data.
                        boolean success = true;
                        for (Bundle requestBundle : params) {
                            // When currentActivity is null no request is made, and the loop just
                            // ends with success still true.
                            if (currentActivity != null) {
                                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                                // The event id is read from EventManager here; the bundle supplies
                                // only the attendee id.
                                params2.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                                params2.add(new BasicNameValuePair("attendeeid", requestBundle.getString("attendeeid")));
                                // Runs on the background thread, so the blocking request does not
                                // hold up the main thread.
                                String json = ApiClient.requestWithContext("attendees/get", params2, currentActivity);
                                try {
                                    if (!json.isEmpty()) {
                                        // Expects a body shaped {"data":{"attendees":[...]}}. A
                                        // missing key or bad JSON throws, and is caught below as a
                                        // failed fetch.
                                        JSONArray attendees = new JSONObject(json).getJSONObject("data").getJSONArray("attendees");
                                        for (int i = 0; i < attendees.length(); i++) {
                                            try {
                                                // Each attendee is parsed on its own; one bad entry
                                                // is logged and skipped, and success is not changed.
                                                JsonSyncParser.parseAttendee(attendees.getJSONObject(i), false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    // A null response, malformed JSON or a missing key lands here.
                                    // Returning false stops navigation in onPostExecute.
                                    e.printStackTrace();
                                    success = false;
                                }
                            }
                        }
                        return success;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        TCActivity activity = (TCActivity) currentActivity;
                        if (activity != null) {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            int stackCount = fm.getBackStackEntryCount();
                            if (fm.getFragments() != null) {
                                List<Fragment> fragments = fm.getFragments();
                                // The fragment at index backStackCount - 1 is taken as the visible
                                // one, or index 0 when the back stack is empty, capped at the last
                                // fragment. Its loading dialog is shown while the fetch runs.
                                Fragment fragment = fragments.isEmpty() ? null : fragments.get(Math.min(stackCount > 0 ? stackCount - 1 : 0, fragments.size() - 1));
                                if (fragment instanceof BaseFragment) {
                                    BaseFragment baseFragment = (BaseFragment) fragment;
                                    if (baseFragment != null) {
                                        // Shows the dialog only if it exists and is not already
                                        // visible, so repeated fetches don't stack show calls.
                                        if (baseFragment.loadingDialog != null && !baseFragment.loadingDialog.isShowing()) {
                                            baseFragment.loadingDialog.show();
                                        }
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Runs on the main thread after doInBackground returns, so the fragment
                        // and dialog work below is done on the UI thread.
                        super.onPostExecute(success);

                        if (success != null) {
                            TCActivity hostActivity = (TCActivity) currentActivity;
                            if (hostActivity != null) {
                                FragmentManager fm = hostActivity.getSupportFragmentManager();
                                int stackCount = fm.getBackStackEntryCount();
                                if (fm.getFragments() != null) {
                                    List<Fragment> fragments = fm.getFragments();
                                    // Same index rule as onPreExecute. For example, with 3 back
                                    // stack entries and 2 fragments, min(2, 1) picks index 1. It
                                    // finds the same fragment only if the stack has not changed
                                    // during the fetch.
                                    Fragment fragment = fragments.isEmpty() ? null : fragments.get(Math.min(stackCount > 0 ? stackCount - 1 : 0, fragments.size() - 1));
                                    if (fragment instanceof BaseFragment) {
                                        BaseFragment baseFragment = (BaseFragment) fragment;
                                        if (baseFragment != null) {
                                            if (baseFragment.loadingDialog != null && baseFragment.loadingDialog.isShowing()) {
                                                // The dialog is hidden whether the fetch succeeded
                                                // or failed, so a failure leaves the user on the
                                                // current screen with no spinner.
                                                baseFragment.loadingDialog.hide();
                                            }
                                        }

                                    }
                                }
                            }
                            if (success) {
                                // Uses navigateTo's own activity parameter, not currentActivity,
                                // so the destination opens from the caller even if another
                                // attendee navigation has since replaced the static field.
                                dispatchNavigation(activity, intent, clazz, finalTitle, navigationType, addToBackStack, showHomeAsUp);
                            }
                        }
                    }
                };

                Bundle requestBundle = new Bundle();
                // The id comes from the intent's "id" extra and is sent as the "attendeeid"
                // request parameter.
                requestBundle.putString("attendeeid", id);
                requestBundle.putString("eventid", EventManager.getInstance().getEventId());
                // AsyncTask.execute must be called on the main thread; the result arrives in
                // onPostExecute above.
                loadAttendeeTask.execute(requestBundle);
                // Returning here keeps the final dispatch below from navigating a second time
                // before the data is stored.
                return;
            }
        }

        // Reached for every other target and for attendees already present in the local table.
        dispatchNavigation(activity, intent, clazz, title, navigationType, addToBackStack, showHomeAsUp);

    }
    /**
     * Turns a Class into its canonical name and opens it as a new BaseActivity; for a nested class
     * that name is not what createFragment's loadClass expects.
     */
    public static void openClass(FragmentActivity activity, Intent intent, Class cls, String title){
        String clazz = cls.getCanonicalName();
        openActivity(activity, intent, clazz, title);
    }

    /**
     * A null activity is ignored. The call always uses the Activity type, so addToBackStack and
     * showHomeAsUp have no effect on this path.
     */
    public static void openActivity(FragmentActivity activity, Intent intent, String clazz, String title){
        if(activity == null) {
            return;
        }

        navigateTo(activity, intent, clazz, title, NavigationType.Activity, false,true);
    }

    /**
     * showHomeAsUp is fixed to true. The fragment-swapping types showFragment and
     * showChildFragment then set it from their own rules or from this value.
     */
    public static void openWithType(FragmentActivity activity, Intent intent, String clazz, String title, NavigationType type, boolean addToBackStack){
        navigateTo(activity, intent, clazz, title, type, addToBackStack, true);
    }

    /**
     * Builds the fragment in the current activity rather than starting a new one, and marks both
     * the fragment's arguments and the host intent as a child screen.
     */
    private static void showChildFragment(FragmentActivity activity, Intent intent, String clazz, String title, boolean addToBackStack, boolean showHomeAsUp) {
        // These extras go onto the caller's intent before createFragment runs, because
        // createFragment reads "clazz" from that same intent and passes all its extras as
        // arguments.
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", title);
        intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, showHomeAsUp);
        intent.putExtra("isChildActivity", true);

        Fragment fragment = Navigator.createFragment(activity, intent);
        // Also sets the flag on the hosting activity's own intent, so it stays set for code that
        // reads that intent later.
        activity.getIntent().putExtra("isChildActivity", true);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragments are in contentbox1 and puts the new one there.
        ft.replace(R.id.contentbox1, fragment);
        if(!addToBackStack) {
            ft.addToBackStack(null);
        }
        // commit is asynchronous, and calling it after the activity has saved its state throws an
        // IllegalStateException.
        ft.commit();
    }

    /**
     * Opens BaseActivity with the given class and title and waits for a result.
     */
    public static void startForResult(FragmentActivity activity, Intent intent, String clazz, String title, int requestCode) {
       // Delegates entirely to openForResult, so the caller's flags are not copied and the title
       // is passed as given.
       Navigator.openForResult(activity, intent,clazz,title,requestCode);
    }

    /**
     * Starts BaseActivity with request code 0, carrying the caller's extras and flags plus the
     * target class and title. The caller's intent itself is not changed.
     */
    public static void startBaseActivity(FragmentActivity activity, Intent intent, String clazz, String title) {

        Intent result = new Intent(activity, BaseActivity.class);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }

        result.setFlags(intent.getFlags());
        // Written after putExtras, so these values win over any "clazz" or "title" the caller had
        // already put on its intent.
        result.putExtra("clazz", clazz);
        result.putExtra("title", title);
        activity.startActivityForResult(result, 0);

    }

    /**
     * Starts the target as a new BaseActivity and finishes the current one. It bypasses
     * navigateTo, so it repeats its title cleaning but not the attendee fetch.
     */
    public static void startAndFinish(FragmentActivity activity, Intent intent, String clazz, String title){

        if (StringUtil.isNullOrBlank(title)) {
            title = "";
        } else {
            title = Html.fromHtml(title).toString();
        }

        Intent result = new Intent(activity, BaseActivity.class);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }

        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        result.setFlags(intent.getFlags());
        result.putExtra("clazz", clazz);
        result.putExtra("title", title);
        activity.startActivityForResult(result, 0);

        // Called after the new activity is started, so the launch request is made before this
        // screen is removed.
        activity.finish();

    }

    /**
     * Swaps the target into contentbox1 with the up arrow off, and adds a LauncherFragment into an
     * ads container when the layout has one.
     */
    private static void showFragment(FragmentActivity activity, Intent intent, String clazz, String title, boolean addToBackStack) {
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", title);
        // Always false here, whatever showHomeAsUp the caller passed to navigateTo.
        intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);

        Fragment fragment = Navigator.createFragment(activity, intent);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.contentbox1, fragment);

            // "clazz" was put on this intent above, so the check always passes and a
            // LauncherFragment is created on every call.
            if (intent.hasExtra("clazz")) {
                AppConfig.DebugLog.log("FRD_ADS","newInstance from Navigation");
                LauncherFragment ads = LauncherFragment.newInstance();


                // Goes into R.id.ads when the layout has it, otherwise into R.id.adsDrawer; with
                // neither view the instance is created but never added.
                if (activity.findViewById(R.id.ads) != null) {
                    ft.add(R.id.ads, ads);
                } else if (activity.findViewById(R.id.adsDrawer) != null) {
                    ft.add(R.id.adsDrawer, ads);
                }
            }

        if(!addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * A null fragment is ignored. In debug mode the fragment's manager pops one back stack entry,
     * or finishes the activity if the stack is empty. Otherwise the hosting activity is always
     * finished.
     */
    public static void closeFragment(Fragment fragment) {
        if (fragment != null) {
            if (AppConfig.debugMode) {
                FragmentManager fm = fragment.getFragmentManager();
                if (fm != null) {

                    int backStackEntryCount = fm.getBackStackEntryCount();
                    if (backStackEntryCount > 0) {
                        // popBackStack is asynchronous; the pop happens when the manager next runs
                        // its pending transactions.
                        fm.popBackStack();
                    } else {

                        Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            } else {
                // Outside debug mode the back stack is never consulted, so nested fragment history
                // is dropped with the activity.
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Like startBaseActivity, but it returns the given requestCode to the caller's
     * onActivityResult and does not copy the caller's intent flags.
     */
    public static void openForResult(FragmentActivity activity, Intent intent, String clazz, String title, int requestCode){

        Intent result = new Intent(activity, BaseActivity.class);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }

        result.putExtra("clazz", clazz);
        result.putExtra("title", title);
        activity.startActivityForResult(result, requestCode);
    }

    /**
     * Reads the "clazz" extra and builds that class by reflection. Any failure, such as an unknown
     * class, a class that is not a Fragment, or no public no-argument constructor, is logged and
     * returns null.
     */
    public static Fragment createFragment(Activity activity, Intent intent) {

        String className = intent.getStringExtra("clazz");
        ClassLoader cl = activity.getClassLoader();
        try {
            // Uses the activity's class loader, which needs the binary class name, as the
            // getName-based fields provide.
            Class c = cl.loadClass(className);
            // Needs a public no-argument constructor, as fragments must have anyway so the system
            // can recreate them.
            Fragment fragment = (Fragment) c.getConstructor().newInstance();
            // All extras, including clazz and title, become the fragment's arguments.
            fragment.setArguments(intent.getExtras());
            return fragment;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For a LauncherDrawer host, detaching and reattaching the fragment in one transaction
     * rebuilds its view in place. For any other activity the whole activity is restarted from its
     * own intent.
     */
    public static void replaceFragment(Activity activity, Fragment newFragment) {

        // Compares exact classes, so a subclass of LauncherDrawer takes the restart branch.
        if (activity.getClass() == LauncherDrawer.class) {
            // newFragment must already be attached to a FragmentManager, or getFragmentManager
            // returns null and this line throws.
            FragmentTransaction ft = newFragment.getFragmentManager().beginTransaction();
            ft.detach(newFragment);
            ft.attach(newFragment);
            ft.commit();
        } else {
            activity.finish();
            // finish() comes before startActivity; the same intent relaunches the activity, so it
            // is rebuilt with its original extras.
            activity.startActivity(activity.getIntent());
        }
    }

    /**
     * Selects how dispatchNavigation shows a target. Tablet and ContextBox behave the same, and
     * the order of the constants has no effect on routing.
     */
    public enum NavigationType {
        ContextBox,
        Activity,
        ActivityChild,
        Tablet
    }
}
