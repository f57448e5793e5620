/*
 * Shows a list of event records as cards in a RecyclerView, each with name, date range, a live
 * badge, a cover image or fallback colour, and an icon or initials. Live status compares
 * eight-digit yyyyMMdd integers: the constructor fixes today once, and parseDate strips dashes
 * from stored dates so both sides share that form. In delete mode each card gets a delete button
 * that resets the event's stored fields, removes its launchers rows and then calls the listener.
 * The adapter itself never removes items from the list, so refreshing is left to the listener.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LoopdEventCardAdapter extends RecyclerView.Adapter<LoopdEventCardAdapter.CardViewHolder>
{
	/**
	 * Held by reference and read on every bind; setEvents swaps it without notifying.
	 */
	private List<DataRecord> events;
	private Context context;
	/**
	 * Read on every bind; the enable and disable methods flip it and call notifyDataSetChanged so
	 * every visible card rebinds with or without its button.
	 */
	private boolean showDeleteButtons = false;
	private OnDeleteListener deleteListener;

	public void disableDeleteMode()
	{
		showDeleteButtons = false;
		notifyDataSetChanged();
	}

	public void enableDeleteMode()
	{
		showDeleteButtons = true;
		notifyDataSetChanged();
	}

	public interface OnDeleteListener {
		void onDelete();
	}

	/**
	 * Current date as a yyyyMMdd integer, computed once in the constructor, so an adapter that
	 * lives past midnight keeps the earlier day.
	 */
	int today;

	public LoopdEventCardAdapter(Context context, List<DataRecord> events, OnDeleteListener deleteListener)
	{
		super();
		this.events = events;
		this.context = context;
		this.deleteListener = deleteListener;

		LocalizationUtil.getStringFromDb("homescreen_label_live");

		Calendar calendar = Calendar.getInstance();
		// The yyyyMMdd pattern orders like the calendar, so plain integer comparison of two dates
		// is enough.
		today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime()));
	}

	@Override
	public int getItemCount()
	{
		return events.size();
	}

    /**
     * Returns the index of the first event whose range includes today, with both ends inclusive;
     * with no match, or with an empty list, it returns 0.
     */
    public int findLiveEventIndex()
    {
        if (events.size() == 0) return 0;
        
        int liveEventPosition = 0;
        for (int i = 0; i < events.size(); i++) {

            DataRecord event = events.get(i);
            // A missing date defaults to "0", which parses to 0, so a missing start always passes
            // the start test and a missing end always fails the end test.
            int dateFrom = parseDate(event.getTextOrDefault("datefrom", "0"));
            int dateTo = parseDate(event.getTextOrDefault("dateto", "0"));

            if (dateFrom <= today && dateTo >= today) {
                liveEventPosition = i;
                break;
            }
        }

        if (liveEventPosition == -1) liveEventPosition = 0;
        return liveEventPosition;
    }

	@Override
	public void onBindViewHolder(final CardViewHolder holder, int position)
	{
		final DataRecord event = events.get(position);

		// The id is kept on the holder so the click listeners read whatever event the recycled
		// holder is currently bound to.
		holder.eventId = event.getText("id");


		holder.cardView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(LoopdEventCardAdapter.this.context != null)
				{
					if(holder.eventId != null)
					{
                        EventOpener.openEvent(context, holder.eventId, false);
					}
				}
			}
		});

		// Hieronder wordt alles opgemaakt
		
		holder.nameView.setText(event.getText("name"));
		holder.dateView.setText(StringUtil.formatDateRange(context, event.getText("datefrom"),	event.getText("dateto")));

		int dateFrom = parseDate(event.getTextOrDefault("datefrom", "0"));
		int dateTo = parseDate(event.getTextOrDefault("dateto", "0"));

		// Both bounds are inclusive, so an event whose start and end are equal is live only on
		// that one day.
		if (dateFrom <= today && today <= dateTo) {
			holder.liveLabel.setText(LocalizationUtil.getStringFromDb("homescreen_label_live"));
			holder.liveContainer.setVisibility(View.VISIBLE);
		} else {
			holder.liveContainer.setVisibility(View.GONE);
		}

		if(event.hasValue("eventcoverphoto"))
		{
			ImageUtil.showImage(holder.iconBackground, event.getText("eventcoverphoto"));
		}
		else
		{
			// Clears any image left by an earlier binding of this recycled view so the background
			// colour shows through.
			holder.iconBackground.setImageResource(0);

			int color = ControlText.getControlIntForApp("buttonBackgroundColor", event.getText("appid"), event.getText("id"));
			holder.iconBackground.setBackgroundColor(color);
		}

		if(event.hasValue("imageurl"))
		{
			holder.initialView.setVisibility(View.GONE);
			holder.iconView.setVisibility(View.VISIBLE);
			ImageUtil.showImage(holder.iconView, event.getText("imageurl"));
		}
		else
		{
			holder.iconView.setVisibility(View.GONE);
			holder.initialView.setVisibility(View.VISIBLE);

			String initial = DensityUtils.getInitials(event.getText("name")).toUpperCase();
			if(!StringUtil.isNullOrBlank(initial))
			{
				holder.initialView.setText(initial);
				holder.initialView.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
			}
		}

		// Loads the alpha animation again on every bind.
		holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));


		// The listener is set again on each bind so it always captures the current holder.
		if (showDeleteButtons) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setContentDescription(LocalizationUtil.getStringFromDb("general_action_delete"));
			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// The events row is kept: only its timestamp and datafromgeteventcall columns
					// are set to "0", matched by the bound id.
					ContentValues contentValues = new ContentValues();
					contentValues.put("timestamp", "0");
					contentValues.put("datafromgeteventcall", "0");
					DatabaseHelper.updateWhereArgs("events", contentValues, "id = ?", new String[]{ holder.eventId });

					// Removes every launchers row whose eventid matches the bound event.
					DatabaseHelper.deleteRows("launchers", "eventid", holder.eventId);

					if (deleteListener != null)
						deleteListener.onDelete();
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cell_loopd_event_card, parent, false);

		return new CardViewHolder(itemView);
	}

	/**
	 * Removes every dash and parses the rest; any other non-digit character makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private int parseDate(String date)
	{
		return Integer.parseInt(date.replace("-", ""));
	}

	/**
	 * Caches the card's child views once per inflated layout so binding avoids repeated lookups.
	 */
	public static class CardViewHolder extends RecyclerView.ViewHolder
	{
		CardView cardView;
		TextView dateView, nameView, liveLabel;
		ImageView iconView, liveIndicator, iconBackground, deleteButton;
		TextView initialView;
		String eventId;
		LinearLayout liveContainer;
		
		public CardViewHolder(View itemView)
		{
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.card_view);
			dateView = (TextView) itemView.findViewById(R.id.event_date);
			nameView = (TextView) itemView.findViewById(R.id.event_name);
			liveLabel = (TextView) itemView.findViewById(R.id.event_live_label);
			iconView = (ImageView) itemView.findViewById(R.id.event_icon);
			initialView = (TextView) itemView.findViewById(R.id.tv_initial);
			liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
			iconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
			liveContainer = (LinearLayout) itemView.findViewById(R.id.event_live);
			deleteButton = (ImageView) itemView.findViewById(R.id.event_delete);
		}
	}

	/**
	 * Does not notify the adapter; the caller must trigger a refresh.
	 */
	public void setEvents(List<DataRecord> events)
	{
		this.events = events;
	}

}
