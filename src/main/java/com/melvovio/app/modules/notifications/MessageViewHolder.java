/*
 * Binds one MessageRecord into a list row showing its body, a title for notifications, a relative
 * time, an optional image and read or unread styling. The constructor caches the text, title and
 * unread indicator views, while the timestamp and image views are looked up on every bind.
 * bindMessage takes the color used to tint the unread indicator. markAsRead switches an already
 * bound row to the read look without binding again.
 */
package com.melvovio.app.modules.notifications;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.mkusapp300000470.R;
import com.melvovio.app.data.model.MessageRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils.Fonts;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.LoopdImageView;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private TextView       textView;
    private TextView       titleView;
    /**
     * Assigned in bindMessage, not in the constructor, so it is null until the first bind.
     */
    private LoopdImageView imageView;
    private View           unreadIndicator;

    public MessageViewHolder(View root) {
        super(root);
        textView = (TextView) root.findViewById(R.id.text);
        titleView = (TextView) root.findViewById(R.id.title);
        unreadIndicator = root.findViewById(com.melvovio.mkusapp300000470.R.id.unreadIndicator);
    }

    public final void bindMessage(MessageRecord message, int color) {
        // A null message leaves the row showing whatever it was last bound to.
        if (message != null) {
            textView.setText(message.getMessageBody());

            if (message.isNotification()) {
                // Notification rows show the whole body: no line limit and no ellipsis.
                textView.setMaxLines(Integer.MAX_VALUE);

                textView.setEllipsize(null);
            }

            if (message.isNotification()) {
                // The title appears only for notifications whose formatted payload is not blank.
                // Every other row hides it.
                if (StringUtil.isNullOrBlank(message.getFormattedPayload())) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(message.getFormattedPayload());
                }
            } else {
                titleView.setVisibility(View.GONE);
            }

            TextView timestampView = (TextView) itemView.findViewById(com.melvovio.mkusapp300000470.R.id.timestamp);
            // The visible text uses formatTimeAgo, while screen readers get the shorter,
            // context-based formatTimeAgoShort.
            timestampView.setText(TimeFormatter.formatTimeAgo(message.getTimestampMillis()));
            timestampView.setContentDescription(TimeFormatter.formatTimeAgoShort(message.getTimestampMillis(), itemView.getContext()));

            imageView = (LoopdImageView) itemView.findViewById(R.id.image);
            if (message.hasImageUrl()) {
                itemView.findViewById(R.id.image).setVisibility(View.VISIBLE);

                ImageUtil.showPlaceholder(imageView, message.getImageUrl(), com.melvovio.mkusapp300000470.R.drawable.placeholder_image);
                itemView.findViewById(R.id.image).setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
            } else {
                itemView.findViewById(R.id.image).setVisibility(View.GONE);
            }


            if (message.isRead()) {
                // INVISIBLE rather than GONE keeps the indicator's space, so read and unread rows
                // line up.
                unreadIndicator.setVisibility(View.INVISIBLE);
                textView.setTypeface(Fonts.regularFont);
                titleView.setTypeface(Fonts.regularFont);
                timestampView.setTypeface(Fonts.regularFont);
            } else {
                // Set color of unread indicator
                Drawable background = itemView.findViewById(com.melvovio.mkusapp300000470.R.id.unreadIndicator).getBackground();

                // The tint is applied according to the background's drawable type. A ShapeDrawable
                // is tinted through its paint, while gradient and color drawables are tinted
                // directly. Any other type keeps its own color.
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(color);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(color);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(color);
                }

                unreadIndicator.setVisibility(View.VISIBLE);
                textView.setTypeface(Fonts.boldFont);
                titleView.setTypeface(Fonts.boldFont);
                // The timestamp stays regular in both states; only the body and title turn bold.
                timestampView.setTypeface(Fonts.regularFont);
            }

        }
    }

    public void markAsRead() {
        // The timestamp is not touched here because bindMessage already keeps it regular.
        textView.setTypeface(Fonts.regularFont);
        titleView.setTypeface(Fonts.regularFont);
        unreadIndicator.setVisibility(View.INVISIBLE);
    }
}
