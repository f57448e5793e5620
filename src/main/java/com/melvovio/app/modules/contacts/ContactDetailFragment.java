package com.melvovio.app.modules.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.networking.view.viewmodel.RegistrantViewModel;
import com.melvovio.app.modules.networking.view.viewmodel.ScanViewModel;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.UUID;

/**
 * One contact: the registrant's details, moods and interests, and the user's note about the
 * contact, kept in the "note" table and sent to the server.
 */
public class ContactDetailFragment extends BaseFragment {

    private static final int ACTION_SAVE = 1;

    private RegistrantViewModel viewModel;
    private String registrantId;
    private String noteId;
    private String noteGuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        registrantId = getArguments() == null ? null : getArguments().getString("id");
        viewModel = ViewModelProviders.of(this).get(RegistrantViewModel.class);
        Tracker.trackScreen(this, Tracker.createTrackable("19", "detail", registrantId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_contact_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (StringUtil.isNullOrBlank(registrantId)) {
            getActivity().finish();
            return;
        }
        ((TextView) view.findViewById(R.id.tv_note)).setText(LocalizationUtil.getStringFromDb("networking_label_notes"));
        viewModel.getRegistrantLiveData(EventManager.getInstance().getEventId(), registrantId)
                .observe(getViewLifecycleOwner(), this::showRegistrant);
        viewModel.getNoteLiveData(registrantId, null).observe(getViewLifecycleOwner(), this::showNote);
    }

    private void showRegistrant(DataRecord registrant) {
        View view = getView();
        if (view == null || registrant == null)
            return;
        ((TextView) view.findViewById(R.id.tv_contact_name)).setText(StringUtil.joinWithSpace(
                registrant.getTextOrDefault("firstname", ""), registrant.getTextOrDefault("name", "")));
        ((TextView) view.findViewById(R.id.tv_contact_function)).setText(StringUtil.joinWith(", ",
                registrant.getTextOrDefault("function", ""), registrant.getTextOrDefault("company", "")));
        if (registrant.hasValue("imageurl"))
            ImageUtil.showImage((ImageView) view.findViewById(R.id.contactImageView), registrant.getText("imageurl"));

        String moods = viewModel.getRegistrantMoods(registrantId).getTextOrDefault("name", "");
        showText(view, R.id.tv_contact_mood, moods);

        if (ViewModelProviders.of(this).get(ScanViewModel.class).isInterestShownOnDetail()) {
            String interests = viewModel.getRegistrantInterests(registrantId).getTextOrDefault("name", "");
            showText(view, R.id.interest, StringUtil.isNullOrBlank(interests)
                    ? registrant.getTextOrDefault("interests", "") : interests);
        }

        ViewGroup cells = view.findViewById(R.id.container);
        cells.removeAllViews();
        final String email = registrant.getText("email");
        if (viewModel.isEmailShownOnDetail() && registrant.hasValue("email")) {
            ViewUtils.addClickableCell(view, email, v -> IntentUtils.composeEmail(getActivity(), email),
                    ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_email, LocalizationUtil.getEventInt("actionImageOverlayColor")));
        }
        final String phone = registrant.getText("phonenr");
        if (registrant.hasValue("phonenr")) {
            ViewUtils.addClickableCell(view, phone, v -> IntentUtils.dial(getActivity(), phone, this),
                    ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_tel, LocalizationUtil.getEventInt("actionImageOverlayColor")));
        }
        ViewUtils.applyFonts((ViewGroup) view);
    }

    /** A blank text leaves the view hidden. */
    private static void showText(View view, int textViewId, String text) {
        TextView textView = view.findViewById(textViewId);
        textView.setText(text);
        textView.setVisibility(StringUtil.isNullOrBlank(text) ? View.GONE : View.VISIBLE);
    }

    private void showNote(DataRecord note) {
        View view = getView();
        if (view == null || note == null || !note.hasValue("id"))
            return;
        noteId = note.getText("id");
        noteGuid = note.getValue("guid");
        ((EditText) view.findViewById(R.id.editText_note)).setText(note.getTextOrDefault("text", ""));
    }

    /**
     * Saves the note, or deletes it when its text was emptied.
     */
    private void saveNote() {
        View view = getView();
        if (view == null)
            return;
        String text = ((EditText) view.findViewById(R.id.editText_note)).getText().toString().trim();
        if (text.isEmpty()) {
            if (noteGuid != null)
                viewModel.deleteNote(noteGuid);
            noteGuid = null;
            noteId = null;
        } else {
            if (StringUtil.isNullOrBlank(noteGuid))
                noteGuid = UUID.randomUUID().toString();
            noteId = viewModel.saveNote(registrantId, noteId, text, noteGuid);
        }
        Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("networking_msg_note_saved"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, ACTION_SAVE, Menu.NONE, LocalizationUtil.getStringFromDb("general_action_save"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ACTION_SAVE) {
            saveNote();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
