/*
 * Base list screen for news: a swipe-to-refresh list with loading and empty states, driven by the
 * items LiveData of NewsViewModel. onViewCreated looks up the views, wires pull-to-refresh to the
 * subclass's reloadNews, and observes items. Each emission either shows the empty message or
 * reveals the list and hands the items to showNews, and then ends the refresh spinner. Subclasses
 * supply rendering and reloading and may use viewModel, newsRecyclerView and the protected
 * helpers.
 */
package com.melvovio.app.modules.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.news.viewmodel.NewsViewModel
import com.melvovio.app.utils.Tracker
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.mkusapp300000470.R

abstract class NewsListFragment : BaseFragment() {
    protected lateinit var viewModel: NewsViewModel
    protected lateinit var newsRecyclerView: RecyclerView
    private lateinit var progressBarView: ProgressBar
    private lateinit var swipeToRefreshView: SwipeRefreshLayout
    private lateinit var emptyView: View


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_list_with_swipe_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        newsRecyclerView = view.findViewById(R.id.rv_data)
        progressBarView = view.findViewById(R.id.pb_loading)
        swipeToRefreshView = view.findViewById(R.id.swipeRefreshLayout)
        emptyView = view.findViewById(R.id.ll_empty_view)

        swipeToRefreshView.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                reloadNews()
            }
        })


        // The view model is set here, after the view lookups, so subclass code that touches
        // viewModel before onViewCreated runs hits an uninitialized lateinit.
        viewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        // The observer is bound to the view's lifecycle, so it is removed when the view is
        // destroyed.
        viewModel.items.observe(viewLifecycleOwner, object : Observer<ArrayList<News>> {
            override fun onChanged(list: ArrayList<News>) {
                // An empty list, for example size 0 after a reload, shows the localized
                // unavailable text in place of the list and passes nothing to showNews.
                if (list.size <= 0) {
                    showEmptyMessage(LocalizationUtil.getStringFromDb("ask_a_question_label_content_unavailable"))
                } else {
                    newsRecyclerView.visibility = View.VISIBLE
                    progressBarView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                    showNews(list)
                }
                // This runs in both branches, so the pull-to-refresh spinner stops even when the
                // result is empty.
                stopRefreshing()
            }
        })

        Tracker.track(this, Tracker.buildParams("1", "list", null))
    }

    /**
     * From the observer this is called only with a non-empty list, after the list has been made
     * visible.
     */
    abstract fun showNews(list: ArrayList<News>)

    /**
     * Called on a pull-to-refresh; the spinner keeps turning until items emits or a subclass calls
     * stopRefreshing.
     */
    abstract fun reloadNews()

    protected fun stopRefreshing() {
        swipeToRefreshView.isRefreshing = false

    }

    /**
     * Hides both the list and the progress bar, then writes the message only into the tv_message
     * text inside the empty view.
     */
    protected fun showEmptyMessage(msg: String) {
        newsRecyclerView.visibility = View.GONE
        progressBarView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        emptyView.findViewById<TextView>(R.id.tv_message).text = msg
    }
}
