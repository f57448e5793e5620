package com.melvovio.app.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Screen helpers for the contact discovery screens.
 */
object DeviceTimeZone {

    object Units {
        fun dpToPx(dp: Float, context: Context): Int {
            return DensityUtils.dpToPx(dp, context)
        }

        /**
         * Makes room for a panel or list that takes the screen: the soft keyboard of the view's
         * window is closed.
         */
        fun adjustLayout(view: View?) {
            val root = view ?: return
            val inputManager = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
            inputManager.hideSoftInputFromWindow(root.windowToken, 0)
        }
    }
}
