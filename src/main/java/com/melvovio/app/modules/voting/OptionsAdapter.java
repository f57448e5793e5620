package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * RecyclerView adapter for the results of one poll question shown as a list (any chart type but
 * "pie"): each option with its text or image, its share of the votes as text and as a bar.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    private List<Option> options = new ArrayList<>();
    private Context context;

    /**
     * activity is accepted but not stored.
     */
    public OptionsAdapter(List<Option> options, Context context, FragmentActivity activity) {
        this.options = options;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_option_item, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        Option option = options.get(position);

        // Any type other than "text" is rendered as an image, as on the voting screen.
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

        String percentage = StringUtil.isNullOrBlank(option.getPercentage()) ? "0%" : option.getPercentage();
        holder.percentageView.setText(percentage);
        holder.percentageBar.setMax(100);
        holder.percentageBar.setProgress(Math.round(parsePercentage(percentage)));

        // The bar takes the option's colour when it has one, else the event's button colour.
        int barColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        if (!StringUtil.isNullOrBlank(option.getColor())) {
            try {
                barColor = Color.parseColor(option.getColor());
            } catch (IllegalArgumentException e) {
                // keeps the event colour
            }
        }
        holder.percentageBar.getProgressDrawable().setColorFilter(barColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads a percentage such as "42%" or "12.5%"; anything that is not a number counts as 0.
     */
    private static float parsePercentage(String percentage) {
        try {
            return Float.parseFloat(percentage.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView imageView;
        private TextView percentageView;
        private ProgressBar percentageBar;

        public OptionViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view_option);
            imageView = itemView.findViewById(R.id.image_view_option);
            percentageView = itemView.findViewById(R.id.text_view_percentage);
            percentageBar = itemView.findViewById(R.id.ProgressBarPercentage);
            ViewUtils.applyFont(textView);
            ViewUtils.applyFont(percentageView);
        }
    }
}
