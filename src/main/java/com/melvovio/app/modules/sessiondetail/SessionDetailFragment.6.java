package com.melvovio.app.modules.sessiondetail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.viewmodel.CounterViewModel;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2<Object>, PollRefreshListener {
    CounterViewModel counterViewModel;
    private String cacheKey = AskQuestionStrings.attendeeRole;
    private boolean displayQuestions;
    private ImageView agendaStar;
    private boolean agendaDataRefreshed = false;

    /**
     * Binds one agenda row from a record. Every view is set on every branch because holders are
     * reused; the star and the row both get click listeners that use this record.
     */
    private void bindAgendaCell(SessionViewHolder holder, DataRecord record) {
        holder.nameView.setText(record.getText("name"));

        //Opacity 100
        holder.agendaSessionLayout.setAlpha(1.0f);

        // A premium session uses the event's premium background. Premium text colors are used only
        // when it also has an extra line; otherwise it keeps the normal text color.
        if (record.getText("premium") != null) {

            holder.agendaSessionLayout.setBackgroundColor(LocalizationUtil.getEventInt("premiumCellBgColor"));
            if (record.getText("extraline") != null) {
                holder.premiumExtraLineView.setVisibility(View.VISIBLE);
                holder.premiumExtraLineView.setText(record.getText("extraline"));
                holder.nameView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.locationView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.speakersView.setTextColor(LocalizationUtil.getEventInt("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker1, LocalizationUtil.getEventInt("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda1, LocalizationUtil.getEventInt("premiumCellTextColor")));
            } else {
                holder.premiumExtraLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.locationView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.speakersView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker, LocalizationUtil.getEventInt("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda, LocalizationUtil.getEventInt("textcolor")));
            }

        } else {
            holder.premiumExtraLineView.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            holder.nameView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.premiumExtraLineView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.dateTimeView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.locationView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.speakersView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_inline_speaker2, LocalizationUtil.getEventInt("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_location_agenda2, LocalizationUtil.getEventInt("textcolor")));
        }

        // A missing start or end time is passed on as empty; "h" is turned into ":" before
        // formatting as "HH:mm", and the event's time zone label is added at the end.
        String startTime = record.getTextOrDefault("starttime", "");
//Build time for agenda cell
        String time = StringUtils.joinWithSpace(
                TimeFormatter.formatTimeString(getActivity(), startTime.replace("h", ":"), "HH:mm"),
                "-",
                TimeFormatter.formatTimeString(getActivity(), record.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm"),
                DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId())
        );
        //Setting Time
        holder.dateTimeView.setText(time);

        // Sessions use "locationname" and meetings use "location"; a missing value hides the whole
        // location row, so a recycled holder never keeps the old text.
        if (record.getTextOrDefault("meeting", "0").equals("0")) {
            if (record.hasValue("locationname")) {
                holder.showLocation(record.getText("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (record.hasValue("location")) {
                holder.showLocation(record.getText("location"));
            } else {
                holder.hideLocation();
            }
        }

        if (record.getText("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(record.getText("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        //Agenda Star Changes
        if (record.getText("meetingstatus") == null) {
            // The star has four looks, set by premium or not and by "ismyagenda" being "1" or "0";
            // any other value falls through to the empty grey star with the "add" label.
            if (record.getText("premium") != null && record.getText("ismyagenda").equalsIgnoreCase("1")) {

                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled1,
                        LocalizationUtil.getEventInt("premiumCellTextColor")));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));

            } else if (record.getText("premium") != null && record.getText("ismyagenda").equalsIgnoreCase("0")) {

                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda,
                        ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));

            } else if (record.getText("premium") == null && record.getText("ismyagenda").equalsIgnoreCase("1")) {
                //Star in the theme's overlay color for non premium sessions when myagenda is 1
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda_filled, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_remove_agenda"));
            } else if (record.getText("premium") == null && record.getText("ismyagenda").equalsIgnoreCase("0")) {
                //Star Icon when myagenda is 0
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_add_agenda"));
            }
        } else {
            holder.starImage.setVisibility(View.GONE);
        }

        // Star visibility is set here, after its image, because the read-only setting and a
        // registration tag both override it; a tag shown below always hides the star.
        if (record.getText("meetingstatus") == null) {

            if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            //handle tag for agenda
            if (record.getText("registrationrequired").equalsIgnoreCase("1")
                    && AgendaSettings.getForCurrentEvent().isSessionRegistrationEnabled()) {
                if (!AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = record.getText("isfull").equalsIgnoreCase("1");
                    boolean isClosed = record.getText("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = record.getText("ismyagenda").equalsIgnoreCase("1");
                    // The old tag is removed first because the container is reused between
                    // bindings; otherwise tags would stack up.
                    holder.tagContainer.removeAllViews();
                    if (isFull) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.fullLabel, holder.fullLabelColor, holder.fullColor));
                    }
                    else if (isClosed) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.closedLabel, holder.closedLabelColor, holder.closedColor));
                    }
                    else if (isMyAgenda) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.registeredLabel, holder.registeredLabelColor, holder.registeredColor));
                    }
                    else if ((!isClosed) && (!isFull) && (!isMyAgenda)) {
                        holder.tagContainer.addView(new RoundedLabelView(getActivity(), holder.registrationRequiredLabel, holder.registrationRequiredLabelColor, holder.registrationRequiredColor));
                    }
                    else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }

        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }

        //onClick for agenda items
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Meetings and sessions open the same detail screen with different extras; only
                // sessions carry the current "myagenda" value.
                if (record.getText("meetingstatus") != null) {
                    Intent intent = new Intent();
                    intent.putExtra("id", record.getText("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("id", record.getText("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", record.getText("ismyagenda"));
                    Navigator.openWithType(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);

                }
            }
        });

        if (record.getText("meetingstatus") == null) {

            // The flag is captured when the cell is bound, not read at tap time; the rebind after
            // a change sets a new listener holding the new value.
            final boolean isMyAgenda = record.getText("ismyagenda").equalsIgnoreCase("1");

            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    prepareClickAction();
                    DataRecord agendaRecord = record;

                    String startDate = agendaRecord.getText("date");
                    String startTime = agendaRecord.getText("starttime");
                    String endTime = agendaRecord.getText("endtime");

                    // The stored times are rewritten from "HH:mm" to "HHhmm", and the part after
                    // the first "h" (the minutes) is passed to AgendaManager.formatTime with the
                    // rewritten time; for example, "09:30" becomes "09h30" with "30".
                    String convertStartTime = startTime.replace(":", "h");
                    String convertStartTimeparseForMeridiem = convertStartTime.split("h")[1];
                    String convertEndTime = endTime.replace(":", "h");
                    String convertEndTimeparseForMeridiem = convertEndTime.split("h")[1];

                    startTime = AgendaManager.formatTime(convertStartTime, convertStartTimeparseForMeridiem);
                    endTime = AgendaManager.formatTime(convertEndTime, convertEndTimeparseForMeridiem);

                    boolean isFullSession = agendaRecord.getText("isfull").equalsIgnoreCase("1");

                    //Store Agenda Local
                    if (AgendaSettings.getForCurrentEvent().isStoreLocally()) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else if (!isMyAgenda) {
                            if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed()
                                    && AgendaSettings.getForCurrentEvent().hasSessions(startDate, startTime, endTime)) {
                                List<DataRecord> agenda = AgendaSettings.getForCurrentEvent().getSessions(startDate, startTime, endTime);
                                confirmAgendaChange(agenda, true, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), agendaRecord);
                                return;
                            }
                            if (isFullSession) {
                                Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // The record is flagged as in my agenda before it is stored and
                            // rebound, so the rebind below draws the filled star and the "remove"
                            // content description.
                            agendaRecord.values.put("ismyagenda", "1");
                            addAgendaLocally(agendaRecord, false);
                            // Rebinding the same holder refreshes the star, the tag and the track
                            // colors in place; it also sets the click listeners again, so the next
                            // tap sees the new state.
                            bindAgendaCell(holder, agendaRecord);

                        } else {
                            List<DataRecord> sessionList = new ArrayList<>();
                            sessionList.add(agendaRecord);
                            // Removal always goes through a confirmation; the lone session is
                            // wrapped in a list because confirmAgendaRemoval takes a list of
                            // records.
                            confirmAgendaRemoval(sessionList, true, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), true, holder);
                        }
                    }
                    //Store Agenda Cloud
                    else if (DeviceUtils.isOnline(getActivity())) {
                        if (AgendaSettings.getForCurrentEvent().isMyAgendaReadOnly()) {
                            Snackbar.make(view, LocalizationUtil.getStringFromDb("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            clearPendingState();
                        } else if (Account.SessionStore.getUser(getActivity()) != null && Account.SessionStore.getUser(getActivity()).getText("id") != null) {
                            if (!isMyAgenda) {
                                if (!AgendaSettings.getForCurrentEvent().isParallelSessionsAllowed()
                                        && AgendaSettings.getForCurrentEvent().hasSessions(startDate, startTime, endTime)) {
                                    List<DataRecord> agenda = AgendaSettings.getForCurrentEvent().getSessions(startDate, startTime, endTime);
                                    confirmAgendaChange(agenda, false, LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev"), agendaRecord);
                                    // The pending state from prepareClickAction is cleared on
                                    // every cloud branch that ends without a request, so a later
                                    // tap is not blocked.
                                    clearPendingState();
                                    return;
                                }
                                if (isFullSession) {
                                    Snackbar.make(view, LocalizationUtil.getStringFromDb("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    clearPendingState();
                                    return;
                                }
                                agendaRecord.values.put("ismyagenda", "1");
                                // The record is marked before the request is sent, so the cell
                                // shows as added while the request is still in flight.
                                requestSessionInfo(agendaRecord);
                                bindAgendaCell(holder, agendaRecord);
                            } else {
                                List<DataRecord> sessionList = new ArrayList<>();
                                sessionList.add(agendaRecord);
                                confirmAgendaRemoval(sessionList, false, LocalizationUtil.getStringFromDb("agenda_remove_alert_message"), true, holder);
                            }
                        } else {
                            promptLogin();
                            clearPendingState();
                        }
                    } else {
                        Snackbar.make(view, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelInfo), Snackbar.LENGTH_LONG).show();
                    }
                    // These two steps run on every path that reaches the end, including read-only
                    // and offline, so the caller is told the agenda may have changed; the early
                    // returns skip them.
                    agendaDataRefreshed = true;
                    finishWithResult(true);
                }
            });
        }


        // The content height is measured with no limits so the row and the side line can be sized
        // to the taller of the content and the status column.
        holder.agendaSessionLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = holder.agendaSessionLayout.getMeasuredHeight();

        //Setting Tracks Color Image
        String trackArray[] = null;
        if (record.getText("trackscolor") != null) {
            String trackColor = record.getText("trackscolor");
            // "trackscolor" is a comma list of color strings, one per track dot; at most five are
            // shown and any extra entries are ignored.
            trackArray = trackColor.split(",");
        }
        List trackColorList = new LinkedList();
        if (trackArray != null && trackArray.length > 0) {
            trackColorList = new LinkedList(Arrays.asList(trackArray));
        }

        if (trackColorList.size() > 0) {
            int colorCode = ContextCompat.getColor(getActivity(), R.color.black);
            // Each branch sets the color of each dot it shows and hides the rest, so a recycled
            // holder does not keep dots from an earlier session.
            if (trackColorList.size() >= 5) {
                // A blank entry falls back to black; others are trimmed before Color.parseColor,
                // which throws IllegalArgumentException on a string it cannot parse.
                holder.track1Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.track4Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(3)) ? colorCode : Color.parseColor(((String) trackColorList.get(3)).trim())); //Track 4 Color
                holder.track5Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(4)) ? colorCode : Color.parseColor(((String) trackColorList.get(4)).trim())); //Track 5 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.VISIBLE);
                holder.trackImage5.setVisibility(View.VISIBLE);
            } else if (trackColorList.size() == 4) {
                holder.track1Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.track4Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(3)) ? colorCode : Color.parseColor(((String) trackColorList.get(3)).trim())); //Track 4 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.VISIBLE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 3) {
                holder.track1Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.track3Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(2)) ? colorCode : Color.parseColor(((String) trackColorList.get(2)).trim())); //Track 3 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.VISIBLE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 2) {
                holder.track1Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.track2Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(1)) ? colorCode : Color.parseColor(((String) trackColorList.get(1)).trim())); //Track 2 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.VISIBLE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else if (trackColorList.size() == 1) {
                holder.track1Circle.setColor(StringUtils.isNullOrBlank((String) trackColorList.get(0)) ? colorCode : Color.parseColor(((String) trackColorList.get(0)).trim())); //Track 1 Color
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.GONE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
                holder.trackImage5.setVisibility(View.GONE);
            } else {
                holder.track1Circle.setColor(ContextCompat.getColor(getActivity(), R.color.grey));   //if no color array
                holder.trackImage1.setVisibility(View.VISIBLE);
                holder.trackImage2.setVisibility(View.GONE);
                holder.trackImage3.setVisibility(View.GONE);
                holder.trackImage4.setVisibility(View.GONE);
            }

        } else {
            // With no track colors, a single grey dot is shown so the timeline still has a marker.
            holder.track1Circle.setColor(ContextCompat.getColor(getActivity(), R.color.grey));   //if no color array
            holder.trackImage1.setVisibility(View.VISIBLE);
            holder.trackImage2.setVisibility(View.GONE);
            holder.trackImage3.setVisibility(View.GONE);
            holder.trackImage4.setVisibility(View.GONE);
            holder.trackImage5.setVisibility(View.GONE);
        }

        // Only the border layer of the first dot's layer drawable is painted white; this needs
        // trackImage1 to hold a LayerDrawable with that layer id, or the casts fail.
        GradientDrawable drawable1 = (GradientDrawable) ((LayerDrawable) holder.trackImage1.getDrawable()).findDrawableByLayerId(R.id.track_border_circle);
        drawable1.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        holder.statusContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height1 = holder.statusContainer.getMeasuredHeight();

        // The row uses the larger of the content height and the status column height; for example,
        // content 120 and status 90 give a row of 165 and a side line of 150.
        if (height > height1) {
            height1 = height;
        }

        holder.agendaSessionLayout.getLayoutParams().height = height1 + 45; // Total row height
        holder.sideLine.getLayoutParams().height = height1 + 30;    // housing line
        holder.sideLine.setBackground(ViewUtils.loadIconDrawable(1724697804)); // ARGB 0x66CCCCCC
        holder.sideLine.requestLayout();

        // For meetings, the status column is hidden and the side line is sized again from the
        // meeting icon or the content height, whichever is taller, plus the same 30.
        if (record.getText("meetingstatus") != null) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_timeline_meeting, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            holder.statusContainer.setVisibility(View.GONE);
            holder.meetingImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height2 = holder.meetingImage.getMeasuredHeight();

            if (height > height2) {
                height2 = height;
            }
            ViewGroup.LayoutParams param = holder.sideLine.getLayoutParams();
            param.height = height2 + 30;
            holder.sideLine.requestLayout();

        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.statusContainer.setVisibility(View.VISIBLE);
        }
    }


}
