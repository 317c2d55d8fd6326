/*
 * Holds the listener type through which AudioCacheMap reports each status change.
 */
package com.lanrovo.latifa.one;

/**
 * What keeps the audio cache: AudioCacheService.
 */
public interface AudioCacheController {

	/**
	 * Told of each status that a track's entry is given.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status) ;
	}

}
