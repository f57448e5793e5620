/*
 * Shows a ScanFragment as the whole screen and passes runtime permission results on to it, so the
 * fragment learns the outcome of permission requests made through this activity.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.TCActivity;

public class LoopdScanAccessCodeActivity extends TCActivity {

    private ScanFragment accessCodeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessCodeFragment = new ScanFragment();
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(android.R.id.content, accessCodeFragment);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check covers a permission result arriving before onCreate has created the
        // fragment.
        if(accessCodeFragment != null){
            accessCodeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
