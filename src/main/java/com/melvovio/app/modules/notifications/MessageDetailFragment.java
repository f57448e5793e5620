/*
 * Shows one message in full. An intent carries the conversation id, sender id and timestamp that
 * identify the message, and performTask reads those keys back from the fragment arguments. The
 * "load_from_db" background task starts once the view exists, fetches the message, marks it read
 * and returns it to postTask. postTask fills the image, body and date into views found through
 * rootView, which onCreateView sets up and colors from event settings.
 */
package com.melvovio.app.modules.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.mkusapp300000470.R;
import com.melvovio.app.data.model.MessageRecord;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;

public class MessageDetailFragment extends com.melvovio.app.BaseFragment implements BackgroundTaskUtil.TaskCallback {

    /**
     * Packs the message's conversation id, sender id and timestamp, which together locate it again
     * in performTask.
     */
    public static Intent createIntentFor(Context context, MessageRecord message) {
        // Delegates to createIntent, so the extra key names are written in one place only.
        return createIntent(context, message.getConversationId(), message.getSenderId(), message.getTimestamp());
    }

    /**
     * Left empty because the load needs no preparation on the calling thread.
     */
    @Override
    public void preTask(String taskId) {

    }

    @Override
    public Object performTask(String taskId, Object params) {
        // Runs through BackgroundTaskUtil. The message is found by conversation id, sender id and
        // timestamp, then marked read before being handed to postTask.
        if ("load_from_db".equals(taskId)) {
            // Bundle.getInt returns 0 for a missing key and getString returns null, so missing
            // arguments become a lookup for id 0 and a null timestamp.
            Bundle arguments = getArguments();
            int conversationId = arguments.getInt("conv_id");
            int senderId = arguments.getInt("sender_id");
            String timestamp = arguments.getString("message_timestamp");
            MessageRecord message = ConversationMessageQueries.findMessage(conversationId, senderId, timestamp);
            // The read update runs inside the background task, before postTask touches any view.
            message.updateReadStatus();
            return message;
        }
        // Any other task id yields null, which postTask skips through its instanceof check.
        return null;
    }

    @Override
    public void postTask(String taskId, Object result) {
        // The instanceof test also rejects a null result, so no view changes unless a message was
        // actually loaded.
        if ("load_from_db".equals(taskId) && result instanceof MessageRecord) {
            MessageRecord message = (MessageRecord) result;

            // With an image URL, the image view is shown with a placeholder drawable while the URL
            // loads. Without one, the image is hidden and backgroundColorView takes the unadjusted
            // navbar color.
            if (message.hasImageUrl()) {
                rootView.findViewById(R.id.image).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.image).setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
                ImageUtil.showPlaceholder((ImageView) rootView.findViewById(R.id.image), message.getImageUrl(), com.melvovio.mkusapp300000470.R.drawable.placeholder_image);
            } else {
                rootView.findViewById(com.melvovio.mkusapp300000470.R.id.backgroundColorView).setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));
                rootView.findViewById(R.id.image).setVisibility(View.GONE);
            }
            ViewUtils.setTextIfNotEmpty(com.melvovio.mkusapp300000470.R.id.textView, rootView, message.getMessageBody());

            // The date shown comes from the message's millisecond value, not from the timestamp
            // string that was used for the lookup.
            TextView timestampView = (TextView) rootView.findViewById(com.melvovio.mkusapp300000470.R.id.timestamp);
            timestampView.setText(TimeFormatter.formatSmartDate(getContext(), message.getTimestampMillis()));

        }
    }

    /**
     * Nothing to undo, because the task keeps no state outside its return value.
     */
    @Override
    public void cancelTask(String taskId, Object params) {

    }

    /**
     * The extra keys "conv_id", "sender_id" and "message_timestamp" must match the ones
     * performTask reads from the arguments.
     */
    public static Intent createIntent(Context context, int conversationId, int senderId, String timestamp) {
        Intent fragmentIntent = new Intent(context, MessageDetailFragment.class);
        fragmentIntent.putExtra("conv_id", conversationId);
        fragmentIntent.putExtra("sender_id", senderId);
        fragmentIntent.putExtra("message_timestamp", timestamp);
        return fragmentIntent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent and attachToRoot false, the layout root's XML layout params are not
        // resolved against any container.
        rootView = inflater.inflate(com.melvovio.mkusapp300000470.R.layout.layout_aventri_detail, null, false);

        int color = LocalizationUtil.getEventInt("navbarColor");
        // The whole view gets the navbar color shifted by adjustColor with 5, while postTask's
        // no-image branch uses the raw navbar color.
        rootView.setBackgroundColor(DialogHelper.adjustColor(color, 5));
        ((TextView) rootView.findViewById(com.melvovio.mkusapp300000470.R.id.textView)).setTextColor(LocalizationUtil.getEventInt("textcolor"));
        ((TextView) rootView.findViewById(com.melvovio.mkusapp300000470.R.id.timestamp)).setTextColor(LocalizationUtil.getEventInt("textcolor"));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only after the view exists, because postTask fills views found through
        // rootView.
        BackgroundTaskUtil.runTaskNoProgress(this, "load_from_db", null);
    }
}
