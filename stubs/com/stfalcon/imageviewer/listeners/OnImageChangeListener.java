/*
 * Stand-in for StfalconImageViewer's com.stfalcon.imageviewer.listeners.OnImageChangeListener (the
 * library is not served): told the position of the image the viewer has moved to.
 */
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
