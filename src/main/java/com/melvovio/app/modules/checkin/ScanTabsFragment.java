/*
 * Hosts a camera barcode scanner above a pager of scan tabs and sends each decoded or typed code
 * to the check-in or check-out CheckinScanFragment of the selected tab. The check-out tab and the
 * check-out and currently-in counters exist only when the event's checkinsettings row does not
 * disable checkout. Three counters come from CheckinManager. They are refreshed on resume, on a
 * package-specific broadcast, and by a 30-second poll that starts CheckinCountTask.
 * onActivityCreated builds the scanner, labels and tabs that onResume and the scan handlers later
 * use without null checks. The camera is restarted on resume and two seconds after each scan, and
 * stopped on pause and when the view is destroyed.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.modules.checkin.flow.CheckinCountTask;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives decode results from the scanner view and page events through the tab strip, so all
 * routing to the tab fragments happens here.
 */
public class ScanTabsFragment extends BaseFragment implements ZXingScannerView.ResultHandler, ViewPager.OnPageChangeListener{
    private ViewPager pager;
    private ZXingScannerView scannerView;
    /**
     * Index 0 of the pager; always created in onActivityCreated.
     */
    private CheckinScanFragment checkInFragment;
    /**
     * Stays null when checkout is disabled; it is only reached through pager index 1, which cannot
     * exist with a single tab.
     */
    private CheckinScanFragment checkOutFragment;
    /**
     * Set just before the pager is moved back in code after a declined tab change, so that the
     * selection this causes does not ask for confirmation again.
     */
    private boolean skipNextPageChange;
    /**
     * True when the event's "disablecheckout" setting is anything other than "0"; a missing value
     * defaults to "0", so checkout stays enabled.
     */
    private boolean checkoutDisabled;
    private TextView totalCountLabel;
    private TextView inCountLabel;
    private TextView outCountLabel;
    /**
     * Registered in onResume and unregistered in onPause, so count broadcasts are only handled
     * while the fragment is resumed.
     */
    private BroadcastReceiver checkinCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCounts();
        }
    };
    /**
     * Cleared in onPause. The pending poll is not removed from the handler; its next run sees
     * false and does not post itself again.
     */
    private boolean isPolling;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView and viewReused come from BaseFragment. The inflated view is kept across view
        // recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
        }
        else {
            // A reused view must first leave its old parent, because Android throws when a view
            // that still has a parent is added again.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        return rootView;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * poll and its rescheduling run there.
     */
    Handler handler = new Handler();
    // Refreshes the counts every 30 seconds while the fragment is resumed.
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPolling) {
                // Each run starts one CheckinCountTask and then schedules the next run 30000 ms
                // later, for as long as isPolling stays true.
                new CheckinCountTask(getContext()).execute();
                handler.postDelayed(this, 30000);
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Stopping first means startCamera begins from a closed camera, even when it was still
        // open from before. scannerView is set in onActivityCreated, which runs before onResume.
        scannerView.stopCamera();
        scannerView.startCamera();
        updateCounts();
        Context ctx = getContext();
        if(ctx != null) {
            // The action is the package name plus a fixed suffix, so only broadcasts built with
            // that same string trigger updateCounts.
            ctx.registerReceiver(checkinCountReceiver, new IntentFilter(ctx.getPackageName() + ".checkin_count_updated"));
        }
        isPolling = true;
        // Posting without delay runs the first count task right after resume; later runs follow
        // every 30 s.
        handler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(scannerView != null) {
            scannerView.stopCamera();
        }
        Context ctx = getContext();
        if(ctx != null) {
            ctx.unregisterReceiver(checkinCountReceiver);
        }
        isPolling = false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(scannerView != null) {
            scannerView.stopCamera();
        }
    }

    private void updateCounts() {
        // Requires fragment arguments that hold "parenttype" and "parentid"; getArguments()
        // returning null would throw here and in every click handler below.
        CheckinManager checkinManager = new CheckinManager(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        int total = checkinManager.getCheckinCount();
        int out = checkinManager.getCheckoutCount();
        // The "currently in" label shows CheckinManager's today count, while the total label shows
        // the overall check-in count.
        int in = checkinManager.getTodayCheckinCount();
        // Appending "" turns the int into text; for example, 12 becomes "12".
        totalCountLabel.setText(total + "");
        inCountLabel.setText(in + "");
        outCountLabel.setText(out + "");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The event's settings row supplies disablecheckout, checkintype and cameratype.
        // onViewCreated reads the same row again for cameratype.
        DataRecord settings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
        // Example: "1" gives checkoutDisabled = true, which hides the check-out tab and two
        // counters; "0" or a missing value keeps them.
        checkoutDisabled = !settings.getTextOrDefault("disablecheckout", "0").equals("0");


        ViewUtils3.setLocalizedLabel(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        ViewUtils3.setLocalizedLabel(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        ViewUtils3.setLocalizedLabel(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");
        totalCountLabel = (TextView) getView().findViewById(R.id.checkins_total);
        inCountLabel = (TextView) getView().findViewById(R.id.checkins_in);
        outCountLabel = (TextView) getView().findViewById(R.id.checkins_out);

        // Looked up in the activity's view tree rather than in getView(). Each counter opens
        // CheckinListFragment2 with its own list type: 0 for total, 2 for checked out, 1 for
        // currently in.
        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = LocalizationUtil.getStringFromDb("checkin_label_checked_in");
                Intent i = CheckinListFragment2.createIntent(0, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                Navigator.openClass(getActivity(), i, CheckinListFragment2.class, title);
            }
        });

        View checkOutLL = getView().findViewById(R.id.checkins_out_ll);
        View checkOutSeparator = getView().findViewById(R.id.checkout_separator);
        View checkInLL = getView().findViewById(R.id.checkins_in_ll);
        View currentlyInSeparator = getView().findViewById(R.id.currently_in_separator);
        // With checkout disabled, only the total counter stays on screen; the other two counters
        // and their separators are hidden and get no click handlers.
        if(checkoutDisabled) {
            checkOutLL.setVisibility(View.GONE);
            checkOutSeparator.setVisibility(View.GONE);
            checkInLL.setVisibility(View.GONE);
            currentlyInSeparator.setVisibility(View.GONE);
        }
        else {
            checkOutLL.setVisibility(View.VISIBLE);
            checkOutSeparator.setVisibility(View.VISIBLE);
            checkOutLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = LocalizationUtil.getStringFromDb("checkin_label_checked_out");
                    Intent i = CheckinListFragment2.createIntent(2, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    Navigator.openClass(getActivity(), i, CheckinListFragment2.class, title);
                }
            });


            checkInLL.setVisibility(View.VISIBLE);
            currentlyInSeparator.setVisibility(View.VISIBLE);
            checkInLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = LocalizationUtil.getStringFromDb("checkin_label_currently_in");
                    Intent i = CheckinListFragment2.createIntent(1, getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    Navigator.openClass(getActivity(), i, CheckinListFragment2.class, title);
                }
            });
        }

        // The boolean selects check-in (true) or check-out (false). Both tabs get the same scan
        // mode from "checkintype", defaulting to "fastscan".
        checkInFragment = CheckinScanFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), true);
        checkInFragment.setScanMode(settings.getTextOrDefault("checkintype", "fastscan"));
        if(!checkoutDisabled) {
            checkOutFragment = CheckinScanFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), false);
            checkOutFragment.setScanMode(settings.getTextOrDefault("checkintype", "fastscan"));
        }


        // The order of this list fixes the pager indices that handleResult, showCodeEntryDialog
        // and onPageSelected switch on: 0 is check-in, 1 is check-out.
        List<TabInfo> tabInfoList = new ArrayList<>();
        tabInfoList.add(new TabInfo(checkInFragment, LocalizationUtil.getStringFromDb("checkin_label_check_in")));

        if(!checkoutDisabled) {
            tabInfoList.add(new TabInfo(checkOutFragment, LocalizationUtil.getStringFromDb("checkin_label_check_out")));
        }

        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        TabsAdapter tabsAdapter = new TabsAdapter(tabInfoList, getChildFragmentManager());

        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(tabsAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        View tabsContainer = getView().findViewById(R.id.tabscontainer);
        // With a single tab, the tab strip's container is hidden, leaving only the check-in page.
        if(checkoutDisabled) {
            tabsContainer.setVisibility(View.GONE);
        }
        tabs.setTabsContainer(getActivity(), tabsContainer);

        tabs.setOnPageChangeListener(this);


        scannerView = (ZXingScannerView) getView().findViewById(R.id.scanner);
        scannerView.setAutoFocus(true);
        scannerView.setResultHandler(this);

        // offlineReceiver and onlineReceiver are BaseFragment fields. Going offline shows a
        // colored loading banner. The connection dialog appears only when offline usage is not
        // enabled for the event.
        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showLoading(getActivity(),LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Color.parseColor("#F44336"));
                boolean offlineMode = SecurePrefs.CheckinOffline.isOfflineUsage(context, EventManager.getInstance().getEventId());
                if(!offlineMode) {
                    DialogHelper.showMessageDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
                }
            }
        };
        onlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoading(getActivity());
            }
        };
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The icon shows what the next tap will do: after the flash turns on, it shows flash_off,
        // and the reverse.
        ViewUtils.setupNavButton(this, R.id.scan_flash, R.drawable.flash_on, LocalizationUtil.getStringFromDb("scan_label_flash"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                if(scanner.getFlash()) {
                    scanner.setFlash(false);
                    btn.setImageResource(R.drawable.flash_on);
                }
                else {
                    scanner.setFlash(true);
                    btn.setImageResource(R.drawable.flash_off);
                }
            }
        });


        int numberOfCameras = Camera.getNumberOfCameras();
        DataRecord settings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
        // The switch-camera button is shown only when the device has more than one camera and
        // "cameratype" is "both", which is also the default. Any other value, or a single camera,
        // hides it.
        if(numberOfCameras > 1 && settings.getTextOrDefault("cameratype", "both").equals("both")) {
            ViewUtils.setupNavButton(this, R.id.scan_change_camera, R.drawable.selfie, LocalizationUtil.getStringFromDb("scan_change_camera"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton btn = (ImageButton) v;
                    ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                    scanner.switchCamera();
                }
            });

        }
        else {
            view.findViewById(R.id.scan_change_camera).setVisibility(View.GONE);
        }

        ViewUtils.setupNavButton(this, R.id.scan_manual_input, R.drawable.manual_input, LocalizationUtil.getStringFromDb("scan_label_keyboard"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCodeEntryDialog();
            }
        });
    }

    /**
     * A typed code follows the same routing as a camera scan but goes to onCodeScanned, and it
     * does not restart the camera.
     */
    private void showCodeEntryDialog() {
        InfoDialog.PositiveClickListener listener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog infoDireg) {
                // The dialog is dismissed before dispatching, so the tab fragment's own handling
                // runs with the input dialog already closed.
                infoDireg.dismiss();
                int currentItem = pager.getCurrentItem();
                // Any index other than 0 or 1 is ignored; with checkout disabled, only case 0 can
                // occur.
                switch (currentItem) {
                    case 0:
                        checkInFragment.onCodeScanned(infoDireg.getInputText());
                        break;
                    case 1:
                        checkOutFragment.onCodeScanned(infoDireg.getInputText());
                        break;
                }
            }
        };

        DialogHelper.showInputDialog(getContext(), false, LocalizationUtil.getStringFromDb("leadtracking_alert_title_enter_code"), "", "", InputType.TYPE_CLASS_TEXT, LocalizationUtil.getStringFromDb("leadtracking_alert_placeholder_enter_code"), LocalizationUtil.getStringFromDb("general_alert_button_ok"), LocalizationUtil.getStringFromDb("general_alert_button_cancel"), listener, null);
    }

    @Override
    public void handleResult(Result result) {
        // The result goes to whichever tab is selected at decode time; switching tabs changes
        // where the next scan lands.
        int currentItem = pager.getCurrentItem();
        switch (currentItem) {
            case 0:
                checkInFragment.onScanResult(result);
                break;
            case 1:
                checkOutFragment.onScanResult(result);
                break;
        }


        // Restart the camera after a short delay so the next code can be scanned.
        Handler handler = new Handler();
        // Waits 2000 ms before restarting the camera so the same code is not decoded again at
        // once. The check covers the fragment having been detached, paused (onResume restarts the
        // camera) or the view torn down in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || scannerView == null || !isResumed()) {
                    return;
                }

                scannerView.stopCamera();
                scannerView.startCamera();
            }
        }, 2000);
    }

    /**
     * Required by ViewPager.OnPageChangeListener; scroll progress needs no handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // The confirmation is asked once per tab change, when the pager selects the new tab. The
        // pager's first layout selects no tab, and a drag that springs back selects none either.
        if(skipNextPageChange) {
            skipNextPageChange = false;
            return;
        }

        // Only the No button has a listener, so accepting keeps the new tab. Declining sets the
        // skip flag and selects the other tab. Example: moving to tab 1 and pressing No selects
        // tab 0, and that selection returns early without asking again.
        InfoDialog.NegativeClickListener listener = new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog infoDireg) {
                infoDireg.dismiss();
                skipNextPageChange = true;
                pager.setCurrentItem(position == 1 ? 0 : 1);
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("checkin_alert_message_are_you_sure"), LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), null, listener);
    }

    /**
     * Required by the listener interface; scroll state changes need no handling.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Pairs a tab fragment with its localized title, so the adapter can serve both from one list.
     */
    private class TabInfo {
        public Fragment fragment;
        public String title;
        public TabInfo(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
    }

    /**
     * Serves fragment instances that were already built in onActivityCreated instead of creating
     * new ones, which keeps checkInFragment and checkOutFragment the same objects that receive
     * scan results.
     */
    public class TabsAdapter extends FragmentPagerAdapter {

        private List<TabInfo> tabs;

        public TabsAdapter(List<TabInfo> tabInfos, FragmentManager fm) {
            super(fm);
            tabs = tabInfos;
        }

        @Override
        public int getCount() {
            // One tab when checkout is disabled, otherwise two.
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles were localized when the list was built, so they do not change if the language
            // changes while the fragment is alive.
            return tabs.get(position).title;
        }

    }
}
