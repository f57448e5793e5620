package com.melvovio.app.modules.news.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.modules.news.News
import com.melvovio.app.modules.news.NewsRepository
import java.util.concurrent.Callable
import rx.schedulers.Schedulers

class NewsViewModel : ViewModel() {
    private val repository = NewsRepository()
    private val _items = MutableLiveData<ArrayList<News>>()
    val items: MutableLiveData<ArrayList<News>>
        get() = _items

    /**
     * Loads the general news feed (channel 1). getNews/complete answers with the whole feed, so
     * every page gives the same list and replaces the one shown.
     */
    fun loadNews(page: Int) {
        getNewsList(1)
    }

    /**
     * Loads the items of one channel (1 general, 3 twitter) off the main thread and publishes
     * them on it; a failed load publishes nothing.
     */
    fun getNewsList(channel: Int) {
        rx.Observable.fromCallable(object : Callable<ArrayList<News>> {
            override fun call(): ArrayList<News> {
                return repository.getNewsList(channel)
            }
        }
        ).subscribeOn(Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : rx.functions.Action1<ArrayList<News>> {
                override fun call(list: ArrayList<News>) {
                    _items.setValue(list)
                }
            }, object : rx.functions.Action1<Throwable> {
                override fun call(e: Throwable) {
                    // errors are ignored
                }
            })
    }
}
