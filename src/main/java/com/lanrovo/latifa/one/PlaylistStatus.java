/*
 * Lists the states a playlist goes through while it is loaded, expanded and saved. Each stage has
 * an in-progress state, a success state and an error state, and only loading and expanding can
 * also end cancelled.
 */
package com.lanrovo.latifa.one;

/**
 * What Audio271761_PlaylistManager last did with a playlist; it stores the name in its shared
 * preferences.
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
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
