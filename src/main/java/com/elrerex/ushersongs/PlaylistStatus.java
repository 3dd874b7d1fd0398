/*
 * Values are stored by name, so a renamed constant no longer matches what was saved earlier.
 */
package com.elrerex.ushersongs;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE job stands; stored by name in its
 * preferences.
 */
enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
