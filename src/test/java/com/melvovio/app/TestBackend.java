package com.melvovio.app;

import android.net.Uri;

import com.melvovio.mkusapp300000470.R;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend stand-in in the test, where the app's base_api_url points. */
public final class TestBackend {

    /** The seed event the tests start from. */
    public static final String SEED = "src/test/resources/seed/event.json";

    private TestBackend() {
    }

    public static BackendServer start(String seedFile) throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_api_url)).getPort();
        return BackendServer.start(port).seedFile(seedFile);
    }
}
