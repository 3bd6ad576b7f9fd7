package com.torvetia.odm.utilities;

import androidx.annotation.NonNull;

/**
 * The internal error codes that the web screens (EULA, feedback, rewards) append to their error
 * messages. Each starts with a space, which separates it from the message text.
 */
public class InternalError {
    @NonNull
    private static final InternalError instance = new InternalError();

    /** No network connection at all when a page failed to load. */
    @NonNull
    public final String NO_CONNECTIVITY_ERROR_CODE = " 02000";
    /** A EULA page that finished loading is in error, or it changed (the update alert). */
    @NonNull
    public final String ON_PAGE_FINISHED_EULA_ERROR = " 00001";

    public InternalError() {
    }

    @NonNull
    public static InternalError getInstance() {
        return instance;
    }
}
