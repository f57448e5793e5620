package com.melvovio.app.utils;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * The last parts of a detail screen (session, attendee), added to its R.id.container below the
 * action cells and meta values.
 */
public class EntityFooterHelper {

    /**
     * Shows the item's image meta values, which the meta value cells leave out, one under the
     * other at full width.
     *
     * @param parentType the meta values' parent type, e.g. "session" or "attendees"
     */
    public static void addFooter(Fragment fragment, View rootView, String parentType, String id) {
        ViewGroup container = rootView.findViewById(R.id.container);
        if (container == null || fragment.getContext() == null) {
            return;
        }

        List<DataRecord> images = DatabaseHelper.rawQueryRows(
                "SELECT * FROM metavalues WHERE parentType = ? AND parentId = ? AND type = 'image' ORDER BY sortorder +0 DESC",
                new String[]{parentType, id});
        for (DataRecord image : images) {
            String url = image.getValue("value");
            if (StringUtil.isNullOrBlank(url)) {
                continue;
            }
            ImageView imageView = new ImageView(fragment.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setContentDescription(image.getText("name"));
            container.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageUtil.showImage(imageView, url);
        }
    }

    /**
     * Adds a cell per linked form (rows of linkedobject joined with the form's title) that opens
     * the form for that link.
     *
     * @param highlighted true for the agenda's highlighted cell style
     */
    public static void addLinkedItems(final Fragment fragment, View rootView, List<DataRecord> linkedItems, boolean highlighted) {
        for (final DataRecord item : linkedItems) {
            final String title = item.getText("title");
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("linkedObjectId", item.getValue("id"));
                    Navigator.openActivity(fragment.getActivity(), intent, Navigator.formClassName, title);
                }
            };
            if (highlighted) {
                ViewUtils.addHighlightedCell(rootView, title, listener,
                        ViewUtils.tintDrawableMultiply(fragment.getActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            } else {
                ViewUtils.addClickableCell(rootView, title, listener,
                        ViewUtils.tintDrawableMultiply(fragment.getActivity(), R.drawable.icon_question, LocalizationUtil.getEventInt("actionImageOverlayColor")))
                        .setBackgroundDrawable(ViewUtils.transparentDrawable());
            }
        }
    }
}
