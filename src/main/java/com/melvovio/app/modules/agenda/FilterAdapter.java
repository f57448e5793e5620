/*
 * Lists filter choices for locations or tracks as tappable rows and highlights the current choice.
 * Locations are compared by locationid but labelled with locationname; tracks use name for both
 * and also show a colored circle. A tap stores the chosen value, tells FilterItemListener, redraws
 * every row so the highlight moves, then hides the list. The context and RecyclerView come from
 * adapter callbacks and are used later in binding and clicking.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private ArrayList<DataRecord> items;
    private FilterItemListener listener;
    private Context context;
    private AgendaFragment2.FilterType filterType;
    /**
     * Key for comparing rows with selectedValue and, for tracks, the label; it stays null for any
     * other filter type.
     */
    private String sortKey;
    private String selectedValue;
    private RecyclerView recyclerView;

    public FilterAdapter(FilterItemListener listener, ArrayList<DataRecord> items, AgendaFragment2.FilterType filterType, String selectedValue) {
        this.items = items;
        this.listener = listener;
        this.filterType = filterType;
        if (filterType == AgendaFragment2.FilterType.Location) {
            sortKey = "locationid";
        } else if (filterType == AgendaFragment2.FilterType.Track) {
            sortKey = "name";
        }

        // With no preset value the first item counts as selected, so items must then hold at least
        // one record; for example, tracks with no preset highlight the first track's name.
        if (StringUtil.isNullOrBlank(selectedValue)) {
            this.selectedValue = items.get(0).getText(sortKey);
        } else {
            this.selectedValue = selectedValue;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Needed by onBindViewHolder for the black fallback; a holder is always created before it
        // is bound, so this is set in time.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.filter_name_item, parent, false);
        return new FilterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        if (filterType == AgendaFragment2.FilterType.Location) {
            holder.nameView.setText(items.get(position).getText("locationname"));
        } else {
            holder.nameView.setText(items.get(position).getText(sortKey));
        }
        // The row's tag carries its record so the click handler reads it back without a position.
        holder.itemView.setTag(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataRecord item = (DataRecord) view.getTag();
                selectedValue = item.getText(sortKey);
                listener.onItemSelected(item);
                notifyDataSetChanged();
                // recyclerView is only set once the adapter has been attached, which happens
                // before rows can be tapped.
                recyclerView.setVisibility(View.GONE);

            }
        });

        if (filterType == AgendaFragment2.FilterType.Track) {
            holder.trackCircle.setVisibility(View.VISIBLE);
            LayerDrawable layerDrawable = (LayerDrawable) holder.trackCircle.getDrawable();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.track_circle);

            // The color text must be something Color.parseColor accepts, such as #RRGGBB; blank or
            // missing values fall back to black.
            if (!StringUtil.isNullOrBlank(items.get(position).getText("color"))) {
                gradientDrawable.setColor(Color.parseColor(items.get(position).getText("color")));

            } else {
                gradientDrawable.setColor(ContextCompat.getColor(context, R.color.black));
            }
        } else {
            holder.trackCircle.setVisibility(View.GONE);
        }

        // The match ignores case, so a selected value Hall A highlights a row whose key is hall a;
        // the match gets navbarColor and every other row gets textcolor.
        if (!StringUtil.isNullOrBlank(selectedValue) && selectedValue.equalsIgnoreCase(items.get(position).getText(sortKey))) {
            ViewUtils.setTextViewColor(R.id.tv_filter_item_name, LocalizationUtil.getEventInt("navbarColor"), holder.itemView);
        } else {
            ViewUtils.setTextViewColor(R.id.tv_filter_item_name, LocalizationUtil.getEventInt("textcolor"), holder.itemView);
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView trackCircle;

        public FilterViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_filter_item_name);
            trackCircle = view.findViewById(R.id.iv_track_circle);
            // This is only a starting color; every bind sets it again, so a reused row never keeps
            // an old highlight.
            ViewUtils.setTextViewColor(R.id.tv_filter_item_name, LocalizationUtil.getEventInt("textcolor"), view);
        }
    }

    interface FilterItemListener {
        void onItemSelected(DataRecord filterItem);
    }
}
