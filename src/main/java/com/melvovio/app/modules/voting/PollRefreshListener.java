/*
 * Callback that reports that loading has finished.
 */
package com.melvovio.app.modules.voting;

public interface PollRefreshListener {
    void onLoaded();
}
