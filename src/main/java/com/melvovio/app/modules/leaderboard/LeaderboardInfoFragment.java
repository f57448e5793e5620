/*
 * Shows a static leaderboard info screen: it inflates its layout and records a screen view when
 * the fragment is created. Once the view exists, it fills the points label, the description and
 * the image's content description from localized strings.
 */
package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class LeaderboardInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_leader_board_info, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking sits in onCreate, so it follows the fragment's own creation rather than each
        // inflation of its view.
        Tracker.trackScreen(this, Tracker.screenName("104", "info", null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.tv_points)).setText(
                LocalizationUtil.getStringFromDb("leaderboard_label_points"));
        ((TextView)view.findViewById(R.id.tv_desc)).setText(
                LocalizationUtil.getStringFromDb("leaderboard_label_info_text"));
        // The image gets a generic localized description so accessibility services have something
        // to read for it.
        view.findViewById(R.id.iv_info).setContentDescription(
                LocalizationUtil.getStringFromDb("general_label_image")
        );
    }
}
