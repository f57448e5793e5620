/*
 * Builds a scrolling help screen whose entries depend on the "screen" argument. "lead" and
 * "checkin" show the same five scanning tips. "attendee", "moderator" and "speaker" show help for
 * question actions, with the like and dislike entries added only when the "showlike" and "dislike"
 * flags are set. Each entry is a HelpItem holding two localization keys and a drawable.
 * populateCells resolves the text and inflates cells with alternating layouts into the content
 * layout. onCreateView sets sectionId from the screen, and onActivityCreated later sends it to
 * Tracker.
 */
package com.melvovio.app.modules.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {

    /**
     * Kept so populateCells can choose the layout order; it is set anew on each onCreateView.
     */
    String screen;
    /**
     * "91" for lead, "93" for checkin, "102" for the question screens. It stays unset for any
     * other screen value and is tracked that way.
     */
    String sectionId;
    private LinearLayout contentLayout;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<HelpItem> dataset = new ArrayList<>();

        // Arguments must be present and hold "screen". Otherwise the screen.equals call below
        // throws a NullPointerException.
        Bundle arguments = getArguments();
        String screen = arguments.getString("screen");
        // Both flags default to false, so the like and dislike entries are added only when the
        // caller asks for them.
        boolean showLikeIcon = arguments.getBoolean("showlike", false);
        boolean showDislikeIcon = arguments.getBoolean("dislike", false);

        this.screen = screen;
        // A reused root view is detached from its old parent first, because adding a view that
        // still has a parent throws an IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_scrollview, container, false);
        } else {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        // The cells are inflated with this inflater, not the onCreateView parameter.
        this.inflater = createInflater(savedInstanceState);

        // Matching here is case-sensitive. An unrecognised screen leaves the dataset empty, so no
        // cells are shown.
        if (screen.equals("lead")) {
            sectionId = "91";
            // The lead and checkin lists are identical; only sectionId tells them apart.
            dataset.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            dataset.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            dataset.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            dataset.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            dataset.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (screen.equals("checkin")) {
            sectionId = "93";
            dataset.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            dataset.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            dataset.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            dataset.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            dataset.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (screen.equals("attendee")) {
            sectionId = "102";
            // Like is added before dislike, which sets the order of the alternating layouts.
            if (showLikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoLikeQuestion, AskQuestionStrings.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }
            if (showDislikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoDislikeQuestion, AskQuestionStrings.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }
        } else if (screen.equals("moderator")) {
            sectionId = "102";
            if (showLikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoLikeQuestion, AskQuestionStrings.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }
            if (showDislikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoDislikeQuestion, AskQuestionStrings.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }
            // Moderator help adds five question actions after the optional like and dislike
            // entries.
            dataset.add(new HelpItem(AskQuestionStrings.infoApproveQuestion, AskQuestionStrings.infoApproveQuestionDetail, R.drawable.help_icon_approve_question));
            dataset.add(new HelpItem(AskQuestionStrings.infoDenyQuestion, AskQuestionStrings.infoDenyQuestionDetail, R.drawable.help_icon_deny_question));
            dataset.add(new HelpItem(AskQuestionStrings.infoSendQuestionToSpeaker, AskQuestionStrings.infoSendQuestionToSpeakerDetail, R.drawable.help_icon_send_to_speaker));
            dataset.add(new HelpItem(AskQuestionStrings.infoSendToMonitor, AskQuestionStrings.infoSendToMonitorDetail, R.drawable.help_icon_sent_to_screen));
            dataset.add(new HelpItem(AskQuestionStrings.infoMarkAsAnswered, AskQuestionStrings.infoMarkAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
        } else if (screen.equals("speaker")) {
            sectionId = "102";
            if (showLikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoLikeQuestion, AskQuestionStrings.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }
            if (showDislikeIcon) {
                dataset.add(new HelpItem(AskQuestionStrings.infoDislikeQuestion, AskQuestionStrings.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }
            // Speaker help adds only mark-as-answered after the optional like and dislike entries.
            dataset.add(new HelpItem(AskQuestionStrings.infoMarkAsAnswered, AskQuestionStrings.infoMarkAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
        }
        populateCells(dataset);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView in the fragment lifecycle, so sectionId is already set by
        // the time it is tracked.
        Tracker.trackFragment(this, Tracker.buildEvent(sectionId, "help", null));
    }

    @Override
    public void onDestroyView() {
        // Drops the references to the view so a later onCreateView inflates a fresh layout.
        super.onDestroyView();
        inflater = null;
        contentLayout = null;
        rootView = null;
    }

    private void populateCells(ArrayList<HelpItem> dataset) {
        // Without a context nothing is added, and the screen stays empty.
        if (getContext() == null) return;

        for (int i = 0; i < dataset.size(); i++) {
            HelpItem item = dataset.get(i);
            // True only for screens outside the three question screens. With five lead items the
            // layouts run cell_help, inverted, cell_help, inverted, cell_help; a moderator list
            // starts with the inverted layout.
            boolean isEveryOther = !screen.equalsIgnoreCase("attendee") && !screen.equalsIgnoreCase("moderator") && !screen.equalsIgnoreCase("speaker");
            // Cells alternate between the normal and the inverted layout; question screens start inverted
            int resource = !isEveryOther ? i % 2 == 0 ? R.layout.cell_help_inverted : R.layout.cell_help : i % 2 == 0 ? R.layout.cell_help : R.layout.cell_help_inverted;
            // With a null root, the layout_ attributes on the cell's root are ignored, and addView
            // below applies the container's default parameters.
            LinearLayout cell = (LinearLayout) inflater.inflate(resource, null);
            ((TextView)cell.findViewById(R.id.title)).setText(LocalizationUtil.getStringFromDb(item.title));
            ((TextView)cell.findViewById(R.id.description)).setText(LocalizationUtil.getStringFromDb(item.description));
            ((ImageView)cell.findViewById(R.id.image)).setImageResource(item.iconRes);
            // The last cell hides its separator line. An empty dataset never enters the loop, so
            // no separator is touched.
            if (i == dataset.size() -1) {
                cell.findViewById(R.id.line).setVisibility(View.GONE);
            }
            contentLayout.addView(cell);
        }
    }

    /**
     * Holds localization keys, not text; the text is looked up only when the cell is filled.
     */
    private class HelpItem {
        public String title, description;
        public int iconRes;

        public HelpItem(String title, String description, int iconRes) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
        }
    }
}
