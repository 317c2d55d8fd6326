/*
 * Immutable outcome passed to a download callback's onResult.
 */
package com.lanrovo.latifa.one;

import java.io.File;

/**
 * What a TrackDownloader ends with: whether the track is on the device now, and its file.
 */
final class DownloadResult {

	final boolean downloaded ;
	final File file ;

	DownloadResult(boolean downloaded, File file) {
		this.downloaded = downloaded ;
		this.file = file ;
	}

}
