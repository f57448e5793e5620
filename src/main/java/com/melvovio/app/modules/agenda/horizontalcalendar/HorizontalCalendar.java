package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A horizontal strip of days between two dates, shown in a HorizontalCalendarView. Only the
 * enabled days can be tapped; a tap selects the day and tells the DateSelectionListener.
 * Selecting a day from code (scrollTo, selectToday) does not call the listener.
 */
public class HorizontalCalendar {

    /**
     * Collects the range, the number of days visible at a time, the look (configure()), the
     * selected day and the enabled days, then build() fills the view.
     */
    public static class Builder {
        private final View rootView;
        private final int viewId;
        private Calendar start;
        private Calendar end;
        private int daysToShow = 7;
        private Calendar selectedDate;
        private Calendar[] enabledDates;
        private final HorizontalCalendarConfig config = new HorizontalCalendarConfig(this);

        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
        }

        public Builder setRange(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder setDaysToShow(int daysToShow) {
            this.daysToShow = daysToShow;
            return this;
        }

        public HorizontalCalendarConfig configure() {
            return config;
        }

        public Builder setSelectedDate(Calendar date) {
            this.selectedDate = date;
            return this;
        }

        /**
         * Only these days can be selected; without the call every day of the range can.
         */
        public Builder setEnabledDates(Calendar[] dates) {
            this.enabledDates = dates;
            return this;
        }

        public Builder setSelectedTextColor(int color) {
            config.setSelectedTextColor(color);
            return this;
        }

        public HorizontalCalendar build() {
            HorizontalCalendarView view = (HorizontalCalendarView) rootView.findViewById(viewId);
            Calendar first = start != null ? start : Calendar.getInstance();
            Calendar last = end != null ? end : first;
            return new HorizontalCalendar(view, first, last, Math.max(1, daysToShow), config,
                    enabledDates, selectedDate);
        }
    }

    private final HorizontalCalendarView view;
    private final HorizontalCalendarConfig config;
    private final int daysToShow;
    private final List<Calendar> days = new ArrayList<>();
    private Set<String> enabledKeys;
    private int selectedPosition = -1;
    private CalendarEvents.DateSelectionListener listener;
    private final DayAdapter adapter = new DayAdapter();

    private HorizontalCalendar(HorizontalCalendarView view, Calendar start, Calendar end, int daysToShow,
                               HorizontalCalendarConfig config, Calendar[] enabledDates, Calendar selectedDate) {
        this.view = view;
        this.config = config;
        this.daysToShow = daysToShow;

        Calendar day = startOfDay(start);
        Calendar last = startOfDay(end);
        while (!day.after(last)) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (enabledDates != null) {
            enabledKeys = new HashSet<>();
            for (Calendar date : enabledDates) {
                enabledKeys.add(key(date));
            }
        }

        if (config.dividersVisible) {
            view.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.HORIZONTAL));
        }
        view.setAdapter(adapter);
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (listener != null) {
                    listener.onScrolled();
                }
            }
        });
        if (selectedDate != null) {
            scrollTo(selectedDate, true);
        }
    }

    public void setOnDateSelectedListener(CalendarEvents.DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the day and brings it into view; immediate skips the scroll animation. A day
     * outside the range changes nothing.
     */
    public void scrollTo(Calendar date, boolean immediate) {
        int position = positionOf(date);
        if (position < 0) {
            return;
        }
        select(position);
        if (immediate) {
            view.scrollToPosition(position);
        } else {
            view.smoothScrollToPosition(position);
        }
    }

    public void selectToday(boolean immediate) {
        scrollTo(Calendar.getInstance(), immediate);
    }

    private void select(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0) {
            adapter.notifyItemChanged(previous);
        }
        adapter.notifyItemChanged(position);
    }

    private int positionOf(Calendar date) {
        String key = key(date);
        for (int i = 0; i < days.size(); i++) {
            if (key(days.get(i)).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isEnabled(Calendar date) {
        return enabledKeys == null || enabledKeys.contains(key(date));
    }

    private static String key(Calendar date) {
        return DateFormat.format("yyyy-MM-dd", date).toString();
    }

    private static Calendar startOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private class DayAdapter extends RecyclerView.Adapter<DayHolder> {

        @NonNull
        @Override
        public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            cell.setPadding(0, padding, 0, padding);
            // daysToShow cells share the strip's width; before the first layout the cells wrap
            // their text.
            int width = parent.getWidth() > 0 ? parent.getWidth() / daysToShow : ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView header = new TextView(parent.getContext());
            header.setGravity(Gravity.CENTER);
            TextView dayText = new TextView(parent.getContext());
            dayText.setGravity(Gravity.CENTER);
            dayText.setTextSize(18);
            cell.addView(header);
            cell.addView(dayText);
            return new DayHolder(cell, header, dayText);
        }

        @Override
        public void onBindViewHolder(@NonNull DayHolder holder, int position) {
            final Calendar day = days.get(position);
            boolean enabled = isEnabled(day);
            boolean selected = position == selectedPosition;
            boolean today = key(day).equals(key(Calendar.getInstance()));

            holder.header.setText(DateFormat.format(config.headerFormat, day));
            holder.header.setVisibility(config.headerVisible ? View.VISIBLE : View.GONE);
            holder.dayText.setText(DateFormat.format(config.dayFormat, day));
            holder.itemView.setContentDescription(DateFormat.format(config.weekdayFormat, day) + " "
                    + DateFormat.format(config.dayFormat, day));

            int textColor = selected ? config.selectedTextColor : (today ? config.todayTextColor : config.textColor);
            holder.header.setTextColor(textColor);
            holder.dayText.setTextColor(textColor);
            holder.itemView.setBackgroundColor(selected ? config.selectedBackgroundColor : Color.TRANSPARENT);
            holder.itemView.setAlpha(enabled ? 1f : 0.3f);
            holder.itemView.setEnabled(enabled);
            holder.itemView.setOnClickListener(!enabled ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tapped = holder.getAdapterPosition();
                    if (tapped == RecyclerView.NO_POSITION) {
                        return;
                    }
                    select(tapped);
                    if (listener != null) {
                        listener.onDateSelected((Calendar) days.get(tapped).clone(), tapped);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    private static class DayHolder extends RecyclerView.ViewHolder {
        final TextView header;
        final TextView dayText;

        DayHolder(View itemView, TextView header, TextView dayText) {
            super(itemView);
            this.header = header;
            this.dayText = dayText;
        }
    }
}
