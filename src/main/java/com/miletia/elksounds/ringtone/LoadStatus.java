package com.miletia.elksounds.ringtone;

/**
 * Outcome of the last playlist job, stored by name in PlaylistManager's shared preferences.
 */
enum LoadStatus {
    /**
     * Stored by name only, so reordering constants does not affect stored statuses.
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
