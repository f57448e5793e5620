/*
 * Shows events as timeline cards with name, date range, a venue name, and a cover image or
 * fallback colour. On each bind it looks up the event's first venue row in the database. Tapping a
 * card starts LoopdSplashActivity with the event id and a flag marking that it came from the event
 * list. The live label text is set on every card here, with no date check.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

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

public class LoopdTimelineAdapter extends RecyclerView.Adapter<LoopdTimelineAdapter.TimelineViewHolder>
{
	List<DataRecord> events;
	private Context context;
	

	public LoopdTimelineAdapter(Context context, List<DataRecord> events)
	{
		super();
		this.events = events;
		this.context = context;

		Calendar calendar = Calendar.getInstance();
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime()));
	}

	@Override
	public int getItemCount()
	{
		return events.size();
	}

	@Override
	public void onBindViewHolder(final TimelineViewHolder holder, int position)
	{

		final DataRecord event = events.get(position);
		// A database query runs on every bind; null means the event has no venue row, and the
		// location line is then hidden.
		DataRecord venue = DatabaseHelper.getFirstRow("venues", "eventid", event.getText("id"));

		// Stored on the holder so the click listener uses the id of the event currently bound to
		// this recycled view.
		holder.eventId = event.getText("id");


		holder.cardView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(LoopdTimelineAdapter.this.context != null)
				{
					if(holder.eventId != null)
					{
						// The activity reads the eventid extra and the fromEventListExtra flag,
						// which is always true on this path.
						Intent intent = new Intent(LoopdTimelineAdapter.this.context, LoopdSplashActivity.class);
						intent.putExtra(LoopdSplashActivity.fromEventListExtra, true);
						intent.putExtra("eventid", holder.eventId);
						LoopdTimelineAdapter.this.context.startActivity(intent);
					}
				}
			}
		});

		// Hieronder wordt alles opgemaakt
		
		holder.nameView.setText(event.getText("name"));
		holder.dateView.setText(StringUtil.formatDateRange(context, event.getText("datefrom"),	event.getText("dateto")));

		// Visibility is set in both branches because a recycled view may still show the previous
		// event's location.
		if(venue != null && venue.hasValue("name"))
		{
			holder.locationWrapper.setVisibility(View.VISIBLE);
			holder.locationView.setText(venue.getText("name"));
		}
		else
		{
			holder.locationWrapper.setVisibility(View.GONE);
		}

		if(event.hasValue("eventcoverphoto"))
		{
			ImageUtil.showImage(holder.iconBackground, event.getText("eventcoverphoto"));
		}
		else
		{
			// The fallback colour comes from the buttonBackgroundColor control value, resolved
			// with the event's appid and id.
			int color = ControlText.getControlIntForApp("buttonBackgroundColor", event.getText("appid"), event.getText("id"));
			holder.iconBackground.setBackgroundColor(color);
		}

		holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));

		// Only the text is set here; this adapter never changes the label's visibility.
		holder.liveLabel.setText(LocalizationUtil.getStringFromDb("homescreen_label_live"));
	}

	@Override
	public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cell_loopd_event_card_timeline, parent, false);

		return new TimelineViewHolder(itemView);
	}

	/**
	 * Looks up the timeline layout's views once per inflated item.
	 */
	public static class TimelineViewHolder extends RecyclerView.ViewHolder
	{
		CardView cardView;
		TextView dateView, nameView, locationView, liveLabel;
		ImageView iconBackground, liveIndicator;
		LinearLayout locationWrapper;
		String eventId;

		public TimelineViewHolder(View itemView)
		{
			super(itemView);

			cardView = (CardView) itemView.findViewById(R.id.card_view);
			dateView = (TextView) itemView.findViewById(R.id.event_date);
			nameView = (TextView) itemView.findViewById(R.id.event_name);
			locationView = (TextView) itemView.findViewById(R.id.event_location);
			iconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
			liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
			locationWrapper = (LinearLayout) itemView.findViewById(R.id.event_location_wrapper);
			liveLabel = (TextView) itemView.findViewById(R.id.event_live_label);
		}
	}

}
