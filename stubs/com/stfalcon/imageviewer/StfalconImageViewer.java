/*
 * Stand-in for StfalconImageViewer's com.stfalcon.imageviewer.StfalconImageViewer (the library is
 * not served). It shows the images full screen in a dialog, one page each in a ViewPager, loaded
 * through the given ImageLoader, with the overlay view on top. The transition image (the thumbnail
 * it opened from) is hidden while the viewer shows, as in the library, but the opening and closing
 * animation is left out. A vertical fling closes the viewer when swipe to dismiss is allowed.
 */
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StfalconImageViewer<T> {

    private final Dialog dialog;
    private ImageView transitionImageView;

    private StfalconImageViewer(final Builder<T> builder) {
        final Context context = builder.context;
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
        if (builder.hiddenStatusBar && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        transitionImageView = builder.transitionImageView;
        dialog.setOnDismissListener(d -> setTransitionImageHidden(false));

        ViewPager pager = new ViewPager(context) {
            private final GestureDetector flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (builder.swipeToDismiss && Math.abs(velocityY) > 2 * Math.abs(velocityX)) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return flings.onTouchEvent(event) || super.dispatchTouchEvent(event);
            }
        };
        pager.setBackgroundColor(Color.BLACK);
        pager.setPageMargin(builder.imageMarginPixels);
        pager.setPadding(builder.containerPaddingPixels, builder.containerPaddingPixels,
                builder.containerPaddingPixels, builder.containerPaddingPixels);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView);
                builder.imageLoader.loadImage(imageView, builder.images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.startPosition, false);
        if (builder.imageChangeListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.imageChangeListener.onImageChange(position);
                }
            });
        }

        FrameLayout root = new FrameLayout(context);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.setContentView(root);
    }

    /**
     * Swaps the thumbnail that stays hidden while the viewer shows, as the page changes.
     */
    public void updateTransitionImage(ImageView imageView) {
        setTransitionImageHidden(false);
        transitionImageView = imageView;
        setTransitionImageHidden(dialog.isShowing());
    }

    private void setTransitionImageHidden(boolean hidden) {
        if (transitionImageView != null) {
            transitionImageView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader imageLoader;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;
        private ImageView transitionImageView;
        private int imageMarginPixels;
        private int containerPaddingPixels;
        private boolean hiddenStatusBar = true;
        private boolean swipeToDismiss = true;
        private View overlayView;

        public Builder(Context context, List<T> images, ImageLoader imageLoader) {
            this.context = context;
            this.images = new ArrayList<>(images);
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> withTransitionFrom(ImageView imageView) {
            transitionImageView = imageView;
            return this;
        }

        public Builder<T> withImageMarginPixels(int marginPixels) {
            imageMarginPixels = marginPixels;
            return this;
        }

        public Builder<T> withContainerPaddingPixels(int paddingPixels) {
            containerPaddingPixels = paddingPixels;
            return this;
        }

        public Builder<T> withHiddenStatusBar(boolean hidden) {
            hiddenStatusBar = hidden;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            swipeToDismiss = allow;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlayView = view;
            return this;
        }

        /**
         * Builds the viewer and shows it at once.
         */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            viewer.setTransitionImageHidden(true);
            return viewer;
        }
    }
}
