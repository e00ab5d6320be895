package com.torroren.naraseehagatha;

/** What a playlist manager last did with its playlist file; kept in its preferences. */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own running, result and error constants.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
