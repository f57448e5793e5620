/*
 * Shows one registrant's profile. onActivityCreated reads the "id" argument and starts a
 * UserLoadTask, which fetches the record off the main thread through LeaderboardLoader and passes
 * it to showUser. showUser hides the progress indicator and fills the picture or initials, the
 * name, the function and company, an optional country cell and, for anyone but the signed-in user,
 * a report cell. An empty result closes the screen if the device is online, or shows a connection
 * dialog if it is not. The report view model is scoped to the activity, so the report flow reads
 * the record placed there by the click handler.
 */
package com.melvovio.app.modules.leaderboard;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityFeed1.ReportHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.ItemViewModel;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;

public class UserDetailFragment extends BaseFragment {

    /**
     * Holds the fragment only weakly so a running load does not keep it alive, and every callback
     * checks the reference first and does nothing once it is cleared.
     */
    private static class UserLoadTask extends AsyncTask<String, Void, DataRecord> {
        private WeakReference<UserDetailFragment> activityRef;

        private UserLoadTask(UserDetailFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected DataRecord doInBackground(String... params) {
            if (activityRef.get() == null) return null;

            // params[0] is the user id passed to execute, and the application context keeps the
            // loader from holding on to the fragment's context.
            return new LeaderboardLoader().fetchRegistrant(activityRef.get().getContext().getApplicationContext(), params[0]);
        }

        @Override
        protected void onPostExecute(DataRecord dataRecord) {
            super.onPostExecute(dataRecord);
            if (activityRef.get() == null) return;

            activityRef.get().showUser(dataRecord);
        }

        @Override
        protected void onCancelled(DataRecord dataRecord) {
            super.onCancelled(dataRecord);
            // Only the task still stored in loadTask may report a cancelled result, so a task
            // replaced in onActivityCreated cannot overwrite the newer load.
            if (activityRef.get() == null || activityRef.get().loadTask != this) return;

            activityRef.get().showUser(dataRecord);
        }
    }

    /**
     * The single current load, which is cancelled and replaced whenever onActivityCreated runs
     * again.
     */
    private UserLoadTask loadTask;
    private String userId;

    /**
     * Scoped to the activity so the report flow can read the record set when the report cell is
     * tapped.
     */
    private ItemViewModel reportViewModel;

    private void goBack() {
        // Without an activity, as after detaching, a late dialog click or load result just does
        // nothing.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void showConnectionError() {
        DialogHelper.showDialog(getActivity(), false, "",
                LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"),
                LocalizationUtil.getStringFromDb("general_alert_button_ok"), new InfoDialog.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(View v, InfoDialog dialog) {
                        dialog.dismiss();
                        goBack();
                    }
                });
    }

    private void showUser(DataRecord registrant) {
        // With no view from viewReused there is nothing to fill, so the result is dropped.
        if (viewReused() == null) return;

        // A record without an id counts as not found, and both paths end by going back, the
        // offline one only after the dialog's OK is tapped.
        if (registrant == null || !registrant.hasValue("id")) {
            AppConfig.DebugLog.log("TC: Leaderboard", "No data found");
            if (DeviceUtils.isOnline(getContext())) {
                goBack();
            } else {
                showConnectionError();
            }
            return;
        }

        int textColor = LocalizationUtil.getEventInt("textcolor");

        //Load done
        viewReused().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        viewReused().findViewById(R.id.view_details).setVisibility(View.VISIBLE);

        String firstName = registrant.getText("firstname");
        String surname = registrant.getText("name");

        // With an image URL the picture is loaded; otherwise the picture is hidden and initials
        // from first name and surname are shown in the event text colour.
        if (registrant.hasValue("imageurl")) {
            RoundedImageView iv = (RoundedImageView)viewReused().findViewById(R.id.iv_profile_picture);
            ImageUtil.showImage(iv, registrant.values.get("imageurl"));
            iv.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        } else {
            viewReused().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
            TextView label = (TextView) viewReused().findViewById(R.id.tv_initial);
            label.setVisibility(View.VISIBLE);
            label.setTextColor(textColor);
            label.setText(StringUtil.initials(firstName, surname));
        }

        TextView name = (TextView) viewReused().findViewById(R.id.tv_name);
        name.setTextColor(textColor);
        // Joins only the non-blank parts: "Ann" and "Lee" give "Ann Lee", a blank surname leaves
        // "Ann " with a trailing space, and both blank give an empty name.
        StringBuilder builderName = new StringBuilder();

        if (!StringUtil.isNullOrBlank(firstName)) {
            builderName.append(firstName).append(" ");
        }
        if (!StringUtil.isNullOrBlank(surname)) {
            builderName.append(surname);
        }

        name.setText(builderName);
        TextView details = (TextView) viewReused().findViewById(R.id.tv_detail);
        details.setTextColor(textColor);
        // Built the same way: function "Manager" with company "Sales" gives "Manager, Sales",
        // while a blank company leaves "Manager, ".
        StringBuilder builderDetails = new StringBuilder();
        if (!StringUtil.isNullOrBlank(registrant.getText("function")))
            builderDetails.append(registrant.getText("function")).append(", ");
        if (!StringUtil.isNullOrBlank(registrant.getText("company")))
            builderDetails.append(registrant.getText("company"));
        details.setText(builderDetails.toString());

        if (registrant.hasValue("country")) {

            // The country cell gets a null listener, so it only displays the country next to a
            // flag tinted with the event overlay colour.
            Drawable d = ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_flag,
                    LocalizationUtil.getEventInt("actionImageOverlayColor"));

            ViewUtils.addClickableCell(viewReused(), registrant.getText("country"), null, d);
        }

        // The report cell is shown only when the record's id differs from the signed-in user's id,
        // so nobody can report themselves.
        if (!SessionStore.getUserId(getActivity()).equals(registrant.getText("id"))) {
            //Add report
            ViewUtils.addClickableCell(viewReused(), LocalizationUtil.getStringFromDb("general_label_reportuser"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The record must be stored in the shared view model before
                            // ReportHelper is built, because the helper is given the view model's
                            // items.
                            reportViewModel.setItems(registrant);
                            new ReportHelper(getActivity(), reportViewModel.getItems(),
                                    loadingDialog).reportUser();
                        }
                    }, ViewUtils.tintDrawableMultiply(getActivity(),
                            R.drawable.icon_acces_denied_white,
                            LocalizationUtil.getEventInt("actionImageOverlayColor")))
                    .setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        // Fonts are applied last so the cells added above are included.
        ViewUtils.applyFonts((ViewGroup)viewReused());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // A missing or blank id closes the whole activity, not just this fragment.
        userId = getArguments().getString("id");
        if (StringUtil.isNullOrBlank(userId)) {
            getActivity().finish();
        } else {
            // Any earlier task is cancelled and cleared first, so its onCancelled check fails and
            // only the new task can show a result.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new UserLoadTask(this);
            loadTask.execute(userId);
        }
        reportViewModel = ViewModelProviders.of(getActivity()).get(ItemViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracker.trackScreen(this, Tracker.screenName("104", "detail", userId));
        return inflater.inflate(R.layout.layout_user_detail, container, false);
    }
}
