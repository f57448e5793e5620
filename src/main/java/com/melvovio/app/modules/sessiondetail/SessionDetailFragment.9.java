package com.melvovio.app.modules.sessiondetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;
import dataloader.support.content.DataLoader;
import dataloader.support.manager.DataLoaderManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        DataLoaderManager.Callbacks<Object>,
        PollRefreshListener {

    private TextView unregisterView;
    private int titleBackgroundColor;
    private ImageView agendaStar;
    private LinearLayout actionsLayout;
    private TextView registerView;
    private LinearLayout infoContainer;
    private boolean isInAgenda;
    private boolean fromAgenda;
    private int titleFontColor;
    private boolean canRegister;
    CounterViewModel counterViewModel;
    private volatile String sessionId;
    DataRecord session;
    View rootView;
    private String selectedMode = AskQuestionStrings.DEFAULT_MODE;
    private int fullColor = Color.rgb(231, 76, 60);

    private void bindDetails(List<String> imagesLinks) {

        TextView registerLabel;
        final TextView unregisterLabel;
        Button registerButton;
        Button unregisterButton;
        final Button registerClickButton;
        final Button unregisterClickButton;
        RelativeLayout infoRelativeContainer;
        final PersonalProgramManager personalProgramManager = new PersonalProgramManager(getActivity(), rootView,
                PersonalProgramManager.PersonalProgramItemType.session, sessionId, session.getText("eventid"));

        // Is it possible to register for this session?
        canRegister = session.getTextOrDefault("registrationrequired", "").equals("1") &&
                AgendaSettings.getInstance().isSessionRegistrationEnabled();

        // If it isn't possible, the column containing the register button should be hidden.
        if ((personalProgramManager.isEditable() && canRegister) || (fromAgenda && canRegister)) {
            final Context context = getContext();

            // Two layouts exist for the registration area; the one not in use is hidden so only
            // one container is ever visible.
            if (fromAgenda) {
                infoRelativeContainer = rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                infoRelativeContainer = rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);

            }

            infoRelativeContainer.setVisibility(View.VISIBLE);
            infoContainer = rootView.findViewById(R.id.tag_container);

            // The same view serves as both label and button, so colouring the label in the
            // non-agenda branch also colours the button text.
            if (fromAgenda) {
                registerLabel = registerButton = rootView.findViewById(R.id.session_register_button);
            } else {
                registerLabel = registerButton = rootView.findViewById(R.id.session_register_button_prev);
            }

            if (fromAgenda) {
                unregisterLabel = unregisterButton = rootView.findViewById(R.id.session_unregister_button);
            } else {
                unregisterLabel = unregisterButton = rootView.findViewById(R.id.session_unregister_button_prev);
            }

            registerView = registerButton;
            unregisterView = unregisterButton;

            if (fromAgenda) {
                infoRelativeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                infoContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            titleFontColor = LocalizationUtil.getEventInt("titleFontColor");
            titleBackgroundColor = LocalizationUtil.getEventInt("titleBackgroundColor");

            // The agenda layout casts the button backgrounds to GradientDrawable, so those buttons
            // must keep a shape drawable background or this throws ClassCastException.
            if (fromAgenda) {
                GradientDrawable registerActionButtonDrawable = (GradientDrawable) registerButton.getBackground();
                GradientDrawable unregisterActionButtonDrawable = (GradientDrawable) unregisterButton.getBackground();

                registerButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
                registerActionButtonDrawable.setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                unregisterButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
                unregisterActionButtonDrawable.setColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
                registerButton.setTypeface(null, Typeface.BOLD);
                unregisterButton.setTypeface(null, Typeface.BOLD);

            } else {
                registerLabel.setTextColor(titleBackgroundColor);
                unregisterLabel.setTextColor(titleBackgroundColor);

                registerButton.setBackgroundColor(titleFontColor);
                unregisterButton.setBackgroundColor(titleFontColor);
            }

            // Registration state is read from the local persprog table: any row with this session
            // id counts as registered, whatever the count.
            int count = DatabaseHelper.countRowsWhere("persprog", "sessionid", sessionId);
            boolean isRegistered = count > 0;


            DataRecord sessionM = session;

            // Alter the button if the session is full or closed
            boolean isClosed = sessionM.getTextOrDefault("isclosed", "").equals("1");
            boolean isFull = sessionM.getTextOrDefault("isfull", "").equals("1");

            registerButton.setText(LocalizationUtil.getStringFromDb("session_action_register"));
            unregisterButton.setText(LocalizationUtil.getStringFromDb("session_action_unregister"));

            // Implement on click listener for register button
            registerClickButton = registerButton;
            // In the agenda layout both buttons route to the same handler; the other layout calls
            // the manager directly, after an online check, and shows a generic error toast when
            // offline.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fromAgenda) {
                        handleAgendaRegisterTap();
                    } else {
                        if (DeviceUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            // The loading dialog is shown before the request and passed to the
                            // manager along with the handlers, which are expected to dismiss it.
                            personalProgramManager.register(registerClickButton, successHandler,
                                    errorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Implement on click listener for unregister button
            unregisterClickButton = unregisterButton;
            unregisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fromAgenda) {
                        handleAgendaRegisterTap();
                    } else {
                        if (DeviceUtils.isOnline(getContext())) {
                            loadingDialog.show();
                            // Unregistering goes through toggleAndRefresh instead of a dedicated
                            // unregister call.
                            personalProgramManager.toggleAndRefresh(unregisterClickButton, successHandler,
                                    errorHandler, loadingDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });


            // The agenda layout has its own registration controls, so the star and the action bar
            // are hidden here.
            if (fromAgenda) {
                agendaStar.setVisibility(View.GONE);
                actionsLayout.setVisibility(View.GONE);
                // The full label is added before the state branches, so it appears whether or not
                // the session is already in the agenda.
                if (isFull) {
                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_full");
                    infoContainer.addView(new RoundedLabelView(context, text, fullColor, fullColor, true));

                }
                // In the agenda layout, a session already in the agenda goes to showFullState
                // regardless of the closed flag; only sessions not in the agenda consult isFull
                // and isClosed here.
                if (isInAgenda) {
                    showFullState(registerButton, unregisterButton, infoContainer, isFull);

                } else if (isFull || isClosed) {
                    if (isFull && isClosed) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if (isFull || isClosed) {

                        // isInAgenda is always false on this branch, so a full session here always
                        // hides the unregister button.
                        if (isFull) {
                            if (isInAgenda) {
                                unregisterButton.setVisibility(View.VISIBLE);
                            } else {
                                unregisterButton.setVisibility(View.GONE);
                            }
                        }
                        registerButton.setVisibility(View.GONE);
                    }

                } else {
                    showRegistrationRequired(registerButton, unregisterButton, infoContainer);
                }

                // A read-only personal agenda overrides every state chosen above, so this must run
                // last to hide both buttons and the labels.
                if (((AgendaSettings.getInstance()).isMyAgendaReadOnly())) {
                    unregisterButton.setVisibility(View.GONE);
                    registerButton.setVisibility(View.GONE);
                    infoContainer.setVisibility(View.GONE);
                }


            } else {
                // Show labels on top of the register button
                if (isFull) {

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_full");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));
                }

                if (isClosed) {
                    String text = LocalizationUtil.getStringFromDb("session_label_closed");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                }

                // Set visibility to right button and add a label based on status
                if (isRegistered) {

                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.VISIBLE);

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_registered");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                } else if (!isFull && !isClosed) {

                    registerButton.setVisibility(View.VISIBLE);
                    unregisterButton.setVisibility(View.GONE);

                    String text = LocalizationUtil.getStringFromDb
                            ("session_label_registrationrequired");
                    infoContainer.addView(new RoundedLabelView(context, text, titleFontColor, titleBackgroundColor));

                } else {
                    // Full or closed, cannot register
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.GONE);

                }
            }


        } else {
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);

        }

        final ViewPager mPager = rootView.findViewById(R.id.viewerpager);
        // The session's own imageurl goes first so it is the first page, followed by any extra
        // images stored as metavalues for this session.
        if (session.hasValue("imageurl") && !fromAgenda) {
            imagesLinks.add(session.getText("imageurl"));
            // Quotes in the id are doubled so they cannot break out of the SQL literal
            String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '"
                    + String.valueOf(sessionId).replace("'", "''") + "'";

            List<DataRecord> imageLinkData = DatabaseHelper.rawQueryAll(query);

            for (DataRecord data : imageLinkData) {
                imagesLinks.add(data.getText("value"));
            }

            if (!fromAgenda) {
                FragmentActivity activity = getActivity();
                ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(activity, imagesLinks, ((LinearLayout) rootView.findViewById(R.id.pager)), ImageView.ScaleType.FIT_CENTER);
                mPager.setAdapter(imagePagerAdapter);

            }
        }

        // The pager is hidden when no image links were collected, which also covers sessions
        // without an imageurl, since metavalue images are only loaded alongside it.
        if (imagesLinks.size() == 0 || fromAgenda) {
            mPager.setVisibility(View.GONE);

        }

        // The date is shown only when present and not the "00/00/0000" placeholder; an unparsable
        // value falls back to the current date rather than hiding the label.
        if (session.hasValue("date") && !session.getTextOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            Date date;
            try {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getText("date"));

            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }

            ViewUtils.setLabelOrHide(R.id.date, TimeFormatter.formatDate(getActivity(), date), rootView);
        }

        // Sessions whose start or end is stored as this epoch value, or whose date is the
        // placeholder, are treated as having no schedule, so both the time and date rows are
        // hidden even if the date block above has just filled the date label.
        if (session.getTextOrDefault("startdate", "").equals("1970-01-01 01:00:00")
                || session.getTextOrDefault("enddate", "").equals("1970-01-01 01:00:00")
                || session.getTextOrDefault("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hideView(com.facebook.stetho.R.id.time, rootView);
            ViewUtils.hideView(R.id.date, rootView);

        } else {


            // Start and end times are stored with "h" as the separator (for example "14h30"), so
            // it is turned into ":" before being formatted as "HH:mm"; the result reads like
            // "14:30 - 15:45" followed by the event's time zone label.
            String timeString = session.getTextOrDefault("starttime", "").replace("h", ":");
            timeString = TimeFormatter.formatTimeString(getActivity(), timeString, "HH:mm");
            timeString += " - ";
            timeString += TimeFormatter.formatTimeString(getActivity(), session.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm");
            timeString += " ";
            timeString += DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId());
            ViewUtils.setLabelOrHide(com.facebook.stetho.R.id.time, timeString, rootView);

        }
        LinearLayout header = rootView.findViewById(R.id.header);
        if (fromAgenda) {
            TextView nameText = rootView.findViewById(R.id.name);
            nameText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            TextView dateText = rootView.findViewById(R.id.date);
            dateText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            TextView timeText = rootView.findViewById(com.facebook.stetho.R.id.time);
            timeText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            header.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            nameText.setTextSize(18);
            nameText.setGravity(Gravity.CENTER);
            dateText.setPadding(0, 0, 16, 0);
            timeText.setPadding(16, 0, 0, 0);
            // These values are Gravity.END and Gravity.START, placing date and time against each
            // other around the centre.
            dateText.setGravity(8388613); // Gravity.END
            timeText.setGravity(8388611); // Gravity.START
            dateText.setTextSize(13);
            timeText.setTextSize(13);

            // The filled star means the session is in the agenda and its description offers
            // removal; the empty grey star offers adding it.
            if (isInAgenda) {
                agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(),
                        R.drawable.ic_star_filled,
                        LocalizationUtil.getEventInt("actionImageOverlayColor")));
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));


            } else {

                agendaStar.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(),
                        R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));


            }
            agendaStar.setOnClickListener(this);

        } else {
            ((TextView) rootView.findViewById(R.id.name)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) rootView.findViewById(com.facebook.stetho.R.id.time)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            header.setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));

        }

    }
    @Override
    public void onDataLoaded(DataLoader<Object> loader) {

    }


}
