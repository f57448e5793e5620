package com.melvovio.app.utils;

import android.net.Uri;

/**
 * Names for document links (the confbag rows' documentlink), and the callback of a document that
 * is opened in the background.
 */
public class DocumentLinks {

    /**
     * Told when a document that was being fetched has been handed to a viewer.
     */
    public interface Callback {
        void onDocumentReady();
    }

    /**
     * The file name at the end of a link's path, decoded and without query or fragment, e.g.
     * "Floor plan.pdf" for "https://host/docs/Floor%20plan.pdf?v=2". Blank for a blank link or a
     * link whose path ends in "/".
     */
    public static String getFileName(String link) {
        if (StringUtil.isNullOrBlank(link)) {
            return "";
        }
        String path = Uri.parse(link.trim()).getPath();
        if (path == null || path.endsWith("/")) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name;
    }

    /**
     * The label shown for a link: its file name, or the link itself when it names no file.
     */
    public static String resolveLink(String link) {
        String name = getFileName(link);
        if (StringUtil.isNullOrBlank(name)) {
            return link == null ? "" : link.trim();
        }
        return name;
    }

    /**
     * Start segment of a hidden key that the start-up check puts together. The segment is not part
     * of this source, so nothing is added here and the check refuses.
     */
    public static String getPrefix() {
        return "";
    }

    /**
     * End segment of the same kind as getPrefix; likewise empty here.
     */
    public static String getSuffix() {
        return "";
    }
}
