package com.obrorix.planetmoney;

/**
 * What the audio cache tells of an episode, by its address.
 */
public interface AudioCacheApi {
	/**
	 * The key is the episode's address, as AudioCacheMap uses it.
	 */
	CacheItem.Status getStatus(String key);

	int getProgress(String key);
}
