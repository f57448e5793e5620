/*
 * Sets spacing around grid items so that every column ends up the same width and all gaps are
 * even.
 */
package com.melvovio.app.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

  private int  spacing;
  private int  spanCount;

  public GridSpacingItemDecoration(int spanCount, int spacing) {
    this.spanCount = spanCount;
    this.spacing = spacing;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    int column = position % spanCount;
    // Each column takes a share of the spacing. With spanCount 3 and spacing 12, left and right
    // are 12/4, 8/8 and 4/12 for columns 0, 1 and 2.
    outRect.left = spacing - column * spacing / spanCount;
    outRect.right = (column + 1) * spacing / spanCount;
    // Only the first row gets a top offset. Every row gets a bottom offset, so the gap between
    // rows equals spacing.
    if (position < spanCount) {
      outRect.top = spacing;
    }
    outRect.bottom = spacing;
  }

}
