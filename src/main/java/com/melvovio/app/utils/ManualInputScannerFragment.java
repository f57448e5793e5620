/*
 * Extends the camera scanner with a flash toggle, a keyboard button for typing a code by hand, and
 * an info menu item that opens the help screen. Scanned and typed codes leave the same way: a
 * RESULT_OK intent carrying "SCAN_RESULT" passed to launchActivity, followed by a back press. Menu
 * id 65 links onCreateOptionsMenu to onOptionsItemSelected, so the two must change together.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class ManualInputScannerFragment extends ScannerFragment {

    private void showManualInputDialog() {
        InfoDialog.PositiveClickListener inputBoxHandler = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {
                // The dialog is dismissed before the fragment pops. The typed text is returned as
                // it is, empty or not.
                dialog.dismiss();
                returnScanResult(dialog.getInputText());
            }
        };

        // The title, placeholder and button labels all come from localized database keys. Only the
        // positive button has a listener, so cancel just closes the dialog.
        DialogHelper.showInputDialog(
                getContext(),
                false,
                LocalizationUtil.getStringFromDb("leadtracking_alert_title_enter_code"),
                "",
                "",
                InputType.TYPE_CLASS_TEXT,
                LocalizationUtil.getStringFromDb("leadtracking_alert_placeholder_enter_code"),
                LocalizationUtil.getStringFromDb("general_alert_button_ok"),
                LocalizationUtil.getStringFromDb("general_alert_button_cancel"),
                inputBoxHandler,
                null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // 65 is the id given to the info item in onCreateOptionsMenu. The help screen is opened
        // with extra "screen" set to "lead", and super still handles every item afterwards.
        if (item.getItemId() == 65) {
            Intent intent = new Intent();
            intent.putExtra("screen", "lead");

            Navigator.openActivity(getActivity(), intent, Navigator.helpScreen, LocalizationUtil.getStringFromDb("general_action_help"));
        }

        return super.onOptionsItemSelected(item);
    }

    public void returnScanResult(String scannedString) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", scannedString);
        launchActivity(Activity.RESULT_OK, intent);
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toast shows on every view creation, including when the view is reused.
        Toast.makeText(getContext(),"Tapping helps to scan",Toast.LENGTH_LONG).show();

        // The parent's onCreateView is not called, so this layout replaces fragment_scan. The
        // parent's initScanner will then only start a camera if this layout contains R.id.scanner.
        if (DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
        } else {
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        setHasOptionsMenu(true);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ZXingScannerView scannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);

        // Hide the flash button on devices without a camera flash
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) == false) {
            // Hidden up front when the device reports no flash feature. The click handler below
            // also hides the button if the scanner says flash is unavailable.
            ImageButton button = rootView.findViewById(R.id.scan_flash);
            button.setVisibility(View.GONE);
        }

        // The click flips the scanner's flash and swaps the icon: flash_off is shown while the
        // flash is on. On a white nav bar the icon is tinted with navigationColor, presumably so
        // it stays visible; otherwise the plain resource is used.
        ViewUtils.setupNavButton(this, R.id.scan_flash, R.drawable.flash_on, LocalizationUtil.getStringFromDb("scan_label_flash"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton button = (ImageButton) view;
                // The scanner view is looked up at click time, so the toggle always acts on
                // whatever view currently has that id.
                ZXingScannerView scannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                if (scannerView.isFlashAvailable()) {
                    if (scannerView.getFlash()) {
                        scannerView.setFlash(false);
                        if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
                            button.setImageDrawable(ViewUtils.tintDrawableMultiply(getContext(), R.drawable.flash_on, LocalizationUtil.getEventInt("navigationColor")));
                        } else {
                            button.setImageResource(R.drawable.flash_on);
                        }
                    } else {
                        scannerView.setFlash(true);
                        if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
                            button.setImageDrawable(ViewUtils.tintDrawableMultiply(getContext(), R.drawable.flash_off, LocalizationUtil.getEventInt("navigationColor")));
                        } else {
                            button.setImageResource(R.drawable.flash_off);
                        }
                    }
                } else {
                    button.setVisibility(View.GONE);
                }

            }
        });


        // Opens the manual entry dialog. A confirmed entry ends the screen through
        // returnScanResult.
        ViewUtils.setupNavButton(this, R.id.scan_manual_input, R.drawable.manual_input, LocalizationUtil.getStringFromDb("scan_label_keyboard"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showManualInputDialog();
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Added after super, so items from the parent come first. The id must match the check in
        // onOptionsItemSelected.
        MenuItem infoItem = menu.add(
                Menu.NONE,
                65,
                Menu.NONE,
                LocalizationUtil.getStringFromDb("scavengerhunt_action_info")
        );

        infoItem.setIcon(R.drawable.ic_info);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

}
