/*
 * Loads one news item by id off the main thread and publishes it through LiveData. The repository
 * call runs on the io scheduler, and the result is delivered on the Android main thread. Failures
 * are dropped, so the previous value stays unchanged.
 */
package com.melvovio.app.modules.items.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.news.NewsItem
import com.melvovio.app.modules.news.NewsRepository
import java.util.concurrent.Callable
import rx.schedulers.Schedulers

class ItemDetailViewModel : ViewModel() {
    private val repository = NewsRepository()
    private val _item = MutableLiveData<NewsItem>()
    val item: MutableLiveData<NewsItem>
        get() = _item

    fun loadItem(id: String) {
        rx.Observable.fromCallable(object : Callable<NewsItem> {
            override fun call(): NewsItem {
                return repository.getNewsById(id)
            }
        }
        ).subscribeOn(Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .doOnError(ItemDetailErrorIgnorer)
            .subscribe(object : rx.functions.Action1<NewsItem> {
                override fun call(newsItem: NewsItem) {
                    // setValue is only allowed on the main thread, which observeOn ensures.
                    // Overlapping loadItem calls run independently, so the last one to finish
                    // wins.
                    _item.setValue(newsItem)
                }
            }, ItemDetailErrorIgnorer)
    }
    private object ItemDetailErrorIgnorer : rx.functions.Action1<Throwable> {
        override fun call(e: Throwable) {
            // errors are ignored
        }
    }
}
