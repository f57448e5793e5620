package com.melvovio.app.modules.sessiondetail;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DebugLog;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {
    private boolean isInAgenda;
    private boolean canRegister;
    private TextView registerBtn;
    private TextView statusTextView;
    private LinearLayout statusContainer;
    private String agendaIds;
    private ProgressBar progressBar;
    CounterViewModel counterViewModel;
    private volatile String sessionId;
    private volatile String agendaUrl;
    DataRecord session;
    View rootView;
    private String sessionTitle;
    private boolean fromAgenda;
    private ImageView starImg;
    private String cacheKey = AskQuestionStrings.attendeeRole;
    private int fullColor = Color.rgb(231, 76, 60);
    private int warningColor = Color.rgb(243, 156, 18);

    public void addAgendaLocally(Object result, boolean isAdding) {
        String registrantId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DataRecord detail = (DataRecord) result;
        String sessId = detail.getText("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", detail.getText("id"));
        cv.put("eventid", EventManager.getInstance().getEventId());
        cv.put("registrantid", registrantId);
        try {
            DataRecord myAgenda = DatabaseHelper.getFirstRow("myagenda", "sessionid", sessId);
            // An existing row for this session is updated rather than duplicated, so the table
            // keeps at most one row per session id here.
            if (myAgenda.hasValue("id")) {
                DatabaseHelper.updateWhereArgs("myagenda", cv, "sessionid=?", new String[]{sessId});
            } else {
                DatabaseHelper.insertRow("myagenda", cv);
            }
            // The UI only changes when the affected record is the session this screen shows; ids
            // are compared ignoring case.
            if (this.fromAgenda && sessId.equalsIgnoreCase(sessionId)) {
                if (canRegister) {
                    showFullState(registerBtn, statusTextView, statusContainer, false);
                } else {
                    starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                }
                this.isInAgenda = true;
            }
        } catch (Exception e) {
            ((DebugLog.Logger) null).log("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {
            // Runs whether the database write succeeded or threw, so the progress indicator never
            // stays visible after an add attempt.
            this.hideProgress();
        }
    }

    public void removeAgendaLocally(Object dataRecord, Object dataRecord2) {
        DataRecord detail = (DataRecord) dataRecord;
        DataRecord detail2 = (DataRecord) dataRecord2;
        String id = detail.getText("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", detail.getText("id"));
        cv.put("eventid", EventManager.getInstance().getEventId());
        try {
            DatabaseHelper.deleteRows("myagenda", "sessionid", id);
        } catch (Exception e) {
            ((DebugLog.Logger) null).log("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }
        // The screen is updated even if the delete threw, because the exception is caught above
        // and execution continues.
        if (this.fromAgenda && id.equalsIgnoreCase(sessionId)) {
            if (canRegister) {
                showRegistrationRequired(registerBtn, statusTextView, statusContainer);
            } else {
                starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            }
            this.isInAgenda = false;
        }
        // A second record means a swap: the first session is removed, then this one is marked as
        // in the agenda and added, in that order.
        if (detail2 != null) {
            detail2.values.put("ismyagenda", "1");
            addAgendaLocally(detail2, true);

        }
        // Reached on every path, including a failed delete, so progress is always hidden after a
        // removal.
        hideProgress();
    }

    private void confirmAgendaChange(final List<DataRecord> timeslots, final boolean isAdding, String message, final DataRecord optionalObject) {
        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog fragment) {
                // The star is reset to empty before the loop, so it reflects removal even when the
                // action taken per timeslot is a load.
                starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                for (DataRecord timeslot : timeslots) {
                    timeslot.values.put("ismyagenda", "0");
                    // When adding, each conflicting timeslot is removed locally and the optional
                    // record is added in its place; otherwise the session is loaded with that
                    // record.
                    if (isAdding) {
                        removeAgendaLocally(timeslot, optionalObject);
                    } else {
                        loadSession(timeslot, optionalObject);
                    }
                    // Called once per timeslot; with an empty list the dialog is never dismissed
                    // by this listener.
                    fragment.dismiss();
                }
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog fragment) {
                // Declining leaves the agenda unchanged and only clears the progress indicator
                // started before the dialog.
                if (fragment != null) {
                    fragment.dismiss();
                    hideProgress();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, message, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), positiveClickListener, negativeClickListener);
    }

    private void confirmAgendaRemoval(final List<DataRecord> agendaList, final boolean isAdding, String message, final boolean refresh, final SessionViewHolder optionalObject) {
        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog fragment) {
                // With refresh set, the detail header is left alone and only the cell bound below
                // is redrawn.
                if (fromAgenda && canRegister && !refresh) {
                    showRegistrationRequired(registerBtn, statusTextView, statusContainer);
                }
                if (!refresh) {
                    starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                for (DataRecord dt : agendaList) {
                    if (isAdding) {
                        removeAgendaLocally(dt, null);
                    } else {
                        loadSession(dt, null);
                    }
                    // In refresh mode the record is flagged as not in the agenda before binding,
                    // so the cell draws its empty state.
                    if (refresh) {
                        dt.values.put("ismyagenda", "0");
                        bindAgendaCell(optionalObject, dt);
                    }
                }
                // Dismissed once after the whole list is handled, unlike the per-item dismiss in
                // confirmAgendaChange.
                fragment.dismiss();
            }
        };

        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog fragment) {
                if (fragment != null) {
                    fragment.dismiss();
                    hideProgress();
                }
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, message, "", LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), positiveClickListener, negativeClickListener);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // With no arguments the loader is built with null operations.
        AsyncInputOperations operations = null;
        if (args != null) {
            operations = args.getParcelable("agendaRequestObject");
        }
        return new AsyncInputLoader<>(getActivity(), new AgendaManager(getActivity()), operations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {

            // Both ids carry an add or remove response; 100021 can also name a follow-up session
            // to add.
            case 100020:
            case 100021:
                DataRecord successObject = (DataRecord) data;
                hideProgress();
                // A response with both a message and an error message is treated as a failure and
                // ends handling here after the toast.
                if (successObject.getText("message") != null && successObject.getText("errormessage") != null) {
                    // A capacity error marks the stored session full and replaces the status area
                    // with the full label, hiding the register controls.
                    if (successObject.getText("message").contains("maximum capacity")) {
                        ContentValues cv = new ContentValues();
                        cv.put("isfull", "1");
                        DatabaseHelper.updateWhereArgs("sessions", cv, "id = ? AND eventid = ?", new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
                        // The session is re-read so later checks of isfull see the value just
                        // written.
                        session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                        statusContainer.removeAllViews();
                        statusContainer.addView(new RoundedLabelView(getActivity(), LocalizationUtil.getStringFromDb("session_label_full"), fullColor, fullColor, true));
                        registerBtn.setVisibility(View.GONE);
                        statusTextView.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), successObject.getText("message"), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (successObject.getText("id") != null) {
                    String inAgenda = successObject.getText("ismyagenda");

                    // Values other than "1" or "0" change no UI but still trigger the agenda
                    // refresh below.
                    if (inAgenda.equalsIgnoreCase("1")) {
                        if (fromAgenda && canRegister) {
                            if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                                showFullState(registerBtn, statusTextView, statusContainer, false);
                            }
                        }
                        if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                            starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                            isInAgenda = true;
                            starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                        }
                    } else if (inAgenda.equalsIgnoreCase("0")) {
                        if (fromAgenda && canRegister) {
                            if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                                showRegistrationRequired(registerBtn, statusTextView, statusContainer);
                                // Once the user leaves a full session a seat is free again, so the
                                // stored full flag is cleared and the row re-read.
                                if (session.getText("isfull").equalsIgnoreCase("1")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("isfull", "0");
                                    DatabaseHelper.updateWhereArgs("sessions", cv, "id = ? AND eventid = ?", new String[]{String.valueOf(sessionId), String.valueOf(EventManager.getInstance().getEventId())});
                                    session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                                }
                            }
                        }
                        if (successObject.getText("id").equalsIgnoreCase(sessionId)) {
                            starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInAgenda = false;
                            starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                        }
                        // Only loader 100021 chains a second request, fetching the session that
                        // should take the freed slot.
                        if (successObject.getText("sessionIdToAdd") != null && loader.getId() == 100021) {
                            DataRecord dtt = new DataRecord();
                            dtt.values.put("id", successObject.getText("sessionIdToAdd"));
                            requestSessionInfo(dtt);
                        }

                    }
                    // Every successful response reloads agenda data, which later arrives as loader
                    // 100034.
                    requestAgendaData();
                } else {
                    // The progress indicator was already hidden at the top of this case; this call
                    // repeats that.
                    hideProgress();
                    if (successObject.hasValue("errormessage"))
                        Snackbar.make(rootView, successObject.getText("errormessage"), Snackbar.LENGTH_LONG).show();
                }
                break;
            case 100032:
                // Reloads the stored row so the full check below reflects the latest sync.
                session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
                if (session.getText("isfull").equalsIgnoreCase("1")) {
                    TextView statusText = (TextView) statusContainer.getChildAt(0);
                    if (statusText != null) {
                        if (statusText.getText() != null) {
                            // A registered user is switched to the full state only when the first
                            // status label reads the registered text; other labels are left as
                            // they are.
                            if (statusText.getText().toString().equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_label_registered"))) {
                                showFullState(registerBtn, statusTextView, statusContainer, true);
                            }
                        }
                    }
                }
                break;
            case 100034:
                // The null check avoids touching the indicator before the view exists.
                if (progressBar != null) {
                    hideProgress();
                }
                // Sync the agenda state with the stored session row
                if (!StringUtil.isNullOrBlank(agendaIds)) {
                    List<DataRecord> filledList = DatabaseHelper.rawQueryAll(agendaIds);
                    // An empty result leaves the previous session and agenda flag in place.
                    if (filledList.size() > 0) {
                        session = filledList.get(0);
                        // A null or unrecognised flag keeps the current isInAgenda value.
                        if (session.getText("ismyagenda") != null) {
                            if (session.getText("ismyagenda").equalsIgnoreCase("0")) {
                                isInAgenda = false;
                            } else if (session.getText("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;
                            }
                        }
                    }
                }
                if (fromAgenda) {
                    // The agenda module url is refreshed on every agenda reload for later
                    // requests.
                    agendaUrl = LauncherModules.getModuleUrl("107", EventManager.getInstance().getEventId());
                    if (isInAgenda) {
                        starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                        starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
                    } else {
                        starImg.setImageDrawable(ViewUtils.tintDrawableMultiply(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        starImg.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
                    }
                }
                // Details are bound with an empty list, so they come from the session row rather
                // than extra records.
                bindDetails(new ArrayList<>());
                break;

        }
    }
}
