/*
 * Shows a one-page branded wizard that offers fingerprint login. onCreate marks the prompt as
 * shown, reads the optional login and passHash extras, and attaches a pager adapter that builds
 * the single page with event colors and an enable button. Tapping the button enables fingerprint,
 * stores the credentials when both are non-blank, and returns RESULT_FINGERPRINT. Pressing back
 * returns that same result without enabling anything.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.mkusapp300000470.R;

public class FingerprintActivity extends TCActivity {

    private FingerprintPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Both stay null when the launching intent lacks the extra, and then the click handler skips
     * saving credentials.
     */
    private String login;
    private String passHash;

    @Override
    public void onBackPressed() {
        // Back reports the same result code and intent as the enable button, so the caller gets
        // RESULT_FINGERPRINT whether or not fingerprint was turned on.
        setResult(LoopdLoginActivity.RESULT_FINGERPRINT, getIntent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_loopd_wizard_branded);
        super.onCreate(savedInstanceState);

        // The prompt is recorded as shown as soon as the screen is created, before the user makes
        // any choice.
        SecurePrefs.FingerprintSettings.setFingerprintPromptShown(this, true);

        if (getIntent() != null) {
            if (getIntent().hasExtra("login")) {
                login = getIntent().getStringExtra("login");
            }
            if (getIntent().hasExtra("passHash")) {
                passHash = getIntent().getStringExtra("passHash");
            }
        }

        setupView();
    }

    public void setupView() {
        // The whole screen takes the event's button background color, which is why the page below
        // draws its label and icon in the text color.
        findViewById(R.id.wrapper).setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
        setupViewPager();
    }

    public void setupViewPager(){
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        pagerAdapter = new FingerprintPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    public class FingerprintPagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The two event colors are swapped on the button: textcolorButtons fills the button
            // background and buttonBackgroundColor becomes its text color.
            int textColorEvent = LocalizationUtil.getEventInt("textcolorButtons");
            int buttonBackgroundColorEvent = LocalizationUtil.getEventInt("buttonBackgroundColor");

            ViewPager pager = (ViewPager) container;
            View onePage = View.inflate(getApplicationContext(), R.layout.loopd_container_wizard_screen, null);

            TextView label = ((TextView) onePage.findViewById(R.id.label));
            ViewUtils3.setTextForId(onePage, R.id.label, "login_label_enable_touchid");
            label.setTextColor(textColorEvent);

            ImageView imageView = ((ImageView) onePage.findViewById(R.id.image));
            imageView.setImageResource(R.drawable.touch_id);
            ViewUtils.tintDrawableMultiply(FingerprintActivity.this, R.drawable.touch_id, textColorEvent);

            LoopdContainerButton button = (LoopdContainerButton) onePage.findViewById(R.id.button);
            ViewUtils3.setTextForView(button, "login_action_enable_touchid");
            button.setButtonTextColor(buttonBackgroundColorEvent);
            button.setButtonBackgroundColor(textColorEvent);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SecurePrefs.FingerprintSettings.setFingerprintEnabled(FingerprintActivity.this, true);

                    // Fingerprint is enabled regardless, but credentials keyed by app id and
                    // current event id are saved only when both login and passHash are non-blank.
                    if (!StringUtil.isNullOrBlank(login) && !StringUtil.isNullOrBlank(passHash)) {

                        SecurePrefs.FingerprintLogin.saveLogin(FingerprintActivity.this, AppConfig.appId, EventManager.getInstance().getEventId(),
                                login, passHash);
                    }

                    setResult(LoopdLoginActivity.RESULT_FINGERPRINT, getIntent());
                    finish();
                }
            });

            // The inflated page is both added to the container and returned as the item key, which
            // isViewFromObject matches by reference identity.
            pager.addView(onePage);
            return onePage;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        @Override
        public int getCount() {
            // Exactly one page, so the pager never swipes.
            return 1;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so nothing is restored when the pager is recreated.
            return null;
        }
    }

}
