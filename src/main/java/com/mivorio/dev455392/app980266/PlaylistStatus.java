package com.mivorio.dev455392.app980266;

/**
 * State of a playlist manager's playlist, stored by name in its preferences and broadcasts
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one orphans saved values.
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
