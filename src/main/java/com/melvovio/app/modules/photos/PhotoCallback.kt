package com.melvovio.app.modules.photos

/**
 * Callback for photo loading
 */
class PhotoCallback(private val function: (android.widget.ImageView, Any?) -> Unit) : svvbndkjvnslavs.svvbndkjvnslavs.begkelgelgbkewg.skjfnskeroirteq.begkelgelgbkewg {
    /**
     * A null view throws NullPointerException here before the function is called.
     */
    override fun begkelgelgbkewg(view: android.widget.ImageView?, photo: Any?) {
        function(view!!, photo)
    }
}
