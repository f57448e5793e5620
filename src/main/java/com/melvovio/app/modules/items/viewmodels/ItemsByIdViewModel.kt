/*
 * Loads the news items for an integer id on the io scheduler and publishes them on the main thread
 * through a LiveData that is exposed as mutable. Failures are swallowed by a private handler, so a
 * failed load leaves the previous list in place.
 */
package com.melvovio.app.modules.items.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.news.NewsItem
import com.melvovio.app.modules.news.NewsRepository
import java.util.concurrent.Callable
import rx.schedulers.Schedulers

class ItemsByIdViewModel : ViewModel() {
    private val repository = NewsRepository()
    private val _items = MutableLiveData<ArrayList<NewsItem>>()
    val items: MutableLiveData<ArrayList<NewsItem>>
        get() = _items

    fun loadItems(id: Int) {
        // The Callable body runs only on subscription, so getNewsList executes on the io thread
        // rather than on the caller's thread.
        rx.Observable.fromCallable(object : Callable<ArrayList<NewsItem>> {
            override fun call(): ArrayList<NewsItem> {
                return repository.getNewsList(id)
            }
        }
        ).subscribeOn(Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .doOnError(ItemsByIdErrorIgnorer)
            .subscribe(object : rx.functions.Action1<ArrayList<NewsItem>> {
                override fun call(list: ArrayList<NewsItem>) {
                    _items.setValue(list)
                }
            }, ItemsByIdErrorIgnorer
        )
    }
    private object ItemsByIdErrorIgnorer : rx.functions.Action1<Throwable> {
        override fun call(e: Throwable) {
            // errors are ignored
        }
    }
}
