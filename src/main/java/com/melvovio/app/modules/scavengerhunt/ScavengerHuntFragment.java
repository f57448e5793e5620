/*
 * Shows the scavenger hunt items of one launcher, or of one nested group when opened from a group
 * row, and lets a logged-in user scan codes to tick items off. onCreate reads the arguments and
 * the launcher row, and onViewCreated builds the scan button, creates the manager, loads the items
 * and starts the event download. A scan comes back through onActivityResult under request code
 * 650. It is looked up in the manager, marked in the list at once and saved on a background
 * thread, then checkCompletion may open a congratulations page or dialog. Subscriptions collected
 * in disposables are cleared when the view is destroyed.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.emailprompt.EmailPromptDialog;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * Relies on the inherited rootView and viewReused fields, and on the list plumbing of
 * AbstractListFragment (setListAdapter, getListView).
 */
public class ScavengerHuntFragment extends AbstractListFragment {

  private ProgressBar progressBar;
  /**
   * Row of the "launchers" table loaded in onCreate; it supplies eventid, splashscreenurl and
   * description.
   */
  private DataRecord launcherData;
  /**
   * Created only in onViewCreated after the login check, so every method that uses it assumes that
   * step ran.
   */
  private ScavengerHuntManager store;
  private String groupId;
  /**
   * Stays null until loadItems delivers items; checkCompletion and markScannedItem return early
   * while it is null.
   */
  private ItemAdapter adapter;
  private String launcherId;
  /**
   * Holds the subscriptions from loadEvent and loadItems so onDestroyView can stop their callbacks
   * from touching a discarded view.
   */
  private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

  /**
   * isNested is put in the intent by onListItemClick when a group row is opened.
   */
  private String getLaunchType() {
    return getArguments().getBoolean("isNested", false) ? "group" : "launcher";
  }

  /**
   * For a nested launch this also tracks a "group" event on every call, so each analytics call
   * that uses it records that event too.
   */
  private String getLaunchId() {
    if (getArguments().getBoolean("isNested", false)) {
      String id = groupId;
      Analytics.EventTracker.track("group", id);
      return id;
    } else {
      return getArguments().getString("launcherid", null);
    }
  }

  private void hideProgress() {
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Request code 650 is the one onActivityResult matches to read the "SCAN_RESULT" extra.
   */
  private void startScan() {
    Navigator.openForResult(getActivity(), new Intent(), Navigator.BARCODE_SCANNER, LocalizationUtil.getStringFromDb("scan_title_scan"), 650);
  }

  /**
   * Reads the scavengerhunt row for this launcher and, once the manager reports the group fully
   * scanned, prefers the congratulations URL over the congratulations text.
   */
  private void checkCompletion() {
    if (adapter == null) return;

    DataRecord launcher = DatabaseHelper.getFirstRow("scavengerhunt", "launcherid", launcherId);

    if (store.isGroupFullyScanned(groupId)) {
      Analytics.EventTracker.track("scavengerhuntcomplete", getLaunchType(), getLaunchId(), groupId);


      if (launcher.hasValue("congratulationsurl")) {
        Intent intent=new Intent();
        String url = launcher.getText("congratulationsurl");
        // The separator depends on the URL: one without "?" gets "?appid=…&deviceid=…", and one
        // that already has a query gets "&appid=…" instead.
        intent.putExtra("url",url + (url.contains("?") ? "&" : "?") +"appid="+AppConfig.appId+"&deviceid="+ EmailSettings.getDeviceId(getActivity()));
        Navigator.openActivity(getActivity(),intent,Navigator.CONTENT_DETAIL,
            LocalizationUtil.getStringFromDb("catalog_title_detail"));
      } else if (launcher.hasValue("congratulationstext")) {
        DialogHelper.showDialog(getActivity(), false, "", launcher.getText("congratulationstext"));
      }
    }
  }

  /**
   * The shown flag is stored per event id before the gallery starts, so the splash opens at most
   * once per event; the info menu item can still reopen it.
   */
  private void showSplashScreen() {
    if (!launcherData.hasValue("splashscreenurl") ||
        store.isExplanationImageShown(launcherData.getText("eventid", false)))
      return;

    store.setExplanationImageShown(launcherData.getText("eventid", false), true);
    Intent intent = new Intent(getActivity(), Gallery.class);
    intent.putExtra("urls", launcherData.getText("splashscreenurl"));
    intent.putExtra("showClose", true);
    startActivity(intent);
  }

  /**
   * Downloads the event on the io scheduler with a new manager. "SUCCESS" reloads the items, any
   * non-blank result runs the completion check, and a blank result is ignored.
   */
  private void loadEvent() {
    io.reactivex.Observable.fromCallable(() -> new ScavengerHuntManager()
        .downloadScavengerHunt(launcherData.getText("eventid")))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<String>() {
          @Override
          public void onNext(String s) {
            if (StringUtil.isNullOrBlank(s)) {
              return;
            }

            if ("SUCCESS".equals(s)) {
              loadItems();
            }

            checkCompletion();
          }

          @Override
          public void onError(Throwable throwable) {
            AppConfig.DebugLog.log("Scavenger Hunt", "Download failed : " + throwable);
            hideProgress();
          }

          @Override
          public void onSubscribe(Disposable d) {
            disposables.add(d);
          }

            @Override
            public void onComplete() {
                // The progress bar is hidden on completion or on error, so it disappears whatever
                // the download returns.
                hideProgress();
            }
        });
  }

  /**
   * Finds the row by its code among the loaded items and updates it on screen first. The scan is
   * then saved on the io scheduler, and completion is checked on the main thread only after that
   * save.
   */
  private void markScannedItem(String code) {
    if (adapter == null) return;
    int position = adapter.indexOfCode(code);

    if (position == -1) return;

    markItemChecked(position);

    HuntItem item = adapter.getItem(position);

    io.reactivex.Observable.fromCallable(() -> {
          store.saveScan(launcherData.getText("eventid"), item.id);
          return true;
        }
    ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(b -> checkCompletion());
  }

  /**
   * Fetches the group's items on the io scheduler. It runs from onViewCreated and again after a
   * successful download, so the adapter can be replaced while the screen is open.
   */
  public void loadItems() {
    io.reactivex.Observable.fromCallable(() -> store.getItemsForGroup(groupId))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<List<HuntItem>>() {
          @Override
          public void onNext(List<HuntItem> items) {
            if (items == null && items.isEmpty()) {
              AppConfig.DebugLog.log("Scavenger Hunt", "No items found");
            } else {
              // hasGroups also decides what a row tap does in onListItemClick: open a nested hunt
              // or open a content detail.
              if (store.hasGroups()) {
                showGrid(items);
              } else {
                showList(items);
              }
            }
          }

          @Override
          public void onError(Throwable throwable) {

          }

          @Override
          public void onSubscribe(Disposable d) {
            disposables.add(d);
          }

            @Override
            public void onComplete() {

            }
        });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // clear disposes the current subscriptions but keeps the container usable, which matters
    // because the fragment instance and this field outlive its view.
    disposables.clear();
  }

  @Override
  public void onCreate(Bundle arg0) {
    super.onCreate(arg0);
    setHasOptionsMenu(true);
    // The same launcher id keys both the "launchers" row here and the "scavengerhunt" row read in
    // checkCompletion.
    launcherId = getArguments().getString("launcherid");
    launcherData = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
    groupId = getArguments().getString("groupid");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view can have only one parent, so a root view kept from an earlier creation is detached
    // before being returned again.
    if (DeviceUtils.isNotInViewGroup(rootView)) {
      // No reusable root view, so inflate the layout for this fragment
      rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
    } else {
      // Reuse the existing root view after detaching it from its old parent
      viewReused = true;
      ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // 16 is the id given to the info item in onCreateOptionsMenu. This path shows the splash
      // gallery without checking the shown flag.
      case 16:
        Intent intent = new Intent(getActivity(), Gallery.class);
        intent.putExtra("urls", launcherData.getText("splashscreenurl"));
        intent.putExtra("showClose", true);
        startActivity(intent);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // The info item exists only when a splash URL exists, so the handler for id 16 always has a
    // URL to open.
    if (launcherData.hasValue("splashscreenurl")) {
      MenuItem menuItem = menu.add(0, 16, 0, LocalizationUtil.getStringFromDb("scavengerhunt_action_info"));
      menuItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_info, LocalizationUtil.getEventInt("navigationColor")));
      menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  /**
   * A non-blank timestamp makes getView draw the checked icon. If the row is on screen, its text
   * fades out and the check icon fades in over 1000 ms. Otherwise the adapter is notified so the
   * row redraws when scrolled into view.
   */
  public void markItemChecked(int position) {
    HuntItem item = adapter.getItem(position);

    if (item == null) return;

    // Mark the item as scanned locally
    item.timestamp = "0";

    View view = adapter.getVisibleView(position);

    if (view == null) {
      adapter.notifyDataSetChanged();
    } else {
      TextView text = (TextView) view.findViewById(R.id.initial);
      ImageView icon = (ImageView) view.findViewById(R.id.icon);
      text.animate().alpha(0f).setDuration(1000);
      icon.setAlpha(0f);
      icon.setVisibility(View.VISIBLE);
      icon.animate().alpha(1f).setDuration(1000);
      icon.setImageResource(R.drawable.scavenger_checked);

    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Returning here leaves store and progressBar unset, and nothing is loaded for this view.
    if (!Account.SessionStore.isLoggedIn()) {
      ensureLoggedIn();
      return;
    }

    progressBar = view.findViewById(R.id.progressBar);

    Tracker.trackScreen(this, Tracker.getTrackerId("92", "list", null));

    TextView descriptionView = view.findViewById(R.id.description);

    if (launcherData.hasValue("description"))
      descriptionView.setText(launcherData.getText("description"));
    else
      descriptionView.setVisibility(View.GONE);


    ImageView button = view.findViewById(R.id.add_button);
    button.setVisibility(View.VISIBLE);

    ShapeDrawable shapeDrawable = new ShapeDrawable();
    shapeDrawable.setShape(new OvalShape());
    shapeDrawable.getPaint().setColor(LocalizationUtil.getEventInt("navbarColor"));

    // Only when navbarColor equals -1 is the button image replaced by the QR icon tinted with
    // navigationColor.
    if (LocalizationUtil.getEventInt("navbarColor") == -1) {
      button.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_qr, LocalizationUtil.getEventInt("navigationColor")));
    }
    
    button.setBackground(shapeDrawable);
    button.setContentDescription(LocalizationUtil.getStringFromDb("general_action_scan"));
    // A session with an email scans at once. With a blank stored email, the prompt dialog opens
    // and the scan starts only if an email was saved when it closes. Any other case also scans.
    button.setOnClickListener(onClick -> {

      if (Account.SessionStore.hasEmail(TCApplication.getInstance().getApplicationContext()))
        startScan();
      else if (StringUtil.isNullOrBlank(Account.SessionStore.getEmail(TCApplication.getInstance().getApplicationContext()))) {
        new EmailPromptDialog(onClick.getContext(), () -> {
          if (!StringUtil.isNullOrBlank(Account.SessionStore.getEmail(TCApplication.getInstance().getApplicationContext()))) {
            startScan();
          }
        }, "").show();
      } else {
        startScan();
      }
    });

    // The manager must exist before the three calls below, since each of them uses it.
    store = new ScavengerHuntManager();
    loadItems();
    loadEvent();
    showSplashScreen();



    Analytics.EventTracker.track(getLaunchType(), getLaunchId());
  }

  /**
   * Each call builds a fresh adapter from the loaded items, replacing any earlier one along with
   * its local scan marks.
   */
  private void showGrid(List<HuntItem> items) {
    adapter = new ItemAdapter(getActivity(), items);
    setListAdapter(adapter);
  }

  private void showList(List<HuntItem> items) {
    adapter = new ItemAdapter(getActivity(), items);
    setListAdapter(adapter);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    HuntItem huntItem = (HuntItem) l.getItemAtPosition(position);

    // The nested screen receives groupid and isNested, which its onCreate and getLaunchType read.
    if (store.hasGroups()) {
      Intent intent = new Intent();
      intent.putExtra("groupid", huntItem.id);
      intent.putExtra("isNested", true);
      Navigator.openActivity(getActivity(), intent, Navigator.SCAVENGER_HUNT, huntItem.name);
    } else {
      Intent intent = new Intent();
      intent.putExtra("id", huntItem.id);
      Navigator.openActivity(getActivity(), intent, Navigator.CONTENT_LIST_DETAIL, LocalizationUtil.getStringFromDb("catalog_title_detail"));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 650:
        if (intent != null) {
          if (!StringUtil.isNullOrBlank(intent.getStringExtra("SCAN_RESULT"))) {
            String code = intent.getStringExtra("SCAN_RESULT");

            Analytics.EventTracker.track("scannedscavengerhunt", getLaunchType(), getLaunchId(), code);

            AppConfig.DebugLog.log("Scavenger Hunt", "Scan code : " + code);

            // The lookup uses the manager's data for the group, not the adapter. A blank id means
            // no item matches the code, and a blank timestamp means the item is not yet scanned.
            HuntItem item = store.findItemByScancode(groupId, code);

            if (StringUtil.isNullOrBlank(item.id)) {
              Toast.makeText(getActivity(),
                  LocalizationUtil.getStringFromDb("scavengerhunt_label_no_results_for_this_code"),
                  Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isNullOrBlank(item.timestamp)) {
              // markScannedItem finds the row again by code in the adapter and does nothing if the
              // items are not loaded yet.
              markScannedItem(code);
            } else {
              Toast.makeText(getActivity(),
                  LocalizationUtil.getStringFromDb("scavengerhunt_label_already_scanned"),
                  Toast.LENGTH_SHORT).show();
            }
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  private class ItemAdapter extends ArrayAdapter<HuntItem> {

    public ItemAdapter(Context context, List<HuntItem> items) {
      super(context, 0, items);
    }

    /**
     * Linear search by exact match on value that skips items with a blank value. It returns the
     * first match, or -1 when nothing matches or the list is empty.
     */
    public int indexOfCode(String code) {
      int size = getCount();

      for (int index = 0; index < size; index++) {
        HuntItem item = getItem(index);

        if (StringUtil.isNullOrBlank(item.value))
          continue;

        if (item.value.equals(code)) {
          return index;
        }
      }

      return -1;
    }

    /**
     * Rows are recycled, so every field is set on each call to avoid showing the previous item's
     * state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      HuntItem item = getItem(position);

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.cell_tcobject_square, parent, false);
      }

      TextView text = (TextView) convertView.findViewById(R.id.text);
      TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
      TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

      text.setText(item.name);
      sub1.setVisibility(View.GONE);
      sub2.setVisibility(View.GONE);
      icon.setVisibility(View.VISIBLE);

      // A blank timestamp means unscanned, which shows the trophy icon; any other value shows the
      // check.
      if (StringUtil.isNullOrBlank(item.timestamp)) {
        icon.setImageResource(R.drawable.scavenger_throphy);
      } else {

        icon.setImageResource(R.drawable.scavenger_checked);
      }


      return convertView;
    }

    // Returns the row view for the position if it is currently on screen, else null
    public View getVisibleView(int position) {
      // Example: with the first visible position 5 and 4 children, last is 8, so position 7 maps
      // to child index 2, while position 9 returns null.
      int first = getListView().getFirstVisiblePosition();
      int last = first + getListView().getChildCount() - 1;

      if (position < first || position > last) return null;

      return getListView().getChildAt(position - first);
    }
  }
}
