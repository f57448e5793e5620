package com.melvovio.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-delete for a list: a row that is dragged sideways past half its width, or flung
 * sideways, slides out and collapses, and the list's owner is asked to delete it. The owner says
 * which rows may be swiped. Set it as the list's touch listener and its scroll listener as the
 * list's scroll listener, which pauses swiping while the list scrolls.
 */
public class ListTouchHandler implements View.OnTouchListener {

    /**
     * The owner of the list.
     */
    public interface Selectable {
        /**
         * Whether the row at this position may be swiped away.
         */
        boolean isSelectable(int position);

        /**
         * Deletes the swiped rows; positions come highest first, so removing them in order keeps
         * the others valid.
         */
        void deleteCheckins(ListView listview, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final Selectable selectable;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private boolean paused;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;

    public ListTouchHandler(ListView listView, Selectable selectable) {
        this.listView = listView;
        this.selectable = selectable;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Pauses swiping while the list is being scrolled.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) {
                    return false;
                }
                findDownView(event);
                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list must not also treat the gesture as a tap or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / downView.getWidth())));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float movedX = event.getRawX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                if (swiping) {
                    if (Math.abs(movedX) > downView.getWidth() / 2f) {
                        dismiss = true;
                        dismissRight = movedX > 0;
                    } else if (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())
                            && (velocityX < 0) == (movedX < 0)) {
                        dismiss = true;
                        dismissRight = velocityX > 0;
                    }
                }
                if (dismiss) {
                    dismissRow(downView, downPosition, dismissRight);
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
        }
        return false;
    }

    /**
     * Finds the row under the finger, if it may be swiped.
     */
    private void findDownView(MotionEvent event) {
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        Rect rect = new Rect();
        int[] listOnScreen = new int[2];
        listView.getLocationOnScreen(listOnScreen);
        int x = (int) event.getRawX() - listOnScreen[0];
        int y = (int) event.getRawY() - listOnScreen[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = listView.getPositionForView(child);
                if (position != ListView.INVALID_POSITION && selectable.isSelectable(position)) {
                    downView = child;
                    downPosition = position;
                }
                return;
            }
        }
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }

    /**
     * Slides the row out, collapses it, then has the owner delete it and restores the row view,
     * which the list reuses.
     */
    private void dismissRow(final View row, final int position, boolean toRight) {
        row.animate()
                .translationX(toRight ? row.getWidth() : -row.getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        row.animate().setListener(null);
                        collapseRow(row, position);
                    }
                });
    }

    private void collapseRow(final View row, final int position) {
        final ViewGroup.LayoutParams params = row.getLayoutParams();
        final int originalParamHeight = params.height;
        final int originalHeight = row.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                row.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                selectable.deleteCheckins(listView, new int[]{position});
                row.setAlpha(1f);
                row.setTranslationX(0);
                params.height = originalParamHeight;
                row.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
