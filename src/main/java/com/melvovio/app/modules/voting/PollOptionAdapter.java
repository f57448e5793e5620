/*
 * Shows one poll question's options as rows, each with a check image plus either text or an image,
 * and handles picking one by tapping. Binding stores each option as its row's tag, and the click
 * handler reads it back from there. A tap toggles that option's selected flag, clears the option
 * picked by an earlier tap, and reports the picked id, or null when unchecking, to the
 * VoteListener. It then rebinds every row so each check image matches its option's flag.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for polls and contain logic to select an option.
 */
public class PollOptionAdapter extends RecyclerView.Adapter<PollOptionAdapter.OptionViewHolder> {

    /**
     * Used to build the tinted check drawables and to resolve colors.
     */
    private Context context;
    /**
     * The constructor replaces this initial empty list with the caller's list without copying it,
     * so later changes to that list show on the next bind.
     */
    private List<Option> options = new ArrayList<>();
    /**
     * Set only by taps in this adapter. An option that arrives with its flag already set is not
     * recorded here.
     */
    private Option selectedOption;
    private VoteListener listener;

    public PollOptionAdapter(List<Option> options, Context context, FragmentActivity activity, VoteListener listener) {
        this.options = options;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, int position) {
        final Option option = options.get(position);
        holder.itemView.setTag(option);

        // Checked rows use the event's overlay color, and unchecked rows use dark_grey.
        if (option.isSelected()) {
            holder.checkBoxView.setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.voting_option_check, LocalizationUtil.getEventInt("actionImageOverlayColor")));
        } else {
            holder.checkBoxView.setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.dark_grey)));
        }

        // Only the type "text", in any letter case, shows text. Every other type shows the image
        // instead.
        if (option.getType().equalsIgnoreCase("text")) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(option.getText());
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setContentDescription("general_label_image");
            holder.textView.setVisibility(View.GONE);

            if (!StringUtil.isNullOrBlank(option.getImageUrl())) {
                ImageUtil.showFill(option.getImageUrl(), holder.imageView);
            }
        }
        // The tag is also set on the check image, in addition to the row's tag that the click
        // handler reads.
        holder.checkBoxView.setTag(option);
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.poll_question_item, viewGroup, false);
        return new OptionViewHolder(view);
    }

    /**
     * Inner, non-static class so the click handler can reach the adapter's context, listener,
     * selectedOption and notifyDataSetChanged.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView checkBoxView;
        private TextView textView;
        private ImageView imageView;

        public OptionViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;

            checkBoxView = (ImageView) itemView.findViewById(R.id.image_view_checkbox);
            textView = (TextView) itemView.findViewById(R.id.text_view_option);
            imageView = (ImageView) itemView.findViewById(R.id.image_view_option);

            // A grey unchecked image is shown until the first bind replaces it with the dark_grey
            // or overlay version.
            checkBoxView.setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Option option = (Option) view.getTag();
                    // Compares references. Tapping A and then B clears A's flag, while tapping B
                    // twice leaves nothing else to clear.
                    if (selectedOption != null && selectedOption != option)
                        selectedOption.setSelected(false);
                    ImageView checkBoxView = (ImageView) view.findViewById(R.id.image_view_checkbox);

                    // This is a toggle. Tapping a checked row unchecks it and reports null.
                    // Tapping an unchecked row checks it, reports its id and records it as
                    // selectedOption.
                    if (option.isSelected()) {
                        checkBoxView.setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
                        option.setSelected(false);
                        listener.onVoted(null);
                    }
                    else {
                        checkBoxView.setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.voting_option_check, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                        listener.onVoted(option.getId());
                        option.setSelected(true);

                        selectedOption = option;
                    }
                    // Only the flag of the previously picked option changed, so every row is
                    // rebound to redraw that row's check image as well.
                    notifyDataSetChanged();

                    // Moves accessibility focus back to the tapped row after the rebind.
                    itemView.sendAccessibilityEvent (AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
        }
    }
}
