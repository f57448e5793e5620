package com.melvovio.app.utils;

/**
 * The user's account. Its session and login values are those of {@link com.melvovio.app.utils.SessionStore}.
 */
public class Account {

    /**
     * The login and session store, reached as Account.SessionStore.
     */
    public static class SessionStore extends com.melvovio.app.utils.SessionStore {
    }
}
