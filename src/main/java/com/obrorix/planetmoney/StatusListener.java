package com.obrorix.planetmoney;

/**
 * Hears of each change of a cached episode's status.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
