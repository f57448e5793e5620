package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * The ad banner that BaseActivity and Navigator put in R.id.ads below a screen. It shows one ad of
 * the open event ("ad" rows), the ads taking turns from one banner to the next; a tap opens the
 * ad's module link or web address. Each ad is reported once per app session
 * (logged_this_session, which TCApplication resets at start).
 */
public class LauncherFragment extends BaseFragment {

    /**
     * Position of the ad the next banner shows.
     */
    private static int nextAd = 0;

    private DataRecord ad;

    public static LauncherFragment newInstance() {
        LauncherFragment fragment = new LauncherFragment();
        // The banner leaves the host's action bar as it is.
        fragment.disableTitle();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String eventId = EventManager.getInstance().getEventId();
        List<DataRecord> ads = eventId == null ? null
                : DatabaseHelper.queryRowsOrdered("ad", "eventid", eventId, "order_value +0 DESC, id");
        if (ads == null || ads.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }

        ad = ads.get(nextAd % ads.size());
        nextAd++;

        ImageView image = (ImageView) view.findViewById(R.id.image);
        String imageUrl = ad.getText("image");
        if (DeviceUtils.isTablet(getContext()) && ad.hasValue("image_ipad")) {
            imageUrl = ad.getText("image_ipad");
        }
        ImageUtil.showImage(image, imageUrl);
        image.setContentDescription(ad.getText("name"));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAd();
            }
        });

        logAdView();
    }

    /**
     * A module link wins over the web address; an ad with neither does nothing on a tap.
     */
    private void openAd() {
        FragmentActivity activity = getActivity();
        if (activity == null || ad == null) {
            return;
        }
        Analytics.EventTracker.track("adclick", ad.getText("id"));

        if (ad.hasValue("linktomodule")) {
            Navigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(activity, ad.getText("linktomodule"));
            if (target != null) {
                Navigator.openActivity(activity, target.intent, target.clazz, target.title);
                return;
            }
        }

        String url = ad.getText("url");
        if (!StringUtil.isNullOrBlank(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void logAdView() {
        if ("1".equals(ad.getText("logged_this_session"))) {
            return;
        }
        Analytics.EventTracker.track("ad", ad.getText("id"));

        ContentValues values = new ContentValues();
        values.put("logged_this_session", "1");
        DatabaseHelper.updateWhereArgs("ad", values, "id = ?", new String[]{ad.getText("id")});
    }
}
