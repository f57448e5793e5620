/*
 * Shows the detail screen for one row of the "places" table, chosen by the "id" argument.
 * onCreateView fills the header with the title and address, lists the place's images and info
 * text, and embeds a retained child map fragment. Once that child's activity is created, it calls
 * back into addMarker on this fragment, which picks a marker bitmap and hands it to
 * addMarkerWithIcon to draw the marker and centre the camera. Tapping the map or the viewMap view
 * asks whether to start navigation to the address. The options menu can add a share action that
 * sends the title with a Google Maps directions link.
 */
package com.melvovio.app.modules.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class PlaceDetailFragment extends BaseFragment {

    /**
     * Set in onCreateView, either found by the fragment manager or newly created;
     * addMarkerWithIcon relies on it to reach the GoogleMap.
     */
    private PlaceMapFragment mapFragment;

    /**
     * Loaded from "places" in both onCreateOptionsMenu and onCreateView; onResume,
     * onSaveInstanceState and the click handlers read it afterwards.
     */
    DataRecord place;
    /**
     * Image URLs, each followed by a comma, handed to Gallery under "urls".
     */
    String imageUrls;
    /**
     * Root of the inflated layout; addMarkerWithIcon posts the camera move on its map container.
     */
    View view;

    /**
     * Map fragment that keeps the marker position and title in plain fields, not in arguments, so
     * they survive only through setRetainInstance on the same instance.
     */
    public static class PlaceMapFragment extends SupportMapFragment {

        PlaceDetailFragment owner;
        LatLng position;
        String title;

        public static PlaceMapFragment newInstance(PlaceDetailFragment owner, LatLng pos, String title) {
            PlaceMapFragment mapFragment = new PlaceMapFragment();
            mapFragment.owner = owner;
            mapFragment.position = pos;
            mapFragment.title = title;
            return mapFragment;
        }

        /**
         * Returns the owner's root view rather than a map view, or null when no owner was set;
         * onViewCreated uses it to decide whether to wire the map click.
         */
        public View getMapView() {
            if (owner == null) {
                return null;
            } else {
                return owner.getView();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The marker is placed only when an owner exists, because addMarker lives on the
            // owner. A retained instance still holds the owner from before a configuration change,
            // which is gone; the new owner adds a map fragment of its own.
            if (owner != null && owner.isAdded()) {
                owner.addMarker(position, title);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }
    }

    /**
     * Builds the share text from the title and a directions link, and passes the HTML-stripped
     * text to ShareHelper.
     */
    public void shareVenue() {
        String shareText = place.getTextOrDefault("title", "");
        // The address is URL-encoded for the destination parameter, for example "Main St 1"
        // becomes "Main%20St%201".
        String mapUrl = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(place.getText("addr"));
        shareText = shareText + "\n" + mapUrl;

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(getActivity()));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Html.fromHtml removes markup from the title so the shared text is plain.
        ShareHelper.shareWithImage(getActivity(), Html.fromHtml(shareText).toString(), null, LocalizationUtil.getStringFromDb("place_action_share"), mapUrl);


        Analytics.EventTracker.track("share", "place", place.getText("id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // 5782 is the id given to the share item in onCreateOptionsMenu.
        case 5782:
            shareVenue();
            break;
        }
        // Share is handled, and the superclass result is still returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.EventTracker.track("place", place.getText("id"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreateView can reload the row by this id if the argument lookup returns
        // nothing.
        outState.putString("id", place.getText("id"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks for options-menu callbacks so onCreateOptionsMenu runs for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The row is loaded here as well because this callback can run independently of
        // onCreateView.
        place = DatabaseHelper.getFirstRow("places", "id", getArguments()
                .getString("id"));

        // The share item is added only when launcher module "54" is enabled for the place's
        // eventid.
        if (LauncherModules.hasLauncher("54", place.getText("eventid"))) {
            MenuItem action_share = menu.add(
                    0,
                    5782,
                    0,
                    LocalizationUtil
                            .getStringFromDb("place_action_share"));
            action_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            action_share.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.infovenue, container, false);

        place = DatabaseHelper.getFirstRow("places", "id", getArguments()
                .getString("id"));

        Tracker.trackScreen(this, Tracker.buildScreenName("54", "detail", place.getText("id")));

        // The saved id is used only when the argument lookup returned null.
        if (null != savedInstanceState && null == place)
            place = DatabaseHelper.getFirstRow("places", "id", savedInstanceState.getString("id"));

        ImageView icon = view.findViewById(com.melvovio.mkusapp300000470.R.id.icon);
        icon.setVisibility(View.GONE);

        ViewUtils.setLabelOrHide(R.id.naamEvent, place.getTextOrDefault("title", ""), view);
        ViewUtils.setLabelOrHide(R.id.address, place.getTextOrDefault("addr", ""), view);

        view.findViewById(R.id.header).setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));
        TextView naamEvent = view.findViewById(R.id.naamEvent);
        naamEvent.setTextColor(LocalizationUtil.getEventInt("titleFontColor"));

        TextView address = view.findViewById(R.id.address);
        address.setTextColor(LocalizationUtil.getEventInt("titleFontColor"));

        // collect images
        imageUrls = "";

        // Example: imageurl "a.jpg" plus metavalues "b.jpg" and "c.jpg" gives
        // "a.jpg,b.jpg,c.jpg,"; with none of these the string stays empty and no images cell is
        // added.
        if (place.hasValue("imageurl"))
            imageUrls += place.getText("imageurl") + ",";

        // Collects every image metavalue whose parent is this place, in the order the query
        // returns them.
        List<DataRecord> images = DatabaseHelper.rawQueryAll("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'place' AND parentId == '" + place.getText("id") + "'");
        for (DataRecord r : images)
            imageUrls += r.getText("value") + ",";


        if (imageUrls.length() > 0) {
            View photos = ViewUtils.addClickableCell(
                    view,
                    LocalizationUtil.getStringFromDb("place_action_images"),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), Gallery.class);
                            intent.putExtra("urls",
                                    imageUrls);
                            startActivity(intent);

                            Analytics.EventTracker.track("photos", "place", place.getText("id"));
                        }
                    }, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_images, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            photos.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        if (place.hasValue("info")) {
            // Info text, shown as rendered HTML
            Cell detailsCell = ViewUtils.addSpannedCell(view, Html.fromHtml(place.getText("info", false)));

            ViewUtils.addCell(detailsCell.textView, place.getText("info", false));
            // Links inside the rendered HTML are shown in blue.
            detailsCell.textView.setLinkTextColor(Color.BLUE);
        }

        ViewUtils.addMetaValues(this, "place", place.getText("id"), view);

        // Reuses a map fragment that is already registered under that container id, so a second
        // map is not created.
        mapFragment = (PlaceMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(com.melvovio.app.modules.map.PlaceMapFragment.containerId);
        if (mapFragment == null) {
            // lat and lng are parsed as doubles, so a missing or non-numeric value throws here.
            mapFragment = PlaceMapFragment.newInstance(this, new LatLng(Double.parseDouble(place.getText("lat")), Double.parseDouble(place.getText("lng"))), place.getText("title"));

            // Retained so the same map fragment instance, with its fields, survives a
            // configuration change.
            mapFragment.setRetainInstance(true);
            FragmentTransaction ft = getChildFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.map, mapFragment);
            // The commit is asynchronous, so the child's onActivityCreated, and through it
            // addMarker, runs after this method returns.
            ft.commit();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wires the click only when a map fragment exists and the owner's view is available;
        // otherwise it only logs.
        if (mapFragment != null && mapFragment.getMapView() != null) {
            view.findViewById(R.id.viewMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoDialog.PositiveClickListener onNavigationClick = new InfoDialog.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(View v, InfoDialog dialog) {
                            dialog.dismiss();
                            // Sets the skip-next-logout flag before the external navigation
                            // chooser is started.
                            SecurePrefs.FingerprintLogin.setSkipNextLogout(getContext(), true);
                            // Builds a navigation URI for the place's address and opens it through
                            // a chooser.
                            Uri gmapsIntentUri = Uri.parse("google.navigation:q=" + place.getText("addr"));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapsIntentUri);

                            startActivity(Intent.createChooser(mapIntent, LocalizationUtil.getStringFromDb("place_alert_message_open_with_maps")));
                        }
                    };

                    // Uses an empty title; Yes runs onNavigationClick, while No has no listener
                    // and only closes the dialog.
                    DialogHelper.showConfirmDialog(getActivity(),
                            false,
                            "",
                            LocalizationUtil.getStringFromDb("place_alert_message_open_with_maps"),
                            LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                            LocalizationUtil.getStringFromDb("general_alert_button_no"),
                            onNavigationClick,
                            null);
                }
            });
        } else {
            AppConfig.DebugLog.log("Place Detail", "Failed to set map click listener");
        }
    }

    /**
     * Does nothing for a null position. A blank navigationMarker setting uses the bundled
     * marker_premium bitmap straight away; otherwise the icon loads asynchronously and falls back
     * to the same bitmap when it comes back null. Both paths cast to BitmapDrawable, so the icon
     * must be a bitmap drawable.
     */
    public void addMarker(final LatLng pos, final String title) {
        if (pos != null) {
            String icon = LocalizationUtil.getString("navigationMarker");
            if (StringUtil.isNullOrBlank(icon)){
                Drawable drawable = getResources().getDrawable(R.drawable.marker_premium);
                Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

                addMarkerWithIcon(pos, title, bm);
            } else {
                ImageUtil.loadDrawableAsync(icon, new ImageUtil.DrawableCallback() {
                    @Override
                    public void onLoaded(Drawable drawable) {
                        // The screen may have been left while the icon loaded.
                        if (!isAdded()) return;
                        if (drawable == null){
                            drawable = getResources().getDrawable(R.drawable.marker_premium);
                        }
                        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

                        addMarkerWithIcon(pos, title, bm);
                    }
                });
            }
        }
    }

    /**
     * Adds the marker once the GoogleMap is ready, then separately posts a camera move.
     */
    private void addMarkerWithIcon(final LatLng pos, final String title, final Bitmap icon) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // Zoom buttons are turned off, so the map is not zoomed through built-in controls.
                map.getUiSettings().setZoomControlsEnabled(false);

                MarkerOptions o = new MarkerOptions();
                o.position(pos);
                // The title may hold HTML, so it is rendered to plain text for the marker.
                o.title(Html.fromHtml(title).toString());

                o.icon(BitmapDescriptorFactory.fromBitmap(icon));
                map.addMarker(o);

                // A map tap forwards to the viewMap click, so it opens the same navigation prompt;
                // the null check covers a tap after the fragment's view is gone.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (getView() != null)
                            getView().findViewById(R.id.viewMap).performClick();
                    }
                });
            }
        });

        CameraPosition.Builder bu = new CameraPosition.Builder();
        bu.target(pos);
        bu.tilt(50);
        bu.build();

        // Posted on the map container so the move runs in a later message-queue pass, then waits
        // for the map again; it centres on the marker at zoom 12.
        view.findViewById(R.id.map).post(new Runnable() {
            public void run() {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 12));
                    }
                });
            }
        });

    }
}
