package com.melvovio.app.utils

import android.view.View

/**
 * Hides the view; it takes no room in the layout while hidden.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * The same for a view that may be missing from the layout: a null view is left alone.
 */
object ViewUtils2 {
    fun hide(view: View?) {
        view?.hide()
    }

    fun show(view: View?) {
        view?.show()
    }
}
