/*
 * Draws a pinned header over the top of a RecyclerView. Each onDrawOver inflates and binds a new
 * header view for the first visible child's adapter position. It measures that header to the list
 * width and draws it at the top, or shifted up when the child under the header's bottom edge is
 * itself a header. The measured height is stored in headerHeight, and the touch listener added in
 * the constructor uses it to intercept touches in that top band. HeaderProvider decides which
 * positions are headers and supplies the layout and binding for each header type.
 */
package com.melvovio.app.modules.agenda;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface HeaderProvider {
        boolean isHeader(int position);

        int getHeaderType(int position);

        int getHeaderLayoutRes(int type);

        void bindHeader(View headerView, int position);
    }

    private HeaderProvider headerProvider;
    private int headerHeight;

    public StickyHeaderDecoration(final RecyclerView recyclerView, HeaderProvider headerProvider) {
        this.headerProvider = headerProvider;

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Touches on the pinned header area are intercepted
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // headerHeight is 0 until the first draw. Intercepted events go to the empty
                // onTouchEvent, so touches in the header band never reach the rows underneath.
                return e.getY() <= headerHeight;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(c, recyclerView, state);

        // Child 0 is the topmost laid-out row, and its adapter position picks the header type. A
        // row being removed reports NO_POSITION and skips drawing.
        View child = recyclerView.getChildAt(0);
        if (child == null) return;
        int position = recyclerView.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) return;

        View headerView = inflateHeaderView(position, recyclerView);
        measureAndLayoutHeader(recyclerView, headerView);

        // Finds the row under the pinned header's bottom edge; if there is none, no header is
        // drawn this frame.
        View nextHeaderView = findChildAtY(recyclerView, headerView.getBottom());
        if (nextHeaderView == null) return;

        if (headerProvider.isHeader(recyclerView.getChildAdapterPosition(nextHeaderView))) {
            drawPushedHeader(c, headerView, nextHeaderView);
        } else {
            drawHeader(c, headerView);
        }
    }

    private View inflateHeaderView(int position, RecyclerView recyclerView) {
        int type = headerProvider.getHeaderType(position);
        int layoutRes = headerProvider.getHeaderLayoutRes(type);

        LayoutInflater inflater = LayoutInflater.from(recyclerView.getContext());
        View headerView = inflater.inflate(layoutRes, recyclerView, false);
        // The header type, not the adapter position, is passed as the second argument.
        headerProvider.bindHeader(headerView, type);
        return headerView;
    }
    private void drawHeader(Canvas c, View headerView) {
        c.save();
        c.translate(0, 0);
        headerView.draw(c);
        c.restore();
    }
    // Draws the header shifted up so the next header pushes it out
    private void drawPushedHeader(Canvas c, View headerView, View nextHeaderView) {
        // For example, a header 60 tall with the next header's top at 40 gives an offset of -20,
        // so the pinned header is drawn 20 pixels above the list top.
        int offset = nextHeaderView.getTop() - headerView.getHeight();
        c.save();
        c.translate(0, offset);
        headerView.draw(c);
        c.restore();
    }
    private View findChildAtY(RecyclerView recyclerView, int y) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // The top edge counts and the bottom edge does not, so a y on the boundary between two
            // rows matches only the lower row.
            if (child.getBottom() > y && child.getTop() <= y) return child;
        }
        return null;
    }
    private void measureAndLayoutHeader(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // The height is UNSPECIFIED so the header takes its natural height. getChildMeasureSpec
        // then subtracts the list padding and applies the header's layout params.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        headerHeight = header.getMeasuredHeight();
        // The header is laid out at the origin, and the draw methods place it with canvas
        // translation.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
