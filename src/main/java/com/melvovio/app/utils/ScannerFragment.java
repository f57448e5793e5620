/*
 * A camera barcode screen that returns the first decoded result to its caller. Once the activity
 * exists, it requests camera permission with code 185 if needed. Only when permission is held does
 * it find R.id.scanner, start the camera and register itself as result handler. onPause and
 * onResume stop and restart the camera only after that lookup set scannerView. A decode, or a
 * result from request code 145, goes out as a RESULT_OK intent with "SCAN_RESULT".
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.mkusapp300000470.R;

public class ScannerFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    protected ZXingScannerView scannerView;

    private void initScanner() {
        // getView must be non-null, so this only works after onCreateView. If the layout lacks the
        // scanner, scannerView stays null and the pause and resume hooks do nothing.
        scannerView = getView().findViewById(R.id.scanner);
        if (scannerView != null) {
            // The camera is initialised and focus is set before startCamera. The result handler is
            // attached last.
            scannerView.initCamera();
            scannerView.invalidate();
            scannerView.setAutoFocus(true);

            scannerView.startCamera();

            scannerView.setResultHandler(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        } else {
            // The kept view is detached from its previous parent before it is returned again.
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // No scanner is started here. Setup waits for onRequestPermissionsResult with this
            // same code, 185.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 185);
        } else {

            initScanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera(); // Stop camera on pause
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 185: {
                // This checks the actual permission state rather than grantResults. A denial
                // closes the fragment instead of leaving a dead camera view.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        initScanner();
                    }
                } else {
                    Navigator.closeFragment(this);
                }
                return;
            }
        }
    }

    @Override
    public void handleResult(com.google.zxing.Result scanResult) {
        // The text is extracted by BarcodeBitmaps and sent back unchanged as "SCAN_RESULT".
        String utf = BarcodeBitmaps.getResultText(scanResult);

        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", utf);

        launchActivity(Activity.RESULT_OK, intent);
        // This screen closes through Navigator, whereas the forwarding path below uses a back
        // press.
        Navigator.closeFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to request code 145 is forwarded. Such a reply must carry data,
        // or getStringExtra throws.
        if (resultCode == Activity.RESULT_OK && requestCode == 145) {
            String scannedString = data.getStringExtra("SCAN_RESULT");

            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", scannedString);
            launchActivity(Activity.RESULT_OK, intent);
            getActivity().onBackPressed();
        }

    }

}
