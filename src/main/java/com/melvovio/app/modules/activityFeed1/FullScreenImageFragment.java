/*
 * Shows one image full screen on a black background, with the poster's avatar or initials and name
 * above it, and closes the host activity when there is no image URL or the close view is tapped.
 * onCreate reads the four string arguments into fields before any view exists. onViewCreated then
 * uses those fields to fill the layout, so the arguments must be set before the fragment is
 * created.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

public class FullScreenImageFragment extends BaseFragment {

    /**
     * Filled from the arguments in onCreate. Each defaults to "" when its key is missing, but all
     * stay null when no arguments bundle was given at all.
     */
    private String firstName, lastName, imageUrl, profileUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            firstName = arguments.getString("KEY_FIRST_NAME", "");
            lastName = arguments.getString("KEY_LAST_NAME", "");
            imageUrl = arguments.getString("KEY_IMAGE_URL", "");
            profileUrl = arguments.getString("KEY_PROFILE_URL", "");
        }
        // This check also runs when there was no arguments bundle, in which case imageUrl is still
        // null here.
        if (StringUtil.isNullOrBlank(imageUrl)) {
            //There is no image to show, close the screen
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar is hidden only when the host is a BaseActivity that has a support action
        // bar; other hosts keep theirs.
        if (getActivity() instanceof BaseActivity) {
            AppCompatActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity.getSupportActionBar() != null) {
                baseActivity.getSupportActionBar().hide();
            }
        }

        view.setBackgroundColor(Color.BLACK);

        final RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        final TextView initialsText = (TextView) view.findViewById(R.id.tv_initial);
        final TextView nameText = (TextView) view.findViewById(R.id.tv_name);
        nameText.setTextColor(Color.WHITE);
        final ImageView fullImage = (ImageView) view.findViewById(R.id.iv_image);

        final View closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // Without a profile URL the initials view replaces the avatar. Both visibilities are set
        // in each branch so that exactly one of the two shows.
        if (StringUtil.isNullOrBlank(profileUrl)) {
            avatar.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(StringUtil.initials(firstName, lastName));
        } else {
            avatar.setVisibility(View.VISIBLE);
            initialsText.setVisibility(View.GONE);
            ImageUtil.showScaled(avatar, profileUrl, R.drawable.icon_exhibitors);
        }

        // A space is added only after a non-blank first name. For example, "Ana" and "Ruiz" give
        // "Ana Ruiz", "Ana" alone gives "Ana " with a trailing space, and "Ruiz" alone gives
        // "Ruiz".
        final StringBuilder nameAsHtml = new StringBuilder();
        if (!StringUtil.isNullOrBlank(firstName)) {
            nameAsHtml.append(firstName);
            nameAsHtml.append(" ");
        }

        if (!StringUtil.isNullOrBlank(lastName)) {
            nameAsHtml.append(lastName);
        }

        nameText.setText(nameAsHtml);
        ImageUtil.showImage(fullImage, imageUrl);
        ViewUtils.applyFonts((ViewGroup) view);
        // The initials take the event's text color, while the name was set to white above.
        initialsText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
    }
}
