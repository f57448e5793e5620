/*
 * Shows topics or other groups as toggleable rows and keeps the selected ids in selectedTopics, a
 * map from id to name that starts with every item selected. The Topic filter type uses switch
 * rows; any other type uses checkbox rows. Each toggle updates the map, refuses to drop the last
 * selected entry, passes the map to SelectionChangeListener with fromUser true, and redraws all
 * rows so their checked state and alpha follow the map. The adapter itself is the click listener
 * for both widget kinds and dispatches on the view id.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import app.viewids.ViewIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<DataRecord> items = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so a topic unchecked and checked again moves to the end
     * of the order the listener sees.
     */
    private LinkedHashMap<String, String> selectedTopics = new LinkedHashMap<>();
    private SelectionChangeListener listener;
    private Context context;
    private AgendaFragment2.FilterType filterType;
    private View itemView;

    public TopicAdapter(ArrayList<DataRecord> items, SelectionChangeListener listener,AgendaFragment2.FilterType filterType) {
        this.items = items;
        this.listener = listener;
        this.filterType = filterType;
        // Every item starts selected; duplicate ids collapse to one entry, which keeps the last
        // name but the first position.
        for (DataRecord topic : items) {
            selectedTopics.put(topic.getText("id"), topic.getText("name"));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        RecyclerView.ViewHolder holder = null;
        // getItemViewType only returns 0 or 1, so holder is always assigned.
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemView = inflater.inflate(R.layout.agenda_topic_item, parent, false);
            holder = new SwitchViewHolder(itemView);
        }else if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemView = inflater.inflate(R.layout.agenda_timeline_topic_item, parent, false);
            holder = new CheckViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onClick(View view) {
        // Both widget kinds route here because onBindViewHolder registers this adapter as their
        // click listener.
        switch (view.getId()) {
            case ViewIds.switch_topic:
                boolean isChecked = false;
                Switch toggle = null;
                // A Switch click listener runs after the switch has flipped, so isChecked is the
                // new state the user asked for.
                if (view instanceof Switch) {
                    toggle = (Switch) view;
                    isChecked = toggle.isChecked();
                }

                DataRecord item = (DataRecord) view.getTag();

                String id = item.getText("id");
                if (isChecked) {
                    // An id that is already present is not put again, so it keeps its place in the
                    // order.
                    if (selectedTopics.get(id) == null) {
                        selectedTopics.put(id, item.getText("name"));
                    }
                } else {
                    if (selectedTopics.get(id) != null) {
                        // keep at least one topic selected
                        if (selectedTopics.size() <= 1) {
                            // The off tap is undone by turning the switch back on, and the method
                            // returns before the listener is called, so this path never reports an
                            // empty selection.
                            toggle.setChecked(true);
                            Toast.makeText(context, LocalizationUtil.getStringFromDb("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            selectedTopics.remove(id);
                        }
                    }
                }
                // Passes the live map, not a copy, so later toggles change what the listener was
                // handed.
                listener.onSelectionChanged(selectedTopics, true);
                notifyDataSetChanged();
                break;
            case ViewIds.check_box_session_group:
                updateSelection(view);

                break;
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The row kind depends only on the filter type, so every row in one adapter has the same
        // kind.
        if(filterType == AgendaFragment2.FilterType.Topic) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                SwitchViewHolder switchHolder = (SwitchViewHolder) holder;
                switchHolder.toggle.setTag(items.get(position));
                switchHolder.toggle.setOnClickListener(this);
                switchHolder.nameView.setText(items.get(position).getText("name"));

                // Whether the id is in the map decides the checked state; selected rows are fully
                // opaque, and the others are drawn at alpha 0.5.
                if (selectedTopics.get(items.get(position).getText("id")) != null) {
                    switchHolder.toggle.setChecked(true);
                    switchHolder.nameView.setAlpha(1f);
                } else {
                    switchHolder.toggle.setChecked(false);
                    switchHolder.nameView.setAlpha(.5f);
                }
                break;
            case 1:
                CheckViewHolder checkHolder = (CheckViewHolder) holder;
                checkHolder.checkBox.setText(items.get(position).getText("name"));
                checkHolder.checkBox.setTag(items.get(position));
                checkHolder.checkBox.setOnClickListener(this);

                if (selectedTopics.get(items.get(position).getText("id")) != null) {
                    checkHolder.checkBox.setChecked(true);
                    checkHolder.checkBox.setAlpha(1f);
                } else {
                    checkHolder.checkBox.setChecked(false);
                    checkHolder.checkBox.setAlpha(.5f);
                }
                break;
        }
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private Switch toggle;

        public SwitchViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.text_view_topic_name);
            toggle = view.findViewById(R.id.switch_topic);
            ViewUtils.setTextViewColor(R.id.header_text, LocalizationUtil.getEventInt("separatorTextColor"), view);
        }
    }
    class CheckViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        public CheckViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.check_box_session_group);
            checkBox.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            // Tapping anywhere on the row toggles the checkbox and updates the selection from it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips taps while the holder has no adapter position, for example during
                    // removal or before a pending layout, where items.get would fail.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    view.setTag(items.get(getAdapterPosition()));
                    // toggle does not fire the checkbox's click listener, so updateSelection is
                    // called directly afterwards.
                    checkBox.toggle();
                    updateSelection(checkBox);
                }
            });
        }
    }
    /**
     * Shared by checkbox clicks and row taps; it reads the record from the checkbox tag set in
     * onBindViewHolder and the new state from the box itself.
     */
    private void updateSelection(View view){
        boolean isChecked = false;
        CheckBox checkBox = null;
        if (view instanceof CheckBox) {
            checkBox = (CheckBox) view;
            isChecked = checkBox.isChecked();
        }
        DataRecord item = (DataRecord) view.getTag();

        String id = item.getText("id");
        if (isChecked) {
            if (selectedTopics.get(id) == null) {
                selectedTopics.put(id, item.getText("name"));
            }
        } else {
            if (selectedTopics.get(id) != null) {
                // keep at least one topic selected
                if (selectedTopics.size() <= 1) {
                    Toast.makeText(context, LocalizationUtil.getStringFromDb("agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    selectedTopics.remove(id);
                }
            }
        }
        listener.onSelectionChanged(selectedTopics, true);
        notifyDataSetChanged();
    }
    interface SelectionChangeListener {
        /**
         * selectedTopics is the id-to-name map; every call in this adapter passes fromUser as
         * true.
         */
        void onSelectionChanged(LinkedHashMap<String, String> selectedTopics, boolean fromUser);
    }
}
