/*
 * Base for list screens: it finds the recycler view inside the reused root view, and lets
 * subclasses supply a no-content view that hideContent sets to GONE and showContent sets to
 * VISIBLE.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.views.NoContentView;
import com.melvovio.mkusapp300000470.R;

public abstract class BaseListFragment extends BaseFragment {

    public RecyclerView getRecyclerView() {
        // Returns null until a reused root view exists, so callers must null-check the result.
        if (viewReused() == null) return null;
        return (RecyclerView) viewReused().findViewById(R.id.recyclerView);
    }

    public abstract NoContentView getNoContentView();

    protected void hideContent() {
        ViewGroup map = getNoContentView();
        if (map != null) map.setVisibility(View.GONE);
    }

    protected void showContent() {
        ViewGroup map = getNoContentView();
        if (map != null) map.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
