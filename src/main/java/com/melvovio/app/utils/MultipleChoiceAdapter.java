package com.melvovio.app.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Separator;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Attendee rows with check boxes, for picking several items (e.g. the groups to filter a
 * list by). A tap on a selectable row ticks or unticks it and reports the keys of all ticked rows.
 * String items are shown as section headers.
 */
public class MultipleChoiceAdapter extends BaseAdapter implements FilterableAdapter {

    /**
     * Told after every change with the keys (Attendee.getKey) of the ticked rows, in list order.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(List<String> selectedItems);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Object> allItems;
    private List<Object> visibleItems;
    private final OnSelectionChangeListener listener;
    private final boolean leafRowsOnly;
    private final int textColor;
    private Filter filter;

    /**
     * @param leafRowsOnly true gives check boxes only to rows without children ("childcount:0"),
     *                     so rows with children stay tappable for the list to open them
     */
    public MultipleChoiceAdapter(Context context, List<Object> items, OnSelectionChangeListener listener, boolean leafRowsOnly) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<>(items);
        this.visibleItems = allItems;
        this.listener = listener;
        this.leafRowsOnly = leafRowsOnly;
        this.textColor = LocalizationUtil.getEventInt("textcolor");
    }

    /**
     * Ticks exactly the rows whose keys are given, without telling the listener.
     */
    public void restoreSelection(List<String> selectedKeys) {
        for (Object item : allItems) {
            if (item instanceof Attendee) {
                Attendee row = (Attendee) item;
                row.setChecked(isSelectable(row) && selectedKeys.contains(row.getKey()));
            }
        }
        notifyDataSetChanged();
    }

    private boolean isSelectable(Attendee row) {
        if (row.isHeader()) {
            return false;
        }
        String childCount = row.childCountInfo;
        return !leafRowsOnly || StringUtil.isNullOrBlank(childCount) || childCount.equals("childcount:0");
    }

    private List<String> getSelectedKeys() {
        List<String> keys = new ArrayList<>();
        for (Object item : allItems) {
            if (item instanceof Attendee && ((Attendee) item).isChecked()) {
                keys.add(((Attendee) item).getKey());
            }
        }
        return keys;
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
        return getItem(position) instanceof Attendee ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof Attendee;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (!(item instanceof Attendee)) {
            Separator separator = convertView instanceof Separator ? (Separator) convertView : new Separator(context);
            separator.setText(String.valueOf(item));
            return separator;
        }

        final Attendee row = (Attendee) item;
        View view = convertView != null ? convertView : inflater.inflate(R.layout.cell_tcobject_checkbox, parent, false);

        TextView title = view.findViewById(R.id.text);
        if (title != null) {
            title.setText(row.getTitle() == null ? "" : Html.fromHtml(row.getTitle()));
            title.setTextColor(textColor);
        }
        for (int id : new int[]{R.id.sub1, R.id.sub2, R.id.initial}) {
            View line = view.findViewById(id);
            if (line != null) {
                line.setVisibility(View.GONE);
            }
        }
        ImageView icon = view.findViewById(R.id.icon);
        if (icon != null) {
            if (StringUtil.isNullOrBlank(row.getImageUrl())) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                ImageUtil.showImage(icon, row.getImageUrl());
            }
        }

        final CompoundButton checkBox = view.findViewById(R.id.checkbox);
        if (isSelectable(row)) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setClickable(false);
            checkBox.setChecked(row.isChecked());
            // The row takes the tap itself, so the list's own click handler is not called for it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.setChecked(!row.isChecked());
                    checkBox.setChecked(row.isChecked());
                    if (listener != null) {
                        listener.onSelectionChanged(getSelectedKeys());
                    }
                }
            });
        } else {
            checkBox.setVisibility(View.GONE);
            // Without a listener of its own the row's tap reaches the list, which opens it.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    /**
     * Matches the search text against the row titles; a header stays above matching rows.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint == null || constraint.toString().trim().isEmpty()) {
                        results.values = allItems;
                        results.count = allItems.size();
                        return results;
                    }
                    String query = constraint.toString().trim().toLowerCase();
                    List<Object> matches = new ArrayList<>();
                    Object pendingHeader = null;
                    for (Object item : new ArrayList<>(allItems)) {
                        if (!(item instanceof Attendee)) {
                            pendingHeader = item;
                        } else if (((Attendee) item).getTitle() != null && ((Attendee) item).getTitle().toLowerCase().contains(query)) {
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
            };
        }
        return filter;
    }
}
