package com.melvovio.app.service;

import com.melvovio.app.utils.ImageUtil;

/**
 * Fetches the images the app shows after a data refresh, so that they are in the image cache
 * before a screen needs them: the app and event appearance images, ads, launcher icons, map
 * images and map marker icons. Runs on the caller's (background) thread.
 */
public class ResourceDownloader {

    /**
     * A null event id (several events, or no event data fetched) fetches only the app-wide images.
     */
    public void download(String eventId) {
        ImageUtil.downloadEventImages(eventId);
        ImageUtil.downloadMapImages(eventId);
        ImageUtil.downloadMarkerIcons();
    }
}
