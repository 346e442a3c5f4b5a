package com.obrorix.planetmoney;

/**
 * The playlist manager's last status, stored by name so that it outlives the service.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name and matched by suffix, such as _EXPANDING. Renaming a constant breaks both.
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
