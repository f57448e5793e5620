package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.Separator;
import com.melvovio.mkusapp300000470.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a generic list (despite the name it is used for sessions, leads, messages, groups,
 * check-ins and people alike): an id and up to four lines of text, an image, and the flags the
 * lists set on it. The texts are given in display order: title, subtitle, detail and, in the
 * six-text form, a time shown at the right. A row read from the database also keeps that row's
 * columns, which it holds as a DataRecord.
 */
public class Attendee extends DataRecord {

    /**
     * Ticked in a list with check boxes.
     */
    public boolean checked;
    /**
     * Shown with the premium colours, e.g. a sponsored session.
     */
    public boolean highlighted;
    /**
     * Shown with the premium colours; set from a premium column.
     */
    public boolean premium;
    /**
     * The group's "childcount:N" text, empty for rows that are not groups.
     */
    public String childCountInfo = "";

    private final String id;
    private final String title;
    private final String subtitle;
    private final String detail;
    private final String time;
    private final String imageUrl;
    private final int icon;

    private String firstName;
    private String lastName;
    private String company;
    private String country;

    private String searchKey;
    private String searchText;
    private String tags;
    private String colorHex;
    private boolean header;
    private final List<View> labels = new ArrayList<>();

    /**
     * @param id       the row's id; rows of mixed lists use "type:id", e.g. "messages:12"
     * @param imageUrl image shown in the row, or null for none
     */
    public Attendee(String id, String title, String subtitle, String detail, String imageUrl) {
        this(id, 0, title, subtitle, detail, null, imageUrl);
    }

    /**
     * @param time text shown at the right of the row, e.g. "5 min ago"
     */
    public Attendee(String id, String title, String subtitle, String detail, String time, String imageUrl) {
        this(id, 0, title, subtitle, detail, time, imageUrl);
    }

    /**
     * @param icon drawable shown instead of an image, 0 for none
     */
    public Attendee(String id, int icon, String title, String subtitle, String detail, String imageUrl) {
        this(id, icon, title, subtitle, detail, null, imageUrl);
    }

    private Attendee(String id, int icon, String title, String subtitle, String detail, String time, String imageUrl) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.time = time;
        this.imageUrl = imageUrl;
    }

    /**
     * Rows are the same only when they are the same object, whatever columns they hold, so a list
     * removes exactly the row it is given.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String getId() {
        return id;
    }

    /**
     * The id under which lists store and compare the row ("type:id" in mixed lists).
     */
    public String getKey() {
        return id;
    }

    public String getGuid() {
        return id;
    }

    /**
     * The part of the id before the first ':' ("messages" of "messages:12"), or the id itself when
     * it is a bare kind such as the check-in list's "event" and "session". A row of one item (an id
     * that is not a bare word, e.g. a session of the check-in day pages) answers its title, which
     * the screen it opens shows.
     */
    public String getType() {
        if (id == null) {
            return null;
        }
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(0, colon) : id.matches("[A-Za-z]+") ? id : title;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The row's time text: the right-hand time when one was given, else the subtitle, where
     * session rows carry their "09:00 - 10:00" range.
     */
    public String getTime() {
        return time != null ? time : subtitle;
    }

    /**
     * Session rows carry their speaker names as the detail line.
     */
    public String getSpeakers() {
        return detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Person rows are built as (id, first name, last name, company, image), so the name parts fall
     * back to those texts until populateFrom sets them.
     */
    public String getFirstName() {
        return firstName != null ? firstName : title;
    }

    public String getLastName() {
        return lastName != null ? lastName : subtitle;
    }

    public String getCompany() {
        return company != null ? company : detail;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Fills the person fields from a database row; each argument after the record names the column
     * to read. Function, e-mail, phone and metadata are not shown but make the row findable by
     * them.
     */
    public void populateFrom(DataRecord record, String firstNameColumn, String lastNameColumn, String companyColumn,
                             String countryColumn, String functionColumn, String emailColumn, String phoneColumn,
                             String metaDataColumn) {
        firstName = record.getText(firstNameColumn);
        lastName = record.getText(lastNameColumn);
        company = record.getText(companyColumn);
        country = record.getText(countryColumn);

        StringBuilder extra = new StringBuilder();
        for (String column : new String[]{functionColumn, emailColumn, phoneColumn, metaDataColumn}) {
            if (record.hasValue(column)) {
                extra.append(' ').append(record.getText(column));
            }
        }
        searchText = (searchText == null ? "" : searchText) + extra;
    }

    /**
     * Text the search field matches besides the shown texts.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * More text the search field matches, e.g. a lead's scanned code and scanner names.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * The row's tags, matched by the search field too.
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * @param colorHex a colour such as "#FF0000", shown as a bar at the row's edge
     */
    public void setColor(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getColorHex() {
        return colorHex;
    }

    /**
     * Adds a label view (e.g. a "Full" badge) to the row's tag area.
     */
    public void addLabel(View label) {
        labels.add(label);
    }

    /**
     * Shows the row as a section header: the title in a separator bar, not tappable.
     */
    public void markAsHeader() {
        header = true;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private String searchableText() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{title, subtitle, detail, time, firstName, lastName, company, country, searchKey, searchText, tags}) {
            if (part != null) {
                text.append(part).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * Lower case without accents, so "jose" finds "José".
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static boolean isHeaderItem(Object item) {
        return item instanceof String || (item instanceof Attendee && ((Attendee) item).isHeader());
    }

    /**
     * Shows Attendee rows in a cell layout and String items (or rows marked as headers) as section
     * separators. The cell layout may hold any of these ids: text, sub1, sub2, sub3 (the time),
     * icon and initial (image, or initials when there is none), color, tag_container (labels) and
     * checkbox. Other items show their text in the title line. The search field filters the rows,
     * keeping a header only above rows that match.
     */
    public static class AttendeeListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

        private final Context context;
        private final LayoutInflater inflater;
        private final int placeholderRes;
        private final boolean indexed;
        private final List<Object> allItems = new ArrayList<>();
        private List<Object> visibleItems;
        // The default row shows up to three lines, an image and a time at the right.
        private int cellLayout = R.layout.cell_tcobject_with_right_text;
        private int displayMode = 1;
        private Filter filter;

        private final int textColor;
        private final int premiumTextColor;
        private final int premiumBgColor;

        public AttendeeListAdapter(Context context, List<?> items) {
            this(context, items, 0);
        }

        /**
         * @param placeholderRes drawable shown for rows without an image, 0 for initials or nothing
         */
        public AttendeeListAdapter(Context context, List<?> items, int placeholderRes) {
            this(context, items, placeholderRes, false);
        }

        /**
         * @param indexed whether the headers serve as the fast-scroll index
         */
        public AttendeeListAdapter(Context context, List<?> items, int placeholderRes, boolean indexed) {
            this(context, items, placeholderRes, indexed, true);
        }

        /**
         * @param showHeaders false leaves the section headers out, e.g. for a grid
         */
        public AttendeeListAdapter(Context context, List<?> items, int placeholderRes, boolean indexed, boolean showHeaders) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.placeholderRes = placeholderRes;
            this.indexed = indexed;
            for (Object item : items) {
                if (showHeaders || !isHeaderItem(item)) {
                    allItems.add(item);
                }
            }
            this.visibleItems = allItems;

            this.textColor = LocalizationUtil.getEventInt("textcolor");
            this.premiumTextColor = LocalizationUtil.getEventInt("premiumCellTextColor");
            this.premiumBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
        }

        public Context getContext() {
            return context;
        }

        /**
         * Layout of the rows; it applies to rows drawn from now on.
         */
        public void setCellLayout(int cellLayout) {
            this.cellLayout = cellLayout;
            notifyDataSetChanged();
        }

        public void setItemLayout(int itemLayout) {
            setCellLayout(itemLayout);
        }

        public void setLayoutResId(int layoutResId) {
            setCellLayout(layoutResId);
        }

        /**
         * Shape of the row images when the layout uses a RoundedImageView: 1 circle (default),
         * 3 rounded rectangle, anything else the plain image.
         */
        public void setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            notifyDataSetChanged();
        }

        /**
         * Takes the item out of the list, also while a search is active, and redraws it.
         */
        public void remove(Object item) {
            allItems.remove(item);
            if (visibleItems != allItems) {
                visibleItems.remove(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isHeaderItem(getItem(position)) ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Headers take no taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return !isHeaderItem(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (isHeaderItem(item)) {
                Separator separator = convertView instanceof Separator ? (Separator) convertView : new Separator(context);
                separator.setText(item instanceof Attendee ? ((Attendee) item).getTitle() : (String) item);
                return separator;
            }

            // A row inflated with another layout is not reused.
            View view = convertView;
            if (view == null || !Integer.valueOf(cellLayout).equals(view.getTag())) {
                view = inflater.inflate(cellLayout, parent, false);
                view.setTag(cellLayout);
                if (view instanceof ViewGroup) {
                    ViewUtils.applyFonts((ViewGroup) view);
                }
            }

            if (item instanceof Attendee) {
                bindRow(view, (Attendee) item);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                setRowText(view, R.id.text, String.valueOf(item), textColor);
                setRowText(view, R.id.sub1, null, textColor);
                setRowText(view, R.id.sub2, null, textColor);
                setRowText(view, R.id.sub3, null, textColor);
            }
            return view;
        }

        private void bindRow(View view, final Attendee row) {
            boolean premiumRow = row.highlighted || row.premium;
            int color = premiumRow ? premiumTextColor : textColor;
            view.setBackgroundColor(premiumRow ? premiumBgColor : Color.TRANSPARENT);

            setRowText(view, R.id.text, row.title, color);
            setRowText(view, R.id.sub1, row.subtitle, color);
            setRowText(view, R.id.sub2, row.detail, color);
            setRowText(view, R.id.sub3, row.time, color);

            bindImage(view, row);

            View colorBar = view.findViewById(R.id.color);
            if (colorBar != null) {
                int barColor = Color.TRANSPARENT;
                if (row.colorHex != null) {
                    try {
                        barColor = Color.parseColor(row.colorHex);
                    } catch (IllegalArgumentException e) {
                        // A colour that does not parse leaves the bar empty.
                    }
                }
                colorBar.setBackgroundColor(barColor);
            }

            View tagArea = view.findViewById(R.id.tag_container);
            if (tagArea instanceof ViewGroup) {
                ViewGroup tagContainer = (ViewGroup) tagArea;
                tagContainer.removeAllViews();
                for (View label : row.labels) {
                    // A label drawn in a recycled row before belongs to that row's container.
                    if (label.getParent() instanceof ViewGroup) {
                        ((ViewGroup) label.getParent()).removeView(label);
                    }
                    tagContainer.addView(label);
                }
                tagContainer.setVisibility(row.labels.isEmpty() ? View.GONE : View.VISIBLE);
            }

            View box = view.findViewById(R.id.checkbox);
            if (box instanceof CompoundButton) {
                CompoundButton checkBox = (CompoundButton) box;
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(row.checked);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        row.setChecked(isChecked);
                    }
                });
            }
        }

        /**
         * The row's icon, else its image, else the placeholder, else the initials of the title.
         */
        private void bindImage(View view, Attendee row) {
            ImageView image = view.findViewById(R.id.icon);
            TextView initials = view.findViewById(R.id.initial);
            if (image == null) {
                return;
            }
            if (image instanceof RoundedImageView) {
                ((RoundedImageView) image).setIconType(displayMode);
            }

            boolean showInitials = false;
            if (row.icon != 0) {
                image.setImageResource(row.icon);
                image.setVisibility(View.VISIBLE);
            } else if (!StringUtil.isNullOrBlank(row.imageUrl)) {
                image.setVisibility(View.VISIBLE);
                ImageUtil.showPlaceholder(image, row.imageUrl, placeholderRes);
            } else if (placeholderRes != 0) {
                image.setImageResource(placeholderRes);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
                showInitials = initials != null && !StringUtil.isNullOrBlank(row.title);
            }

            if (initials != null) {
                initials.setVisibility(showInitials ? View.VISIBLE : View.GONE);
                if (showInitials) {
                    initials.setText(StringUtil.initials(row.title));
                }
            }
        }

        /**
         * Blank texts hide their line; texts may hold simple HTML such as "<br>".
         */
        private static void setRowText(View view, int id, String text, int color) {
            TextView textView = view.findViewById(id);
            if (textView == null) {
                return;
            }
            if (StringUtil.isNullOrBlank(text)) {
                textView.setVisibility(View.GONE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(text));
            textView.setTextColor(color);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new RowFilter();
            }
            return filter;
        }

        @Override
        public Object[] getSections() {
            List<String> sections = new ArrayList<>();
            if (indexed) {
                for (Object item : visibleItems) {
                    if (isHeaderItem(item)) {
                        sections.add(item instanceof Attendee ? ((Attendee) item).getTitle() : (String) item);
                    }
                }
            }
            return sections.toArray();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            int section = -1;
            for (int i = 0; i < visibleItems.size(); i++) {
                if (isHeaderItem(visibleItems.get(i)) && ++section == sectionIndex) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = 0;
            int headers = 0;
            for (int i = 0; i <= position && i < visibleItems.size(); i++) {
                if (isHeaderItem(visibleItems.get(i))) {
                    section = headers++;
                }
            }
            return section;
        }

        private class RowFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Object> source = new ArrayList<>(allItems);
                if (constraint == null || constraint.toString().trim().isEmpty()) {
                    results.values = allItems;
                    results.count = source.size();
                    return results;
                }

                String query = normalize(constraint.toString().trim());
                List<Object> matches = new ArrayList<>();
                Object pendingHeader = null;
                for (Object item : source) {
                    if (isHeaderItem(item)) {
                        pendingHeader = item;
                        continue;
                    }
                    String text = item instanceof Attendee ? ((Attendee) item).searchableText() : String.valueOf(item);
                    if (normalize(text).contains(query)) {
                        if (pendingHeader != null) {
                            matches.add(pendingHeader);
                            pendingHeader = null;
                        }
                        matches.add(item);
                    }
                }
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleItems = (List<Object>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
