/*
 * Stand-in for cz.intik's overflow-pager-indicator OverflowPagerIndicator (the library is not
 * served): a row of dots, one per item of the attached RecyclerView, at most MAX_DOTS of them, the
 * dot of the current page drawn dark and the others light. When there are more items than dots,
 * the row shows the window of dots around the current page.
 */
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class OverflowPagerIndicator extends LinearLayout {

    private static final int MAX_DOTS = 9;

    private RecyclerView recyclerView;
    private int selected;

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows one dot per adapter item and follows later changes of the adapter's items.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    refresh();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int count) {
                    refresh();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int count) {
                    refresh();
                }
            });
        }
        refresh();
    }

    /**
     * Marks the dot of the given page as the current one.
     */
    public void onPageSelect(int position) {
        selected = position;
        refresh();
    }

    private void refresh() {
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        selected = Math.max(0, Math.min(selected, itemCount - 1));
        int dots = Math.min(itemCount, MAX_DOTS);
        int first = Math.max(0, Math.min(selected - dots / 2, itemCount - dots));

        removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < dots; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(first + i == selected ? Color.DKGRAY : Color.LTGRAY);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
    }
}
