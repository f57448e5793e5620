package com.melvovio.app.modules.launcher;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "slidein" event launcher: the module grid (LauncherFragment4) with the event's modules also
 * listed in a drawer that slides in from the start edge. A module screen shown inside this launcher
 * calls {@link #showBackArrow()}, so the drawer icon turns into a back arrow until the launcher
 * content is back on top.
 */
public class LauncherDrawer extends BaseLauncher implements AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;
    private View drawerContent;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContent = findViewById(R.id.drawer_content);
        drawerList = (ListView) findViewById(R.id.drawer);
        drawerList.setOnItemClickListener(this);
        drawerContent.setBackgroundColor(LocalizationUtil.getEventInt("launcherBackgroundColor"));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.launcher_drawer_open, R.string.launcher_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        showDrawerHeader();
        loadDrawerItems();

        Bundle bundle = new Bundle();
        bundle.putString("type", contextType);
        bundle.putString("typeid", contextId);
        bundle.putString("eventid", contextId);
        bundle.putBoolean("notificationClicked", notificationClicked);
        bundle.putString("conversationId", conversationId);
        // The drawer icon takes the place of the up arrow.
        bundle.putBoolean(BaseFragment.SHOW_HOME_AS_UP_EXTRA, true);
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", contextId);
        if (!StringUtil.isNullOrBlank(event.getText("name"))) {
            bundle.putString("title", event.getText("name"));
        }
        LauncherFragment4 fragment = new LauncherFragment4();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    /**
     * The event's image and name at the top of the drawer.
     */
    private void showDrawerHeader() {
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", contextId);
        ((TextView) findViewById(R.id.drawer_top_text)).setText(event.getText("name"));
        ((TextView) findViewById(R.id.drawer_top_text)).setTextColor(LocalizationUtil.getEventInt("launcherTextColor"));
        ImageView image = (ImageView) findViewById(R.id.drawer_top_image);
        if (StringUtil.isNullOrBlank(event.getText("imageurl"))) {
            image.setVisibility(View.GONE);
        } else {
            ImageUtil.showImage(image, event.getText("imageurl"));
        }
    }

    /**
     * Fills the drawer with the visible modules of the launcher context, in launcher order, each
     * with its badge.
     */
    public void loadDrawerItems() {
        if (drawerList == null) {
            return;
        }
        List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", contextType, contextId, "order_value +0 DESC, id");
        ArrayList<Object> items = new ArrayList<>();
        for (DataRecord launcher : launchers) {
            if (!ActionBarTitles.isLauncherVisible(launcher)) {
                continue;
            }
            items.add(new Attendee(
                    launcher.getText("id"),
                    launcher.getText("title"),
                    ActionBarTitles.getBadgeText(this, launcher.getText("moduletypeid")),
                    null,
                    launcher.getText("icon")));
        }
        drawerList.setAdapter(new Attendee.AttendeeListAdapter(this, items, R.drawable.icon));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        drawerLayout.closeDrawer(drawerContent);
        if (item instanceof Attendee) {
            ActionBarTitles.openModule(this, ((Attendee) item).getKey());
        }
    }

    /**
     * A screen pushed into the launcher's content shows a back arrow instead of the drawer icon,
     * and the drawer stays closed until the launcher content is back.
     */
    public void showBackArrow() {
        if (drawerToggle == null) {
            return;
        }
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showDrawerIndicator() {
        if (drawerToggle == null) {
            return;
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showDrawerIndicator();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDrawerItems();
        showUpdateDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer icon opens and closes the drawer; the back arrow goes back.
        if (item.getItemId() == android.R.id.home && !drawerToggle.isDrawerIndicatorEnabled()) {
            onBackPressed();
            return true;
        }
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
