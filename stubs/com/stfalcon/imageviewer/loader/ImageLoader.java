/*
 * Stand-in for StfalconImageViewer's com.stfalcon.imageviewer.loader.ImageLoader (the library is
 * not served): loads one image of the viewer into its ImageView.
 */
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, Object image);
}
