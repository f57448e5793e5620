/*
 * Shows one registrant's details on the check-in screen, lets the user check that registrant in or
 * out, and reports the outcome. onCreate reads the registrant id, the parent type and id, and an
 * optional earlier result and error from the arguments. onViewCreated builds an optional seating
 * pager and either shows an invalid-registrant banner or loads the registrant record and fills the
 * name, picture and contact cells. Tapping the check-in or check-out icon writes an operation into
 * the registrant record and starts a background task; performTask runs the operation and postTask
 * turns the result code into a status banner or an error. The last successful code is kept in
 * mResultMessage and handed back through returnResult when canRefresh is called.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * Relies on members inherited from CheckInBase (performCheckIn, performCheckOut,
 * startCheckOutTask, launchActivity, canRefresh) to run the operation off the screen and return a
 * result.
 */
public class CheckInRegistrantDetailFragment extends CheckInBase implements View.OnClickListener {

    private TextView mTxtViewStatus;
    private TextView mTxtViewCategory;
    private TextView mTxtViewName;
    private TextView mTxtViewCompany;
    private ImageView mIvPic;
    private ImageView mIvCheckIn;
    private ImageView mIvCheckOut;
    /**
     * Comes from the "id" argument and is required, because the screen closes without it; it also
     * keys the seating query and the tracking path, and it is shown as the name for an invalid
     * registrant.
     */
    private String mRegistrantId;
    private View mLlCheckinMsg;
    private View mErrorView;
    /**
     * mParentType and mParentId are only passed unchanged to performCheckIn and performCheckOut.
     */
    private String mParentType;
    /**
     * An earlier result code and error handed in by the caller; mResult picks the fallback record
     * table and the first banner, and both strings together flag an invalid registrant.
     */
    private String mResult, mError;
    private String mParentId;

    /**
     * The pager, the indicator and the two dot drawables are only assigned when seating rows are
     * shown; the dots are also only created when there is more than one row.
     */
    private ViewPager mViewPager;
    private ScrollView mScrollView;
    private LinearLayout mSeatIndicator;
    private Drawable mActiveDot;
    private Drawable mInactiveDot;
    /**
     * Holds the last result code that postTask accepted as a check-in or check-out outcome;
     * returnResult sends it only when it is not blank.
     */
    private String mResultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A missing or blank id leaves nothing to show, so the screen closes and returns before
        // setHasOptionsMenu, which means the Close item is never added.
        if (arguments != null && !StringUtil.isNullOrBlank(arguments.getString("id"))) {
            mRegistrantId = arguments.getString("id");
            // Reads from the same bundle as arguments; only the id is checked, so the other values
            // may be null.
            mParentType = getArguments().getString("parenttype");
            mParentId = getArguments().getString("parentid");
            mResult = arguments.getString("result");
            mError = arguments.getString("error");
        } else {
            closeScreen();
            AppConfig.DebugLog.log("CheckIn Registrant Detail", "Id not found");
            return;
        }

        // Without this call onCreateOptionsMenu is never invoked and the Close item does not
        // appear.
        setHasOptionsMenu(true);
    }

    private void closeScreen() {
        Navigator.closeFragment(this);
    }

    /**
     * Sends RESULT_OK with the "result" extra through launchActivity, but only after a check-in or
     * check-out has succeeded on this screen.
     */
    private void returnResult() {
        if (!StringUtil.isNullOrBlank(mResultMessage)) {
            Intent intent = new Intent();
            intent.putExtra("result", mResultMessage);
            launchActivity(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // 55 is the id given to the Close item in onCreateOptionsMenu, so the two values must
            // stay equal; the call still passes on to super afterwards.
            case 55:
                closeScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation and uses the id read in onCreate.
        Tracker.trackScreen(this, Tracker.buildTrackingPath("93", "detail", mRegistrantId));
        return inflater.inflate(R.layout.layout_check_in_registrant_detail, container, false);
    }

    /**
     * Maps the code to 0 (checked in), 1 (already checked in), 2 (checked out), 3 (already checked
     * out) or -1 and updates the icons and banner to match. For example, "RESULT_ALREADY_CHECK_IN"
     * gives 1: the check-in icon is disabled at 0.2 alpha, the banner shows the already-checked-in
     * label, and check-out is enabled. An unknown code gives -1, which matches no case, so nothing
     * changes. Both callers pass a code they have already checked.
     */
    private void showCheckStatus(String registrantId, String status) {
        int RESULT_SUCCESS = 0;
        switch (status) {
            case "RESULT_CHECK_IN_SUCCESS":
                RESULT_SUCCESS = 0;
                break;
            case "RESULT_ALREADY_CHECK_OUT":
                RESULT_SUCCESS = 3;
                break;
            case "RESULT_ALREADY_CHECK_IN":
                RESULT_SUCCESS = 1;
                break;
            case "RESULT_CHECK_OUT_SUCCESS":
                RESULT_SUCCESS = 2;
                break;
            default:
                RESULT_SUCCESS = -1;
                break;
        }
        switch (RESULT_SUCCESS) {
            case 0:
                //RESULT_CHECK_IN_SUCCESS
                mIvCheckIn.setEnabled(false);
                mIvCheckIn.setAlpha(0.2f);
                mIvCheckIn.setImageResource(R.drawable.ic_fill_checkin);

                mLlCheckinMsg.setVisibility(View.VISIBLE);
                mLlCheckinMsg.setBackgroundColor(Color.parseColor("#7ED321"));
                mTxtViewStatus.setVisibility(View.VISIBLE);
                // The banner text is built from the name already on screen, so mTxtViewName must
                // be filled before this method runs.
                mTxtViewStatus.setText((mTxtViewName.getText() + " " + LocalizationUtil.getStringFromDb("checkin_label_checked_in")).toUpperCase());
                // Joins every category name for the registrant with ", ". For example, rows "VIP"
                // and "Speaker" give "VIP, Speaker" and are shown as "VIP, SPEAKER"; with no rows
                // the category view is left as it was.
                List<DataRecord> reCategoryList = DatabaseHelper.queryRows("registrantcategory", "registrantid", registrantId);
                String categoryText1 = "";
                for (int i = 0; i < reCategoryList.size(); i++) {
                    // The separator goes only before the second and later names.
                    if (!categoryText1.equals("")) {
                        categoryText1 += ", ";
                    }
                    categoryText1 += reCategoryList.get(i).getText("name");
                }
                if (!StringUtil.isNullOrBlank(categoryText1)) {
                    mTxtViewCategory.setVisibility(View.VISIBLE);
                    mTxtViewCategory.setText(categoryText1.toUpperCase());
                }
                mIvCheckOut.setEnabled(true);
                mIvCheckOut.setAlpha(1);
                mIvCheckOut.setImageResource(R.drawable.ic_checkout);
                break;
            // Same banner layout as a fresh check-in, but with its own colour, label and icon.
            case 1:
                //RESULT_REGISTRANT_ALREADY_CHECK_IN
                mIvCheckIn.setEnabled(false);
                mIvCheckIn.setAlpha(0.2f);
                mIvCheckIn.setImageResource(R.drawable.ic_fill_already_checkin);

                mLlCheckinMsg.setVisibility(View.VISIBLE);
                mLlCheckinMsg.setBackgroundColor(Color.parseColor("#F5A623"));
                mTxtViewStatus.setVisibility(View.VISIBLE);
                mTxtViewStatus.setText((mTxtViewName.getText() + " " + LocalizationUtil.getStringFromDb("checkin_label_alreadychecked_in")).toUpperCase());
                reCategoryList = DatabaseHelper.queryRows("registrantcategory", "registrantid", registrantId);
                String categoryText2 = "";
                for (int i = 0; i < reCategoryList.size(); i++) {
                    if (!categoryText2.equals("")) {
                        categoryText2 += ", ";
                    }
                    categoryText2 += reCategoryList.get(i).getText("name");
                }
                if (!StringUtil.isNullOrBlank(categoryText2)) {
                    mTxtViewCategory.setVisibility(View.VISIBLE);
                    mTxtViewCategory.setText(categoryText2.toUpperCase());
                }
                mIvCheckOut.setEnabled(true);
                mIvCheckOut.setAlpha(1);
                mIvCheckOut.setImageResource(R.drawable.ic_checkout);
                break;
            // Mirrors the check-in case: check-out becomes dimmed and disabled, and check-in is
            // enabled again with its normal icon.
            case 2:
                //RESULT_CHECK_OUT_SUCCESS
                mIvCheckOut.setEnabled(false);
                mIvCheckOut.setAlpha(0.2f);
                mIvCheckOut.setImageResource(R.drawable.ic_fill_checkout);

                mLlCheckinMsg.setVisibility(View.VISIBLE);
                mLlCheckinMsg.setBackgroundColor(Color.parseColor("#EC1C19"));
                mTxtViewStatus.setVisibility(View.VISIBLE);
                mTxtViewStatus.setText((mTxtViewName.getText() + " "
                        + LocalizationUtil.getStringFromDb("checkin_label_checked_out")).toUpperCase());
                reCategoryList = DatabaseHelper.queryRows("registrantcategory", "registrantid", registrantId);
                String categoryText3 = "";
                for (int i = 0; i < reCategoryList.size(); i++) {
                    if (!categoryText3.equals("")) {
                        categoryText3 += ", ";
                    }
                    categoryText3 += reCategoryList.get(i).getText("name");
                }
                if (!StringUtil.isNullOrBlank(categoryText3)) {
                    mTxtViewCategory.setVisibility(View.VISIBLE);
                    mTxtViewCategory.setText(categoryText3.toUpperCase());
                }
                mIvCheckIn.setEnabled(true);
                mIvCheckIn.setAlpha(1);
                mIvCheckIn.setImageResource(R.drawable.ic_checkin);
                break;
            // An already-checked-out result leaves the screen unchanged.
            case 3:
                //RESULT_REGISTRANT_ALREADY_CHECK_OUT
                break;
        }
    }

    /**
     * Shows the error overlay with the given text; the overlay is dismissed through bt_close_error
     * in onClick.
     */
    private void showError(String error) {
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.<TextView>findViewById(R.id.error_msg).setText(error);
    }

    /**
     * Fills the screen in order: seating plan, error overlay, the invalid-registrant early exit,
     * the registrant lookup, buttons, name and picture, contact cells, and finally the status for
     * a passed-in result.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#f4f6f8"));
        // The layout params of the detail block and the picture header are changed later,
        // depending on whether a picture is present.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.view_detail).getLayoutParams();
        View viewRegistrantPic = view.findViewById(R.id.ll_pic);
        RelativeLayout.LayoutParams layoutParamsRegistrantPic = (RelativeLayout.LayoutParams) viewRegistrantPic.getLayoutParams();
        View viewBlankSpace = view.findViewById(R.id.container);
        viewBlankSpace.setMinimumHeight(ViewUtils.dpToPx(80));

        mTxtViewStatus = (TextView) view.findViewById(R.id.tv_check_in_status);
        mTxtViewCategory = (TextView) view.findViewById(R.id.tv_category);
        mTxtViewName = (TextView) view.findViewById(R.id.tv_name);
        mTxtViewCompany = (TextView) view.findViewById(R.id.tv_company);
        mIvPic = (ImageView) view.findViewById(R.id.iv_picture);
        mIvCheckIn = (ImageView) view.findViewById(R.id.iv_check_in);
        mIvCheckOut = (ImageView) view.findViewById(R.id.iv_check_out);
        mLlCheckinMsg = view.findViewById(R.id.ll_check_in_msg);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        //Seating Plan
        DataRecord checkInSettings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
        View seatingView = view.findViewById(R.id.ll_seating);

        if (checkInSettings.getTextOrDefault("eseating", "0").equals("1")) {
            // Only seating rows of this event and registrant that are not marked deleted; each row
            // becomes one pager page.
            List<DataRecord> items = DatabaseHelper.queryRowsArgs("registranteseatingdata", "eventid =? AND registrantid =? AND isdeleted = '0'", new String[]{EventManager.getInstance().getEventId(), mRegistrantId});
            if (items.size() > 0) {
                seatingView.setVisibility(View.VISIBLE);

                int backgroundColor = LocalizationUtil.getEventInt("navbarColor");
                int textColor = LocalizationUtil.getEventInt("navigationColor");

                seatingView.setVisibility(View.VISIBLE);
                seatingView.setBackgroundColor(backgroundColor);
                mViewPager = (ViewPager) seatingView.findViewById(R.id.view_pager_seating);
                SeatingPagerAdapter adapter = new SeatingPagerAdapter(getActivity(), items, backgroundColor, textColor);
                mViewPager.setAdapter(adapter);
                // Settles the conflict between horizontal pager swipes and vertical scrolling. It
                // returns false, so the pager still receives and handles every event.
                mViewPager.setOnTouchListener(new View.OnTouchListener() {
                    int startX;
                    int startY;
                    // Raw-pixel distance a finger must move before a direction is chosen.
                    int threshold = 30;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw screen coordinates, so the values do not shift while the
                                // pager content moves under the finger.
                                startX = (int) event.getRawX();
                                startY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int endX = (int) event.getRawX();
                                int endY = (int) event.getRawY();
                                int differenceX = Math.abs(endX - startX);
                                int differenceY = Math.abs(endY - startY);
                                // For example, down at (100,200) and move to (145,210): dx 45, dy
                                // 10, so the horizontal branch stops the pager's parent from
                                // intercepting and the pager keeps the swipe. If dx equals dy, or
                                // both are 30 or less, neither flag changes.
                                if (differenceY > differenceX && differenceY > threshold) {
                                    mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                    mScrollView.getParent().requestDisallowInterceptTouchEvent(true);
                                } else if (differenceX > differenceY && differenceX > threshold) {
                                    mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                                    mScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                break;
                            // Clears both flags when the finger lifts, so the next gesture starts
                            // with no direction chosen.
                            case MotionEvent.ACTION_UP:
                                mScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });

                mSeatIndicator = (LinearLayout) view.findViewById(R.id.ll_seat_indicator);
                int count = items.size();
                // This branch is only reached with at least one row, so a single row hides the
                // indicator and two or more rows show one dot each.
                if (1 >= count) {
                    mSeatIndicator.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Layout param margins are in pixels, not dp.
                    lp.leftMargin = 16;
                    lp.rightMargin = 16;

                    // The active dot uses the event text colour and the inactive dot is gray; both
                    // use the same size arguments.
                    mActiveDot = DialogHelper.createDotDrawable(1, textColor, 0, 0,
                            0, 24, 24);
                    mInactiveDot = DialogHelper.createDotDrawable(1, Color.GRAY,
                            0, 0, 0, 24, 24);

                    // Dots are added in page order, so a child index equals a page position, which
                    // updateSeatIndicator depends on; dot 0 starts active because the pager opens
                    // on page 0.
                    for (int i = 0; i < count; i++) {
                        ImageView dot = new ImageView(getContext());
                        if (i == 0) {
                            dot.setImageDrawable(mActiveDot);
                        } else {
                            dot.setImageDrawable(mInactiveDot);
                        }
                        mSeatIndicator.addView(dot, lp);
                    }

                    // Only page selection matters here: it moves the active dot.
                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            updateSeatIndicator(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                }
                //######## Seating Plan
            } else {
                // The seating section is hidden when there are no rows or when the event has
                // seating turned off.
                seatingView.setVisibility(View.GONE);
            }
        } else {
            seatingView.setVisibility(View.GONE);
        }

        // The error overlay and its close button are set up before the early return below, so they
        // work in both paths.
        mErrorView = view.findViewById(R.id.view_error);
        view.findViewById(R.id.bt_close_error).setOnClickListener(this);

        mTxtViewName.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        mTxtViewCompany.setTextColor(LocalizationUtil.getEventInt("textcolor"));

        // Only the exact pair "RESULT_INVALID_REGISTRANT" / "Invalid registrant" takes this path.
        // It shows the raw id as the name, uses the compact header and returns before any
        // registrant lookup, so neither check-in icon gets a tag or a listener.
        if (!StringUtil.isNullOrBlank(mResult) && !StringUtil.isNullOrBlank(mError)
                && "RESULT_INVALID_REGISTRANT".equals(mResult)
                && "Invalid registrant".equals(mError)) {
            mTxtViewName.setText(mRegistrantId);
            // Same compact header as a registrant without a picture: 120dp tall, with the detail
            // block pushed down by 80dp.
            layoutParamsRegistrantPic.height = ViewUtils.dpToPx(120);
            layoutParams.setMargins(0, ViewUtils.dpToPx(80), 0, 0);
            viewRegistrantPic.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));
            mIvPic.setVisibility(View.GONE);
            mLlCheckinMsg.setVisibility(View.VISIBLE);
            mLlCheckinMsg.setBackgroundColor(Color.parseColor("#EC1C19"));
            mTxtViewStatus.setVisibility(View.VISIBLE);

            mTxtViewStatus.setText(LocalizationUtil.getStringFromDb("checkin_label_invalid_registrant").toUpperCase());
            return;
        }

        // Both branches make the same lookup; only when a result was passed in, and the record
        // found has no "id", does it fall back to the "tmp_registrant" table.
        DataRecord registrant = null;
        if (StringUtil.isNullOrBlank(mResult)) {
            registrant = CheckinManager.findRegistrantById(mRegistrantId);
        } else {
            registrant = CheckinManager.findRegistrantById(mRegistrantId);
            if (!registrant.hasValue("id")) {
                registrant = DatabaseHelper.getFirstRow("tmp_registrant", "id", mRegistrantId);
            }
        }
        // The same record object is stored as the tag on both icons, so the operation that one tap
        // writes into it replaces the one written by the previous tap.
        mIvCheckIn.setTag(registrant);
        mIvCheckIn.setOnClickListener(this);
        mIvCheckIn.setContentDescription(LocalizationUtil.getStringFromDb("checkin_action_check_in"));
        // Check-out is shown and wired only when "disablecheckout" is "0"; otherwise the icon is
        // hidden and has no listener.
        if (checkInSettings.getTextOrDefault("disablecheckout", "0").equals("0")) {
            mIvCheckOut.setVisibility(View.VISIBLE);
            mIvCheckOut.setTag(registrant);
            mIvCheckOut.setOnClickListener(this);
            mIvCheckOut.setContentDescription(LocalizationUtil.getStringFromDb("checkin_action_check_out"));
        } else {
            mIvCheckOut.setVisibility(View.GONE);
        }
        view.findViewById(R.id.view_check_in).setVisibility(View.VISIBLE);

        // A final copy so the anonymous click listeners below can read the record.
        final DataRecord finalRegistrant = registrant;

        // Builds "first last". For example, "Ana" and "Lee" give "Ana Lee", only "Lee" gives
        // "Lee", and only "Ana" gives "Ana " with a trailing space.
        String firstName = registrant.getText("firstname");
        String lastName = registrant.getText("name");
        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtil.isNullOrBlank(firstName)) {
            nameBuilder.append(firstName);
            nameBuilder.append(" ");
        }
        if (!StringUtil.isNullOrBlank(lastName)) {
            nameBuilder.append(lastName);
        }
        mTxtViewName.setText(nameBuilder);
        String imageurl = registrant.getText("imageurl");

        // Without a picture the header is compact and painted in the navbar colour, and the
        // picture view is hidden.
        if (StringUtil.isNullOrBlank(imageurl)) {
            layoutParamsRegistrantPic.height = ViewUtils.dpToPx(120);
            layoutParams.setMargins(0, ViewUtils.dpToPx(80), 0, 0);
            view.findViewById(R.id.ll_pic).setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));
            mIvPic.setVisibility(View.GONE);
        } else {

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);

            // The header is as tall as the screen is wide, and the detail block starts 80 pixels
            // above its bottom. For example, a width of 1080 gives a height of 1080 and a top
            // margin of 1000.
            layoutParamsRegistrantPic.height = displayMetrics.widthPixels;
            layoutParams.setMargins(0, (layoutParamsRegistrantPic.height - 80), 0, 0);
            mIvPic.setVisibility(View.VISIBLE);
            ImageUtil.showScaled(mIvPic, imageurl, R.drawable.icon_exhibitors);

            // The status banner is half transparent so that the photo shows through it.
            mLlCheckinMsg.setAlpha(0.5f);
            mIvPic.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        }
        String company = registrant.getText("company");
        String function = registrant.getText("function");

        // Builds "function at company". For example, a function "Host" with no company gives
        // "Host", and with both present it gives "Host at " followed by the company.
        StringBuilder subTitleBuilder = new StringBuilder();

        if (!StringUtil.isNullOrBlank(function)) {
            subTitleBuilder.append(function);
        }

        // " at " is added only when both parts are present.
        if (!StringUtil.isNullOrBlank(subTitleBuilder.toString()) && !StringUtil.isNullOrBlank(company)) {
            subTitleBuilder.append(" at ");
        }

        if (!StringUtil.isNullOrBlank(company)) {
            subTitleBuilder.append(company);
        }

        // The subtitle view is only made visible when there is text for it.
        if (!StringUtil.isNullOrBlank(subTitleBuilder.toString())) {
            mTxtViewCompany.setVisibility(View.VISIBLE);
            mTxtViewCompany.setText(subTitleBuilder.toString());
        }

        // The description is rendered as HTML in its own cell.
        if (registrant.hasValue("description")) {
            LinearLayout descriptionCell = ViewUtils.addSpannedCell(view, Html.fromHtml(registrant.getText("description")));
            descriptionCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
            descriptionCell.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }

        // Unlike the other cells, the email cell is added whether or not the record has an email;
        // tapping it hands the address to IntentUtils.sendEmail.
        LinearLayout emailCell = ViewUtils.addHighlightedCell(view, registrant.getText("email"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.sendEmail(getActivity(), finalRegistrant.getText("email"));
                    }
                },
                ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_email,
                        LocalizationUtil.getEventInt("actionImageOverlayColor")));
        emailCell.setBackgroundDrawable(ViewUtils.transparentDrawable());

        // The phone cell passes this fragment along with the number to dialPhone.
        if (registrant.hasValue("phonenr")) {
            LinearLayout callUsCell = ViewUtils.addHighlightedCell(view, registrant.getText("phonenr"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentUtils.dialPhone(getActivity(), finalRegistrant.getText("phonenr"),
                                    CheckInRegistrantDetailFragment.this);
                        }
                    },
                    ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_tel,
                            LocalizationUtil.getEventInt("actionImageOverlayColor")));

            callUsCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        // The country cell has no click action and keeps the background it was created with.
        if (registrant.hasValue("country")) {
            LinearLayout addressCell = ViewUtils.addHighlightedCell(view, registrant.getText("country"),
                    null, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_flag,
                            LocalizationUtil.getEventInt("actionImageOverlayColor")));
        }

        // Tapping the address cell hands the address to IntentUtils.openMap.
        if (registrant.hasValue("address")) {
            LinearLayout addressCell = ViewUtils.addHighlightedCell(view, registrant.getText("address"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentUtils.openMap(getActivity(), finalRegistrant.getText("address"));
                        }
                    }, ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_navigate_white,
                            LocalizationUtil.getEventInt("actionImageOverlayColor")));

            addressCell.setBackgroundDrawable(ViewUtils.transparentDrawable());
        }

        // Further registrant detail rows are added by ViewUtils for the same id.
        ViewUtils.addRegistrantDetails(this, mRegistrantId, view);
        // Without a passed-in result no status is shown; otherwise the status is shown last,
        // because showCheckStatus reads the name set above.
        if (StringUtil.isNullOrBlank(mResult)) {
            return;
        }
        showCheckStatus(registrant.getText("id"), mResult);
    }


    /**
     * Tags the shared registrant record with the chosen operation, then starts the background
     * task, whose result reaches postTask.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_check_in:
                DataRecord registrant = (DataRecord) v.getTag();
                DataRecord dataRecord = registrant;
                // performTask reads the "operation" value to choose between check-in and
                // check-out.
                dataRecord.values.put("operation", "OPERATION_CHECK_IN");
                startCheckOutTask(dataRecord);
                break;
            case R.id.iv_check_out:
                DataRecord registrantCheckOut = (DataRecord) v.getTag();
                DataRecord dataRecordCheckOut = registrantCheckOut;
                dataRecordCheckOut.values.put("operation", "OPERATION_CHECK_OUT");
                startCheckOutTask(dataRecordCheckOut);
                break;
            case R.id.bt_close_error:
                // Only hides the overlay; it does not reset the icons.
                mErrorView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 55 must match the case in onOptionsItemSelected; it is shown as an icon at all
        // times.
        MenuItem close = menu.add(Menu.NONE, 55, Menu.NONE, "Close");
        close.setIcon(R.drawable.ad_close_x);
        close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean canRefresh() {
        // Hands back any successful result before deferring to the base behaviour.
        returnResult();
        return super.canRefresh();
    }

    /**
     * Runs off the UI thread. A registrant without a scan code, or with an unknown operation,
     * yields null, which postTask reports as a generic error.
     */
    @Override
    public Object performTask(String id, Object param) {
        DataRecord registrant = (DataRecord) param;
        if (!registrant.hasValue("scancode")) {
            return null;
        }

        switch (registrant.getText("operation")) {
            case "OPERATION_CHECK_IN":
                // The same record is returned, and postTask reads "result", "error" and "id" from
                // it.
                performCheckIn(mParentType, mParentId, registrant);
                return registrant;
            case "OPERATION_CHECK_OUT":
                performCheckOut(mParentType, mParentId, registrant);
                return registrant;
        }

        return null;
    }

    @Override
    public void postTask(String id, Object data) {
        if (data == null) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        DataRecord result = (DataRecord) data;
        // A missing "result" is treated as RESULT_FAILED, which shows the record's "error" text.
        String jsonStatus = result.getTextOrDefault("result", "RESULT_FAILED");
        String resultStatus = jsonStatus;

        switch (resultStatus) {
            case "RESULT_ALREADY_CHECK_IN":
            case "RESULT_CHECK_IN_SUCCESS":
            case "RESULT_CHECK_OUT_SUCCESS":
                // Only these three codes update the banner and are kept for returnResult. For
                // example, "RESULT_CHECK_OUT_SUCCESS" goes to case 2 of showCheckStatus.
                showCheckStatus(result.getText("id"), result.getText("result"));
                mResultMessage = result.getText("result");
                break;
            case "RESULT_FAILED":
                showError(result.getText("error"));
                break;
            // Invalid, access-denied and percentage-passed results show a localised message
            // instead of the record's own error.
            case "RESULT_INVALID_REGISTRANT":
                showError(LocalizationUtil.getStringFromDb("checkin_label_invalid_code"));
                break;
            case "RESULT_ACCESS_DENIED":
            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                showError(LocalizationUtil.getStringFromDb("checkin_label_access_denied"));
                break;
            // Already-checked-out and queued results leave the screen unchanged and store nothing
            // for returnResult.
            case "RESULT_ALREADY_CHECK_OUT":
            case "RESULT_ADDED_TO_QUEUE":
                break;
            // Any code not listed gets the generic toast.
            default:
                Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Marks the dot whose child index equals the selected page as active and all others as
     * inactive.
     */
    private void updateSeatIndicator(int position) {
        int count = mSeatIndicator.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView dot = (ImageView) mSeatIndicator.getChildAt(i);
            if (position == i) {
                dot.setImageDrawable(mActiveDot);
            } else {
                dot.setImageDrawable(mInactiveDot);
            }
        }
    }

    /**
     * Shows one page per seating row. The three headings are loaded once in the constructor and
     * reused for every page.
     */
    public class SeatingPagerAdapter extends PagerAdapter {

        private int backgroundColor;
        private List<DataRecord> items;
        private LayoutInflater inflater;
        private String seatingAreaHeading;
        private String tableHeading;
        private String seatHeading;
        private int textColor;

        public SeatingPagerAdapter(Context context, List<DataRecord> items, int backgroundColor, int textColor) {
            this.backgroundColor = backgroundColor;
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            seatingAreaHeading = LocalizationUtil.getStringFromDb("checkin_label_seating_plan");
            tableHeading = LocalizationUtil.getStringFromDb("checkin_label_table");
            seatHeading = LocalizationUtil.getStringFromDb("checkin_label_seat");
            this.textColor = textColor;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Each page is identified by its own view, because instantiateItem returns that view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Inflates a page and colours all six texts; each heading and value pair is filled only
         * when the row has that field, otherwise the layout's own text stays.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.layout_seating_check_in, container, false);
            itemView.setBackgroundColor(backgroundColor);

            TextView textViewSeatingAreaHeading = (TextView) itemView.findViewById(R.id.text_view_seating_area_heading);
            TextView textViewSeatingArea = (TextView) itemView.findViewById(R.id.text_view_seating_area);
            TextView textViewTableHeading = (TextView) itemView.findViewById(R.id.text_view_table_name_heading);
            TextView textViewTable = (TextView) itemView.findViewById(R.id.text_view_table_name);
            TextView textViewSeatHeading = (TextView) itemView.findViewById(R.id.text_view_seat_name_heading);
            TextView textViewSeat = (TextView) itemView.findViewById(R.id.text_view_seat_name);
            textViewSeatingAreaHeading.setTextColor(textColor);
            textViewSeatingArea.setTextColor(textColor);
            textViewTableHeading.setTextColor(textColor);
            textViewTable.setTextColor(textColor);
            textViewSeatHeading.setTextColor(textColor);
            textViewSeat.setTextColor(textColor);

            if (items.get(position).hasValue("planname")) {
                textViewSeatingAreaHeading.setText(seatingAreaHeading);
                textViewSeatingArea.setText(items.get(position).getText("planname").toUpperCase());
            }
            if (items.get(position).hasValue("tablename")) {
                // For example, a table heading "Table" is shown as "Table / #", and the value is
                // upper-cased.
                textViewTableHeading.setText(tableHeading + " / #");
                textViewTable.setText(items.get(position).getText("tablename").toUpperCase());
            }
            if (items.get(position).hasValue("seatnumber")) {
                textViewSeatHeading.setText(seatHeading + " #");
                textViewSeat.setText(items.get(position).getText("seatnumber").toUpperCase());
            }

            ((ViewGroup) container).addView(itemView);

            // The page was added to the container just before this return; destroyItem removes the
            // same view.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
