/*
 * Renders one chat bubble either as a plain message or as a preview of a shared item. For a plain
 * message, callers use setText, setSender, setTime and loadImage. For a shared item, bindMessage
 * builds a ChatManager.ShareItem from the "path:" message and fills title, subtitle, image or
 * initial, icon and a click handler that opens the item through DeepLinkRouter. Child views are
 * looked up by id each time and most are optional, so missing ones are skipped. isMine switches
 * text and icon tints from navbarColor to navigationColor, and loadImage uses it to pick the image
 * width.
 */
package com.melvovio.app.modules.pubnub.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.mkusapp300000470.R;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.TextLinkifier;

import java.util.HashMap;

/**
 * Displays either a PubNub chat message or a preview of a shared item referenced by a "path:" message.
 * For normal messages, expects layout with id "text". For attachment previews,
 * uses IDs "text_bold" for title, "text" for subtitle.
 * Optional id "image" displays an image URL, optional id "timestamp" displays the time.
 */
public class ChatMessageView extends RelativeLayout
{
    public ChatMessageView(Context context)
    {
        super(context);
    }

    /**
     * Looks up the optional image view; with no such view in the layout nothing happens.
     */
    public void loadImage(final String imageUrl, boolean isMine)
    {
        ImageView imageView = (ImageView)findViewById(R.id.image);
        if(imageView != null)
        {
            if(imageUrl == null || imageUrl.equals(""))
            {
                imageView.setVisibility(View.GONE);
            }
            else
            {
                // Other people's images are requested 600 pixels wide. Your own use the full
                // display width in pixels. The height passed is 600 in both cases, with 8 and 0 as
                // the remaining arguments.
                int imageWidth = 600;

                if(isMine)
                {
                    WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display defaultDisplay = windowManager.getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    defaultDisplay.getMetrics(displayMetrics);
                    imageWidth = displayMetrics.widthPixels;
                }

                ImageUtil.showRounded(imageView, imageUrl,
                        imageWidth, 600,
                        8, 0);
                imageView.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
            }
        }
    }

    public void setSender(String sender)
    {
        // A null or empty sender leaves the sender view showing whatever it held before.
        if(sender != null && !sender.equals(""))
        {
            TextView timestampTextView = (TextView)findViewById(com.melvovio.mkusapp300000470.R.id.sender);
            if(timestampTextView != null)
            {
                timestampTextView.setText(sender);
                timestampTextView.setTextColor(LocalizationUtil.getEventInt("navbarColor"));
            }
        }
    }

    public void setText(String text)
    {
        // Empty or null text hides the text view instead of showing an empty bubble.
        if(text != null && !text.equals(""))
        {
            findViewById(R.id.text).setVisibility(View.VISIBLE);
            TextView textView = (TextView)findViewById(R.id.text);
            textView.setText(text);
            textView.setTypeface(Typeface.DEFAULT);
            // Web URLs and email addresses are both set as the view's auto-link mask and applied
            // through TextLinkifier, with links drawn in blue.
            int mask = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;
            textView.setAutoLinkMask(mask);
            textView.setLinkTextColor(Color.BLUE);
            TextLinkifier.linkify(textView, mask);
            textView.setLinkTextColor(Color.BLUE);
        }
        else
        {
            findViewById(R.id.text).setVisibility(View.GONE);
        }
    }

    public void setTime(String time)
    {
        // Null becomes an empty string, which then fails to parse and is shown as is.
        if(time == null)
        {
            time = "";
        }

        try
        {
            // The value is read as seconds and turned into milliseconds, e.g. "12.5" gives 12500.
            // Any text that does not parse throws, and the raw string is displayed unchanged.
            double d = Double.valueOf(time) * 1000;
            long timestamp = new Double(d).longValue();
            time = TimeFormatter.formatTimeAgo(timestamp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TextView timestampTextView = (TextView)findViewById(com.melvovio.mkusapp300000470.R.id.timestamp);
        if(timestampTextView != null)
        {
            timestampTextView.setText(time);
        }

        // Let accessibility read the text together with the time, and skip the separate timestamp
        TextView textView = (TextView)findViewById(R.id.text);
        // Only a visible text view gets the combined description, e.g. "Hello" plus "5 min ago"
        // becomes "Hello 5 min ago".
        if(textView.getVisibility() == View.VISIBLE)
        {
            textView.setContentDescription(textView.getText().toString().trim() + " " + time);
            if(timestampTextView != null)
            {
                timestampTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    public ChatMessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void bindMessage(final FragmentActivity activity, final String moduleType, final String message, boolean isMine)
    {
        // A null message leaves the view untouched.
        if(message == null)
        {
            return;
        }

        // Removes every "path:" occurrence, e.g. "path:abc" becomes "abc"; the result is the deep
        // link used on click.
        final String path = message.replace("path:", "");

        // Without an activity nothing is bound and no click handler is set.
        if(activity != null)
        {
            // Built from the unmodified message, prefix included.
            ChatManager.ShareItem shareItem = new ChatManager.ShareItem(activity, moduleType, message);

            // Hide attachment UI if no match found
            final boolean isEmpty = shareItem.isEmpty;

            final TextView titleTextView = (TextView)findViewById(com.melvovio.mkusapp300000470.R.id.text_bold);

            // When not in list of modules, show the no-permission message
            if(shareItem.moduleTypeId == null)
            {
                titleTextView.setText(LocalizationUtil.getStringFromDb("inbox_error_no_permission"));
                return;
            }

            if(titleTextView != null)
            {
                // A blank title shows the no-permission text when the item has no match, and is
                // hidden otherwise.
                if(StringUtil.isNullOrBlank(shareItem.title))
                {
                    if(isEmpty)
                    {
                        titleTextView.setText(LocalizationUtil.getStringFromDb("inbox_error_no_permission"));
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    titleTextView.setText(shareItem.title);
                    // Only your own items are recoloured; others keep the layout's text colour.
                    if(isMine)
                    {
                        titleTextView.setTextColor(LocalizationUtil.getEventInt("navigationColor"));
                    }
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }

            final TextView subtitleTextView = (TextView)findViewById(R.id.text);
            if(subtitleTextView != null)
            {
                if(StringUtil.isNullOrBlank(shareItem.subtitle) || isEmpty)
                {
                    subtitleTextView.setVisibility(View.GONE);
                    // Alpha is reset to full when hiding, so a reused view does not carry over the
                    // faded colour.
                    subtitleTextView.setTextColor(subtitleTextView.getTextColors().withAlpha(255));
                }
                else
                {
                    subtitleTextView.setText(shareItem.subtitle);
                    if(isMine)
                    {
                        subtitleTextView.setTextColor(LocalizationUtil.getEventInt("navigationColor"));
                    }
                    subtitleTextView.setVisibility(View.VISIBLE);

                    // Subtitle behind "text_bold" should fade out to 70%
                    subtitleTextView.setTextColor(subtitleTextView.getTextColors().withAlpha(180));
                }
            }

            ImageView imageView = (ImageView)findViewById(R.id.image);
            if(imageView != null)
            {
                final String moduleTypeId = shareItem.moduleTypeId;

                if(shareItem.imageUrl == null || shareItem.imageUrl.equals(""))
                {
                    imageView.setVisibility(View.GONE);

                    if(moduleTypeId == null)
                    {
                        return;
                    }

                    // Show an initial when there is no image, except for sessions and module types 102 and 70
                    HashMap<String, String> modules = LauncherModules.moduleTypeIds;
                    LauncherModules.addSessionsModuleId(modules);
                    // Sessions, 102 and 70 hide the initial. Every other module type shows the
                    // title through setTextAndShow in place of the missing image.
                    if(moduleTypeId.equals(modules.get("sessions")) || shareItem.moduleTypeId.equals("102") || shareItem.moduleTypeId.equals("70"))
                    {
                        findViewById(com.melvovio.mkusapp300000470.R.id.initial).setVisibility(View.GONE);
                    }
                    else
                    {
                        StringUtil.setTextAndShow(this, com.melvovio.mkusapp300000470.R.id.initial, shareItem.title);
                    }
                }
                else
                {
                    // A present image is loaded fitted to 100 by 100 and replaces the initial.
                    ImageUtil.showFitted(imageView, shareItem.imageUrl, 100, 100);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
                    findViewById(com.melvovio.mkusapp300000470.R.id.initial).setVisibility(View.GONE);
                }
            }

            ImageView iconImageView = (ImageView)findViewById(R.id.icon);
            if(iconImageView != null)
            {
                if(isMine)
                {
                    // The share item's icon is tinted as the background, with navigationColor for
                    // your own messages and navbarColor for others.
                    iconImageView.setBackgroundDrawable(ViewUtils.tintDrawableMultiply(activity, shareItem.iconResId, LocalizationUtil.getEventInt("navigationColor")));
                }
                else
                {
                    iconImageView.setBackgroundDrawable(ViewUtils.tintDrawableMultiply(activity, shareItem.iconResId, LocalizationUtil.getEventInt("navbarColor")));
                }
            }

            // Only type 102 shows the forward arrow, tinted black.
            if(shareItem.moduleTypeId.equals("102"))
            {
                ImageView iconForwardImageView = (ImageView)findViewById(com.melvovio.mkusapp300000470.R.id.icon_forward);
                if(iconForwardImageView != null)
                {
                    iconForwardImageView.setVisibility(View.VISIBLE);
                    iconForwardImageView.setImageDrawable(ViewUtils.tintDrawableMultiply(activity, com.melvovio.mkusapp300000470.R.drawable.icon_menu_forward, Color.BLACK));
                }
            }

            this.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Taps do nothing for unmatched items. A path that resolves to no target is
                    // also ignored.
                    if(activity != null && !isEmpty)
                    {
                        Navigator.NavigationTarget navigationTarget = DeepLinkRouter.resolveDeepLink(activity, path);
                        if(navigationTarget != null)
                        {
                            Navigator.openActivity(activity, navigationTarget.intent, navigationTarget.clazz, navigationTarget.title);
                        }
                    }
                }
            });
        }
    }

}
