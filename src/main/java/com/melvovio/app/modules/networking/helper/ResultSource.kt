package com.melvovio.app.modules.networking.helper

import androidx.lifecycle.MutableLiveData

/**
 * A source that takes the outcome of each call (a response key, or an ApiResult) as one stream.
 */
interface ResultSource : DataSource {
    val result: MutableLiveData<Any>

    fun clearPresenter()
}
