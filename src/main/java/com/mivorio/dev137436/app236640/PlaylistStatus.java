package com.mivorio.dev137436.app236640;

/**
 * Status of a playlist manager's current (or most recent) load, expand or save, kept in its
 * preferences under "STATUS".
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress, a done and an error state. Only
     * loading and expanding can be cancelled.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
