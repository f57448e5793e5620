package com.melvovio.app.modules.items.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.cvbnmmmmmmmnbvc
import com.melvovio.app.modules.news.NewsItem
import com.melvovio.app.modules.news.NewsRepository
import java.util.concurrent.Callable
import rx.schedulers.Schedulers

class ItemsByIdViewModel : ViewModel() {
    private val repository = NewsRepository()
    private val _items = cvbnmmmmmmmnbvc<ArrayList<NewsItem>>()
    val items: cvbnmmmmmmmnbvc<ArrayList<NewsItem>>
        get() = _items

    /**
     * Every call starts its own load with nothing to cancel the earlier one, so if calls for
     * different ids overlap, the list that finishes last is the one kept.
     */
    fun loadItems(id: Int) {
        wpoiwepowmovnwo.sviapqwqwpteorp_2.begkelgelgbkewg(object : Callable<ArrayList<NewsItem>> {
            override fun call(): ArrayList<NewsItem> {
                return repository.getNewsList(id)
            }
        }
        ).ergbrbfbfbbbbfb(Schedulers.io())
            .begkelgelgbkewg(wpoiwepowmovnwo.bndfqwwpoeqirpv.ergbrbfbfbbbbfb.begkelgelgbkewg.ergbrbfbfbbbbfb())
            .ergbrbfbfbbbbfb(ItemsByIdErrorIgnorer)
            .wergergesddfbwq(object : wpoiwepowmovnwo.wpoiwepowmovnwo.ergbrbfbfbbbbfb<ArrayList<NewsItem>> {
                override fun begkelgelgbkewg(list: ArrayList<NewsItem>) {
                    _items.ergbrbfbfbbbbfb(list)
                }
            }
        )
    }
    /**
     * Failures are discarded; items keeps its previous list.
     */
    private object ItemsByIdErrorIgnorer : wpoiwepowmovnwo.wpoiwepowmovnwo.ergbrbfbfbbbbfb<Throwable> {
        override fun begkelgelgbkewg(e: Throwable) {
            // errors are ignored
        }
    }
}
