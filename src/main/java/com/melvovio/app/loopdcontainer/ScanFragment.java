/*
 * Scanner screen that hides the manual input view and returns text to the activity that started
 * it. The text comes either from a camera decode in handleResult or from returnScanResult. Both
 * paths go through finishWithResult, which sets RESULT_CODE with the EXTRA_ACCESS_CODE extra and
 * finishes the activity.
 */
package com.melvovio.app.loopdcontainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.utils.BarcodeBitmaps;
import com.melvovio.app.utils.ManualInputScannerFragment;
import com.melvovio.mkusapp300000470.R;

import com.google.zxing.Result;

public class ScanFragment extends ManualInputScannerFragment
{
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Runs after super.onViewCreated so the parent's layout, with its manual input view,
		// already exists.
		View actionView = view.findViewById(R.id.scan_manual_input);
		actionView.setVisibility(View.GONE);
	}


    /**
     * Does nothing when the fragment has no attached activity, so no result is set.
     */
    private void finishWithResult(String scanResult)
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACCESS_CODE, scanResult);

        Activity activity = getActivity();
        if(activity != null)
        {
            activity.setResult(RESULT_CODE, intent);
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ViewGroup plusframe = (ViewGroup) getView().findViewById(R.id.container);
    }

    @Override
	public void returnScanResult(String result)
	{
        finishWithResult(result);
    }

    @Override
    public void handleResult(Result scanResult)
    {
        // The scan result passes through BarcodeBitmaps.getResultText before being returned.
        String utf8 = BarcodeBitmaps.getResultText(scanResult);

        finishWithResult(utf8);
    }
	
	/**
	 * The caller starts this screen with REQUEST_CODE and checks for RESULT_CODE before reading
	 * the extra.
	 */
	public static int REQUEST_CODE = 451, RESULT_CODE = 752;
	public static String EXTRA_ACCESS_CODE = "accesscode";
}
