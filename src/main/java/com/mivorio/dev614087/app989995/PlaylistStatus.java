/*
 * Loading and expanding each have a running, an outcome, an error and a cancelled state, while
 * saving has no cancelled state; because names are stored, renaming a constant changes the stored
 * values.
 */
package com.mivorio.dev614087.app989995;

/**
 * The last status of a playlist manager's job. The managers keep it in their SharedPreferences
 * as the constant's name and send it in their broadcasts the same way.
 */
public enum PlaylistStatus {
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
