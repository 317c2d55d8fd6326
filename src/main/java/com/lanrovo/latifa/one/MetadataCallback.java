/*
 * Single-method callback that TrackInfoCallback implements; its implementation also handles null
 * metadata.
 */
package com.lanrovo.latifa.one;

/**
 * Gets a track's metadata once it is read.
 */
interface MetadataCallback {
	void onMetadata(TrackMetadata metadata) ;
}
