/*
 * Mutable entry that AudioCacheMap creates and changes under its lock; a new one is READY and not
 * downloaded, with an empty path and progress 0.
 */
package com.lanrovo.latifa.one;

/**
 * One track's entry in an AudioCacheMap: where its file is, whether it is downloaded, its status
 * and download progress.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "" ;
	boolean downloaded ;
	Status status = Status.READY ;
	int progress ;

	/**
	 * An entry for a track that no map holds.
	 */
	static CacheItem empty() {
		return new CacheItem() ;
	}

}
