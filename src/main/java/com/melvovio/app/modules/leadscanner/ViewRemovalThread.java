/*
 * Sleeps four seconds off the main thread, then removes the given banner from the fragment's
 * container on the UI thread. Nothing is removed when the fragment has lost its activity or its
 * container.
 */
package com.melvovio.app.modules.leadscanner;

import android.app.Activity;
import android.widget.TextView;

class ViewRemovalThread extends Thread {
    final LeadScanFragment fragment;
    final TextView view;

    ViewRemovalThread(LeadScanFragment leadScanFragment, TextView tv) {
        fragment = leadScanFragment;
        this.view = tv;

    }

    @Override
    public void run() {
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Checked after the wait, because the fragment may have been detached meanwhile.
        Activity a = fragment.getHostActivity();

        if (a == null)
            return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.container == null)
                    return;
                if (view != null)
                    fragment.container.removeView(view);

            }
        });
    }
}
