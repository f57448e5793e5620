package com.melvovio.app.views;

/**
 * Told by ColouredToolbar when the width of its action menu changes, so the navigation bar logo can
 * be sized to the room that is left.
 */
public interface NavBarLogoResizeListener {
    /**
     * @param menuWidth the new measured width of the action menu in pixels, always above zero
     */
    void onMenuWidthChanged(int menuWidth);
}
