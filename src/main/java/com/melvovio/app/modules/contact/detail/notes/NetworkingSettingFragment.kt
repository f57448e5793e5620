/*
 * Shows a networking settings screen whose interest-display switch is backed by ScanViewModel.
 * onCreate gets the view model before onViewCreated reads it to decide whether the interest card
 * appears and what state the switch starts in. The fragment is then the switch's change listener
 * and routes each toggle by view id to a view model setter. The discoverable path first opens a
 * non-cancelable progress dialog and then asks the view model to update the flag.
 */
package com.melvovio.app.modules.contact.detail.notes

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.ScanViewModel
import com.melvovio.app.utils.Tracker
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewUtils2
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.mkusapp300000470.R

class NetworkingSettingFragment: BaseFragment(), CompoundButton.OnCheckedChangeListener {

    private lateinit var viewModel: ScanViewModel
    /**
     * Assigned only in showLoadingDialog, so reading it before a dialog has been shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: ProgressDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_networking_setting_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Tracker.track(this, Tracker.buildParams("19", "list", null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the instance survives configuration changes; it must be set
        // here because onViewCreated reads it right away.
        viewModel = ViewModelProviders.of(this).get(ScanViewModel::class.java)
    }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the root of the inflated layout is a ViewGroup; any other root type
        // throws ClassCastException.
        ViewUtils.applyFonts(view as ViewGroup)
         if (viewModel.isInterestShownOnDetail()){
             ViewUtils2.show(view.findViewById<CardView>(R.id.viewInterestSetting))
             // The saved preference is applied before the listener is attached, so restoring it
             // does not fire onCheckedChanged and write the same value back.
             view.findViewById<SwitchCompat>(R.id.switchShowInterest).isChecked = viewModel.isShowInterestPreference()
             view.findViewById<SwitchCompat>(R.id.switchShowInterest).setOnCheckedChangeListener(this)
             view.findViewById<SwitchCompat>(R.id.switchShowInterest).contentDescription = LocalizationUtil.getStringFromDb("networking_label_display_interests")
         }else{
             ViewUtils2.hide(view.findViewById<CardView>(R.id.viewInterestSetting))
         }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Buttons whose id matches neither branch are ignored.
        when (buttonView.id) {
            R.id.switchShowInterest -> updateShowInterest(isChecked)
            R.id.switchDiscoverable -> updateDiscoverable(isChecked)
        }
    }

    private fun updateShowInterest(showInterest: Boolean) {
        viewModel.setShowInterest(showInterest)
    }

    private fun updateDiscoverable(discoverable: Boolean) {
        showLoadingDialog()
        viewModel.updateDiscoverableFlag(discoverable)
    }

    private fun showLoadingDialog() {
        dialog = ProgressDialog(context)
        dialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"))
        // Back presses and outside touches cannot dismiss the dialog while the update runs; each
        // call builds a new dialog and overwrites the field.
        dialog.setCancelable(false)
        dialog.show()
    }
}
