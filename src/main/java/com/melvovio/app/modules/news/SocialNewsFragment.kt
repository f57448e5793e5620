/*
 * Records an analytics event for the facebook (2) or instagram (4) news channel once the view
 * exists, using the type code and typeid passed as arguments.
 */
package com.melvovio.app.modules.news

import android.os.Bundle
import android.view.View
import com.melvovio.app.modules.formsubmit.ModuleFragment
import com.melvovio.app.utils.Analytics

class SocialNewsFragment : ModuleFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        if (args != null) {
            // A missing type reads as 0, which matches neither branch, so no event is tracked.
            val type = args.getInt("type")
            when (type) {
                2 -> Analytics.EventTracker.track("facebook", "news", args.getString("typeid"))
                4 -> Analytics.EventTracker.track("instagram", "news", args.getString("typeid"))
            }// no default
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
     }
}
