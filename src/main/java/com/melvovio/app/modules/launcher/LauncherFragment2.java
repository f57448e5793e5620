package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.TCApplication;
import com.melvovio.app.NotificationLaunchFragment;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.messages.MessageSync;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherFragment2 extends NotificationLaunchFragment {

    private String type;
    private String typeId;
    private LinearLayout updateBox;
    private TextView updateText;
    private Button updateButton;
    private TextView notificationLabel;
    private String title;
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationLabel();
        }
    };

    private void updateNotificationLabel() {
        if (notificationLabel != null && title != null) {
            String badge = ActionBarTitles.getBadgeText(getContext(), "101");
            if (StringUtil.isNullOrBlank(badge)) {
                notificationLabel.setText(title);
            } else {
                notificationLabel.setText(title + "(" + badge + ")");
                notificationLabel.setContentDescription(title + "," + badge + " " + LocalizationUtil.getStringFromDb("general_label_notification"));
            }
        }
    }

    public void buildTiles() {
        Activity activity = getActivity();
        if (activity == null) return;

        // Haal de launchers gesorteerd op en verwijder de onzichtbare
        List<DataRecord> launchers = DatabaseHelper.queryRowsOrdered("launchers", type, typeId, "order_value +0 DESC, id");
        List<DataRecord> removes = new ArrayList<DataRecord>();

        for (DataRecord record : launchers) {
            if (!ActionBarTitles.isVisible(record)) {
                removes.add(record);
            }
        }

        for (DataRecord record : removes) {
            launchers.remove(record);
        }

        LinearLayout box = (LinearLayout) activity.findViewById(R.id.box);
        if (box != null) {
            box.removeAllViews();
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        int lastItem = 1;
        LinearLayout rowView = new LinearLayout(activity);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rowView.setLayoutParams(rowParams);
        rowView.setOrientation(LinearLayout.HORIZONTAL);

        // Loop door de gesorteerde items
        for (final DataRecord record : launchers) {
            String icon = record.getText("icon");
            if (icon.contains("_2h_") || icon.contains("_2h.png")) {
                rootView = inflater.inflate(R.layout.cell_tile_launcher_2h, box, false);
            } else {
                rootView = inflater.inflate(R.layout.cell_tile_launcher, box, false);
            }

            ImageUtil.showImage((ImageView) rootView.findViewById(com.melvovio.mkusapp300000470.R.id.icon), icon);

            TextView tvText = (TextView) rootView.findViewById(com.melvovio.mkusapp300000470.R.id.text);
            String titleText = record.getText("title");

            String textBackgroundColor = ControlText.getCurrentControlString("launcherTitleBackgroundColor");
            if (textBackgroundColor == null) {
                textBackgroundColor = ControlText.getCurrentControlString("navbarColor");
            }
            if (textBackgroundColor == null) {
                textBackgroundColor = "000000";
            }
            // Set color with transparency 0x90 (approx 56%)
            int bgColor = Color.parseColor("#90" + textBackgroundColor);
            tvText.setBackgroundColor(bgColor);

            int textColor = LocalizationUtil.getEventInt("launcherTextColor");
            tvText.setTextColor(textColor);

            if (record.getText("moduletypeid").equals("65")) {
                int count = DatabaseHelper.countRowsWhere("push", "read", "0");
                if(Account.SessionStore.getUserId(getContext()) != null) {
                    count += DatabaseHelper.countRowsWhere("messages", "deleted == '0' AND userid == '" + Account.SessionStore.getUserId(getContext()) + "' AND read", "0");
                }
                if (count > 0) {
                    tvText.setText(titleText + "(" + String.valueOf(count) + ")");
                    tvText.setContentDescription(titleText + "," + count + " " + LocalizationUtil.getStringFromDb("general_label_notification"));
                }
                if (count == 0) {
                    tvText.setText(titleText);
                }
            } else if (record.getText("moduletypeid").equals("101")) {
                this.notificationLabel = tvText;
                this.title = titleText;
                updateNotificationLabel();
            } else {
                tvText.setText(titleText);
            }
            if (record.getText("moduletypeid").equals("91")) {
                int count = DatabaseHelper.countRowsWhere("push", "read", "0");
                if(Account.SessionStore.getUserId(getContext()) != null) {
                    count += DatabaseHelper.countRowsWhere("leads", "synced", "0");
                    if (count > 0) {
                        tvText.setText(titleText + "(" + String.valueOf(count) + ")");
                        tvText.setContentDescription(titleText + "," + count + " " + LocalizationUtil.getStringFromDb("general_label_notification"));
                    }
                    if (count == 0) {
                        tvText.setText(titleText);
                    }
                } else {
                    tvText.setText(titleText);
                }
            }
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActionBarTitles.openModule(getActivity(), record.getText("id"));
                }
            });

            if (icon.contains("_2.png") || icon.contains("_2_") || icon.contains("_2h.png") || icon.contains("_2h_")) {
                if (rowView.getChildCount() == 1) {
                    CardView view = (CardView) inflater.inflate(R.layout.cell_tile_launcher, box, false);
                    view.setBackgroundColor(LocalizationUtil.getEventInt("launcherBackgroundColor"));

                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params2.weight = 0.5f;
                    if (lastItem == 0) {
                        params2.topMargin = 0;
                    }
                    view.setLayoutParams(params2);
                    view.removeAllViews();

                    rowView.addView(view);
                    box.addView(rowView);

                    rowView = new LinearLayout(getContext());
                    rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    rowView.setOrientation(LinearLayout.HORIZONTAL);
                    lastItem = 0;
                }

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                if (lastItem == 0) {
                    params2.topMargin = 0;
                }
                rootView.setLayoutParams(params2);
                box.addView(rootView);
                AppConfig.DebugLog.log("FRD", "View added to box: " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).bottomMargin);
                lastItem = 0;
            } else {
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                params2.weight = 0.5f;
                if (rowView.getChildCount() == 1) {
                    params2.leftMargin = 0;
                }
                if (lastItem == 0) {
                    params2.topMargin = 0;
                }
                rootView.setLayoutParams(params2);

                rowView.addView(rootView);
                AppConfig.DebugLog.log("FRD", "View added to row: " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rootView.getLayoutParams()).bottomMargin);

                if (rowView.getChildCount() == 2) {
                    box.addView(rowView);
                    AppConfig.DebugLog.log("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) rowView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rowView.getLayoutParams()).bottomMargin);
                    rowView = new LinearLayout(getContext());
                    rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    rowView.setOrientation(LinearLayout.HORIZONTAL);

                    lastItem = 0;
                }
            }
        }

        if (rowView.getChildCount() != 0) {
            if (rowView.getChildCount() == 1) {
                CardView view = (CardView) inflater.inflate(R.layout.cell_tile_launcher, box, false);
                view.setBackgroundColor(0);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) view.getLayoutParams();
                params2.weight = 0.5f;
                view.setLayoutParams(params2);

                view.removeAllViews();

                rowView.addView(view);
                AppConfig.DebugLog.log("FRD", "Empty view added to row: " + ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
            }
            box.addView(rowView);
            AppConfig.DebugLog.log("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) rowView.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) rowView.getLayoutParams()).bottomMargin);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewReused) {
            return;
        }
        if (StringUtil.isNullOrBlank(LocalizationUtil.getString("iPhone5launcherBackground"))) {
            getView().setBackgroundColor(LocalizationUtil.getEventInt("launcherBackgroundColor"));
        } else {
            ImageUtil.loadBitmapAsync(LocalizationUtil.getString("iPhone5launcherBackground"), new ImageUtil.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    View view = getView();
                    if (view != null) {
                        view.setBackground(new BitmapDrawable(TCApplication.getInstance().getResources(), bitmap));
                    }
                }
            });
        }

        type = getArguments().getString("type");
        typeId = getArguments().getString("typeid");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BroadcastHelper.unregisterReceiver(getContext(), refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.EventTracker.trackEvent("event", EventManager.getInstance().getEventId());
        // Berichten in een aparte thread synchroniseren.
        new Thread(new Runnable() {
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MessageSync.syncMessages(activity);
                }
            }
        }).start();

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastHelper.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle bundle) {
        if (DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = li.inflate(R.layout.tileview, parent, false);
        } else {
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        updateText = (TextView) rootView.findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateText);
        updateText.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        updateText.setText(LocalizationUtil.getStringFromDb("update_app_label_update_available_android"));
        updateButton = (Button) rootView.findViewById(R.id.button_update_text);
        updateButton.setText(LocalizationUtil.getStringFromDb("update_app_action_update"));
        updateButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
        updateButton.setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);
        if (UpdateChecker.shouldShowUpdateDialog(getActivity())) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = view.getContext().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    LauncherFragment2.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    LauncherFragment2.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        handleNotificationClick();
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        type = getArguments().getString("type");
        typeId = getArguments().getString("typeid");

        buildTiles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 415) {
            if (data == null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("eventid", typeId);
                getActivity().setResult(415, returnIntent);
                getActivity().finish();
            }
        } else if (246 == resultCode) {
            Intent loginIntent = Login.createIntent(getActivity());
            loginIntent.putExtra("homebutton", BroadcastHelper.isLoopdApp());
            loginIntent.putExtra("loginFromModule", true);
            loginIntent.putExtra("restart", false);

            getActivity().startActivityForResult(loginIntent, 0);
        } else if (Activity.RESULT_OK == resultCode) {
            if (data != null) {
                if (data.hasExtra("login") && data.hasExtra("passhash")) {
                    if (BroadcastHelper.isLoopdApp()) {
                        Intent i = new Intent(getActivity(), LoopdSplashActivity.class);
                        i.putExtra("eventid", data.getStringExtra("eventId"));
                        startActivity(i);
                    }
                    Navigator.closeFragment(this);
                }
            }
        }
    }

}
