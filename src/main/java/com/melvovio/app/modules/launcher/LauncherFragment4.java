/*
 * Shows a paged grid of module shortcuts read from the "launchers" table. onCreateView works out
 * how many 120dp rows fit on screen, and each page holds that many rows of three cells. onResume
 * calls loadLauncher, which counts the visible launcher records. If exactly one is visible it
 * opens that module and closes the fragment; otherwise it builds a LauncherPagerAdapter and a row
 * of page dots. For each page the adapter calls loadPageItems and keeps the resulting
 * LauncherGridAdapter by page index. The broadcast receiver uses that map to refresh badge text
 * for a few module ids without rebuilding the pager.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.NotificationRouteFragment;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.checkin.flow.CheckinHelper;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.ModuleAccess;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NewsItem;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LauncherFragment4 extends NotificationRouteFragment {

    /**
     * Views of the update banner, looked up in onCreateView and shown only when UpdateChecker asks
     * for it.
     */
    private TextView updateText;
    private Button updateButton;
    /**
     * The pager and adapter built by loadLauncher. refreshModuleItem returns early while
     * pagerAdapter is still null.
     */
    private ViewPager viewPager;
    private LauncherPagerAdapter pagerAdapter;
    /**
     * Rows per page. onCreateView recomputes it from the screen height before onResume runs, so
     * the default of 3 is normally replaced. Each page holds rowCount * 3 items.
     */
    private int rowCount = 3;
    /**
     * Read from the fragment arguments ("type" and "typeid") in loadLauncher. They act as the
     * column and value that filter the launchers table. typeId also serves as the event id passed
     * to settings and check-in.
     */
    private String typeId, moduleType;

    private LinearLayout updateBox;

    /**
     * Registered in onCreate and unregistered in onDestroy, so badge refreshes arrive for the
     * whole fragment lifetime, not only while it is resumed.
     */
    private BroadcastReceiver moduleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshModuleItem(intent.getStringExtra("MODULE_TYPE_ID"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable options menu
        setHasOptionsMenu(true);

        // Update the module list items intent listener
        BroadcastHelper.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", moduleUpdateReceiver);
    }

    /**
     * Updates the badge of one grid cell in place. The search stops at the first adapter holding a
     * matching item, and within that adapter at the first match. Only that adapter is told its
     * data changed.
     */
    private void refreshModuleItem(String moduleId) {
        if (pagerAdapter == null) return;

        synchronized (pagerAdapter) {
            // Only module ids 101, 65 and 91 get live badge refreshes; a blank id or any other id
            // is ignored.
            if (StringUtil.isNullOrBlank(moduleId) || (!"101".equals(moduleId) && !"65".equals(moduleId) && !"91".equals(moduleId))) return;

            if (pagerAdapter.getGridAdapters().isEmpty()) return;

            Collection<LauncherGridAdapter> adapters = pagerAdapter.getGridAdapters().values();
            if (adapters != null) {
                for (LauncherGridAdapter adapter : adapters) {
                    int adapterCnt = adapter.getCount();
                    if (adapterCnt <= 0) continue;

                    boolean foundItem = false;
                    for (int i = 0; i < adapterCnt; i++) {
                        NewsItem item = adapter.getItem(i);
                        // The broadcast id is matched against the item field read through
                        // getImageUrl. The badge is then recomputed from that same field.
                        if (moduleId.equals(item.getImageUrl())) {
                            item.setDate(ActionBarTitles.getBadgeText(getContext(), item.getImageUrl()));
                            foundItem = true;
                            break;
                        }
                    }

                    if (foundItem) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BroadcastHelper.unregisterReceiver(getContext(), moduleUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.EventTracker.track("event", EventManager.getInstance().getEventId());
        Tracker.trackScreen(this, "");

        loadLauncher();

        BaseLauncher.updateMenu(getActivity());
    }

    /**
     * Posts to the UI thread and returns at once when the fragment is detached, because the work
     * touches views and needs getActivity.
     */
    private void loadLauncher() {

        // Make sure the activity is still available
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                Bundle ex = getArguments();
                // getArguments is dereferenced without a check, so the fragment must be created
                // with arguments holding "type" and "typeid".
                moduleType = ex.getString("type");
                typeId = ex.getString("typeid");
                if (view != null) {
                    ImageView rootInner = (ImageView) view.findViewById(R.id.bg);
                    // With no background image configured, a plain colour is used. Otherwise the
                    // bitmap loads asynchronously.
                    if (StringUtil.isNullOrBlank(LocalizationUtil.getString("iPhone5launcherBackground"))) {
                        rootInner.setBackgroundColor(LocalizationUtil.getEventInt("launcherBackgroundColor"));
                    } else {
                        ImageUtil.loadBitmapAsync(LocalizationUtil.getString("iPhone5launcherBackground"), new ImageUtil.BitmapCallback() {
                            @Override
                            public void onLoaded(final Bitmap bitmap) {
                                // The view is looked up again inside the callback because the
                                // fragment's view may have been destroyed or replaced while the
                                // bitmap loaded.
                                View bgView = getView();
                                if (bgView != null) {
                                    ImageView rootInner = (ImageView) bgView.findViewById(R.id.bg);
                                    if (rootInner != null)
                                        rootInner.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }

                // Starts from the table's row count and subtracts each record that
                // isLauncherVisible rejects, leaving the number of visible launchers.
                double counted = DatabaseHelper.countRowsWhere("launchers", moduleType, typeId);
                List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", moduleType, typeId, "order_value +0 DESC, id");
                for (DataRecord d : launchers) {
                    if (!ActionBarTitles.isLauncherVisible(d)) {
                        counted--;
                    }
                }
                // With a single visible launcher the grid is skipped: the visible record is opened
                // directly and this fragment is closed.
                if (counted == 1) {
                    // If only one item, see if it is valid then start it
                    for (DataRecord launcher : launchers) {
                        if (ActionBarTitles.isLauncherVisible(launcher)) {
                            ActionBarTitles.openModule(getActivity(), launcher.getText("id"));
                        }
                    }

                    Navigator.closeFragment(LauncherFragment4.this);
                } else {
                    // Works out the number of pages by rounding up. For example, with 10 visible
                    // items and rowCount 3, 10 / 9 is 1.111…, which gives pagecnt 1. The digits
                    // after the decimal point are non-zero, so one page is added, giving 2. With
                    // 18 items, 2.0 has a zero fraction and stays at 2. With 0 items the result is
                    // 0.0, giving zero pages.
                    int pagecnt = (int) (counted / (rowCount * 3));
                    long decimalchk = Long.parseLong((counted / (rowCount * 3) + "").split("\\.")[1]);
                    if (decimalchk > 0)
                        pagecnt += 1; // Adding extra page for the leftover items, should be less than (rowCount*3)

                    // Now generate the pager
                    if (view != null && (pagerAdapter == null || viewPager != view.findViewById(R.id.viewerpager))) {
                        pagerAdapter = new LauncherPagerAdapter(pagecnt, getActivity(), moduleType, typeId);
                        viewPager = (ViewPager) view.findViewById(R.id.viewerpager);
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            public void onPageScrollStateChanged(int arg0) {
                            }

                            // Redraws every dot so that only the one at the selected page index
                            // uses the active marker.
                            public void onPageSelected(int arg0) {
                                View pagerView = getView();
                                if (pagerView != null) {
                                    LinearLayout mPager = (LinearLayout) pagerView.findViewById(R.id.pager);
                                    int cnt = mPager.getChildCount();
                                    for (int i = 0; i < cnt; i++) {
                                        ImageView img = (ImageView) mPager.getChildAt(i);
                                        img.setBackgroundDrawable(getResources().getDrawable(i == arg0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                    }
                                }
                            }

                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }
                        });
                        viewPager.setAdapter(pagerAdapter);
                        LinearLayout mPager = (LinearLayout) view.findViewById(R.id.pager);
                        mPager.removeAllViews();
                        // Dots appear only when there is more than one page. Both marker drawables
                        // are tinted with the launcher text colour before any dot uses them.
                        if (pagecnt > 1) {
                            ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_active, LocalizationUtil.getEventInt("launcherTextColor"));
                            ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_inactive, LocalizationUtil.getEventInt("launcherTextColor"));
                            for (int i = 0; i < pagecnt; i++) {
                                ImageView img = new ImageView(getActivity());
                                // These margins are in pixels, since layout params take raw pixel
                                // values.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.leftMargin = 4;
                                layoutParams.rightMargin = 4;
                                img.setLayoutParams(layoutParams);
                                // The first page starts selected, so dot 0 begins active.
                                img.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                mPager.addView(img);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Id 416 is the settings item; it opens the settings page for this event. Every other item
        // goes to the check-in helper first and then to the default handling.
        int id = item.getItemId();
        // If settings button clicked
        if (id == 416) {
            Intent intent = new Intent();
            intent.putExtra("eventid", typeId);
            Navigator.openActivity(getActivity(), intent, Navigator.settingsPage, LocalizationUtil.getLabel("settings_title_page"));
            return true;
        } else {
            CheckinHelper.onCheckinMenuItem(item, typeId, null, getActivity());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        // The fragment keeps the inflated root in the inherited rootView field.
        View view = inflater.inflate(R.layout.viewpager, container, false);
        rootView = view;
        Activity mContext = getActivity();
        DatabaseHelper.getInstance(mContext);

        // Available height is the display height minus 56dp when any ad row exists for the current
        // event, and minus the action bar height.
        int dawwindowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // Height for ad module
        if(DatabaseHelper.countRowsWhere("ad", "eventid", EventManager.getInstance().getEventId()) > 0)
            dawwindowheight -= DensityUtils.dpToPx(56, mContext);

        // Height for actionbar
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Uses the theme's actionBarSize. If the attribute does not resolve or resolves to zero,
        // 48dp is used instead.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
        }
        if (actionBarHeight == 0)
            actionBarHeight = DensityUtils.dpToPx(48, mContext);
        dawwindowheight -= actionBarHeight;
        // Row height is 120dp.
        int rowHeight = DensityUtils.dpToPx(120, mContext);

        // Counts the whole 120dp rows that fit, requiring strictly more space than a row. At
        // density 1, a height of 800 minus 56 for ads and 56 for the action bar leaves 688, which
        // gives 5 rows with 88 left over. A height of exactly 240 gives only 1 row.
        int counted = dawwindowheight;
        rowCount = 0;
        while(counted > rowHeight){
            counted -= rowHeight;
            rowCount++;
        }
        // At least one row is always used, so small screens still show three items per page.
        if (rowCount < 1)
            rowCount = 1;

        // When the host is not a BaseLauncher and a "linktomodule" argument is present, the deep
        // link is resolved and opened on top at once. Nothing opens if it cannot be resolved.
        if(!(getActivity() instanceof BaseLauncher) && getArguments().containsKey("linktomodule")) {


            String linktomodule = getArguments().getString("linktomodule");
            Navigator.NavigationTarget destination = DeepLinkRouter.resolveDeepLink(getActivity(), linktomodule);

            if (destination != null)
                Navigator.openActivity(getActivity(), destination.intent, destination.clazz, destination.title);
        }

        // Update check
        updateText = (TextView) view.findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateText);
        updateText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        updateText.setText(LocalizationUtil.getLabel("update_app_label_update_available_android"));

        updateButton = (Button) view.findViewById(R.id.button_update_text);
        updateButton.setText(LocalizationUtil.getLabel("update_app_action_update"));
        updateButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
        updateButton.setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));

        updateBox = (LinearLayout) view.findViewById(R.id.linear_update_box);

        if (UpdateChecker.shouldShowUpdateDialog(getActivity())){
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = view.getContext().getPackageName();
                Intent intent;
                try {
                    // Check if play store is installed, if not exception is caught and play store page is loaded in browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(intent);
                }
            }
        });

        handleNotificationClick();
        return view;
    }

    /**
     * Returns the visible launchers for one page. All rows are queried again for each call, and
     * hidden records are removed before slicing, so page boundaries match the visible count used
     * in loadLauncher. With rowCount 3, page 1 covers indices 9 to 17; a short last page simply
     * returns fewer items.
     */
    private List<NewsItem> loadPageItems(int page, String moduleType, String moduleTypeId) {
        List<NewsItem> items = new ArrayList<NewsItem>();
        List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", moduleType, moduleTypeId, "order_value +0 DESC, id");
        List<DataRecord> nonValids = new ArrayList<DataRecord>();
        for (DataRecord d : launchers) {
            if (!ActionBarTitles.isLauncherVisible(d)) {
                nonValids.add(d);
            }
        }
        // Hidden records are collected first and removed afterwards, so the list is not changed
        // while the first loop is still iterating over it.
        for (DataRecord d : nonValids) {
            launchers.remove(d);
        }
        int offset = (rowCount * 3) * page;
        for (int i = offset; i < launchers.size(); i++) {
            if (i >= (page + 1) * (rowCount * 3)) break;
            DataRecord d = launchers.get(i);
            // Badge text is computed once, when the page is built. Only refreshModuleItem changes
            // it later.
            String itemDate = ActionBarTitles.getBadgeText(getContext(), d.getText("moduletypeid"));
            items.add(new NewsItem(d.getText("id"), d.getText("title"), d.getText("icon"), itemDate, d.getText("moduletypeid")));
        }
        return items;
    }

    /**
     * Supplies a fixed number of pages, each inflated from tclauncher with a GridView. The page
     * count is set at construction and never changes.
     */
    public class LauncherPagerAdapter extends PagerAdapter {

        private int pageCount;
        private Context context;
        String moduleType, typeId;

        /**
         * Holds the grid adapter of the most recently instantiated page, which may not be the page
         * on screen.
         */
        private LauncherGridAdapter currentGridAdapter;
        /**
         * Maps a page index to its grid adapter. A re-instantiated page overwrites its entry, and
         * destroyItem leaves entries in place.
         */
        private HashMap<Integer, LauncherGridAdapter> gridAdapters = new HashMap<Integer, LauncherGridAdapter>();

        public LauncherPagerAdapter(int pageCount, Context context, String moduleType, String typeId) {
            super();
            this.pageCount = pageCount;
            this.context = context;
            this.moduleType = moduleType;
            this.typeId = typeId;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void startUpdate(View view) {
        }

        public HashMap<Integer, LauncherGridAdapter> getGridAdapters() {
            return gridAdapters;
        }

        @Override
        public Object instantiateItem(View view, final int position) {

            ViewPager mPager = (ViewPager) view;

            final View v = LayoutInflater.from(context).inflate(R.layout.tclauncher, mPager, false);

            final List<NewsItem> items = loadPageItems(position, moduleType, typeId);

            currentGridAdapter = new LauncherGridAdapter(context, items);

            gridAdapters.put(position, currentGridAdapter);

            GridView gridview = (GridView) v.findViewById(R.id.grid);
            gridview.setAdapter(currentGridAdapter);

            mPager.addView(v);

            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity.
            return v;
        }

        @Override
        public void destroyItem(View view, int position, Object obj) {
            ((ViewPager) view).removeView((View) obj);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((View) o);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returns null, so no page state is kept; pages are rebuilt from the database.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Renders launcher items as grid cells. The NewsItem getters are reused as follows:
     * getSubtitle for the icon, getDate for the badge, getUrl for the label, and getTitle for the
     * id used to open the module.
     */
    private class LauncherGridAdapter extends ArrayAdapter<NewsItem> {
        Context c;

        public LauncherGridAdapter(Context context, List<NewsItem> items) {
            super(context, 0, items);
            c = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(c);
            final NewsItem i = getItem(position);

            // Recycled cells are reused as they are. Every field below is set again on each call,
            // so old values do not carry over.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.cell_launcher, parent, false);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // A null or empty icon value falls back to the bundled default icon.
            if(i.getSubtitle()!=null && !i.getSubtitle().equals(""))
                ImageUtil.showImage(icon, i.getSubtitle());
            else
                icon.setImageResource(R.drawable.icon);

            TextView number = (TextView) convertView.findViewById(R.id.number);
            String storedTitle = i.getDate();
            // The badge is hidden when its text is null. When shown, its content description adds
            // the localized notification label for screen readers.
            if (storedTitle != null) {
                number.setText(storedTitle);
                number.setVisibility(View.VISIBLE);
                number.setContentDescription(storedTitle + " " + LocalizationUtil.getLabel("general_label_notification"));
            } else {
                number.setVisibility(View.GONE);
            }

            TextView title  = (TextView) convertView.findViewById(R.id.text);
            title.setText(i.getUrl());

            title.setTextColor(LocalizationUtil.getEventInt("launcherTextColor"));

            icon.setContentDescription(i.getUrl());

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Restricted modules go through the access handler with this fragment and
                        // the item's label; others open directly. Any exception is printed and the
                        // tap is ignored.
                        if (ModuleAccess.SessionStore.isRestricted(getActivity(), i.getTitle()))
                            ModuleAccess.SessionStore.handleRestricted(getActivity(), LauncherFragment4.this, i.getTitle(), i.getUrl());
                        else
                            ActionBarTitles.openModule(getActivity(), i.getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }

        /**
         * All cells report themselves as enabled, so every position can be tapped.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The check-in item is added before the default menu handling runs.
        CheckinHelper.addCheckinMenuItem(menu, inflater, typeId, null, getActivity());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 415 with no data passes 415 and the event id to the host activity's result
        // and finishes it.
        if (resultCode == 415) {
            if (data == null) {
                Intent intent = new Intent();
                intent.putExtra("eventid", typeId);
                getActivity().setResult(415, intent);

                getActivity().finish();
            }
        } else if (246 == resultCode) { // Login required
            Intent loginIntent = Login.createIntent(getActivity());
            loginIntent.putExtra("homebutton", BroadcastHelper.isLoopdApp());
            loginIntent.putExtra("loginFromModule", true);
            loginIntent.putExtra("restart", false);
            getActivity().startActivityForResult(loginIntent, 0);
        } else if (Activity.RESULT_OK == resultCode) {
            // A successful result carrying both "login" and "passhash" counts as a completed
            // login. Loopd apps restart from the splash with the returned event id, and in every
            // case this fragment is closed.
            if (data != null && data.hasExtra("login") && data.hasExtra("passhash")) {
                if (BroadcastHelper.isLoopdApp()) {
                    Intent restartIntent = new Intent(getActivity(), LoopdSplashActivity.class);
                    restartIntent.putExtra("eventid", data.getStringExtra("eventId"));
                    startActivity(restartIntent);
                }

                Navigator.closeFragment(this);
            }
        }
    }

}
