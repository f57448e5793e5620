/*
 * Loads the channel list as triples from the repository on the io scheduler and exposes it
 * read-only as LiveData, delivering results on the Android main thread. Errors go to a handler
 * that discards them, so observers keep the last list. The ViewModel also owns a composite
 * disposable, which it disposes when cleared.
 */
package com.melvovio.app.modules.items.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.modules.news.NewsRepository
import java.util.concurrent.Callable
import rx.schedulers.Schedulers
import kotlin.Triple

class ItemListViewModel : ViewModel() {
    private val repository = NewsRepository()

    private val _items = MutableLiveData<ArrayList<Triple<Int, String, String>>>()
    val items: LiveData<ArrayList<Triple<Int, String, String>>>
        get() = _items

    private val subscription = io.reactivex.disposables.CompositeDisposable()

    fun loadItems() {
        rx.Observable.fromCallable(object : Callable<ArrayList<Triple<Int, String, String>>> {
            override fun call(): ArrayList<Triple<Int, String, String>> {
                return repository.getChannels()
            }
        }
        ).subscribeOn(Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .doOnError(ItemListErrorIgnorer)
            .subscribe(object : rx.functions.Action1<ArrayList<Triple<Int, String, String>>>{
                override fun call(list: ArrayList<Triple<Int, String, String>>) {
                    _items.setValue(list)
                }
            }, ItemListErrorIgnorer)
    }

    override fun onCleared() {
        super.onCleared()
        subscription.dispose()
    }
    /**
     * Passing an error action to subscribe keeps RxJava 1 from throwing
     * OnErrorNotImplementedException. This same object also runs from doOnError, so each error
     * passes through it twice, with no effect either time.
     */
    private object ItemListErrorIgnorer : rx.functions.Action1<Throwable> {
        override fun call(e: Throwable) {
            // errors are ignored
        }
    }
}
