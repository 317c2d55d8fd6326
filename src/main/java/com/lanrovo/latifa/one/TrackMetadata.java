/*
 * Reads the three tags once in the constructor and keeps them in final fields, turning a missing
 * tag into an empty string. The retriever is released in the finally block whether reading
 * succeeded or threw, and a failure to release is only printed, so it never hides the
 * constructor's own exception.
 */
package com.lanrovo.latifa.one;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A local audio file's artist, album and year; "" for each that the file does not give.
 */
final class TrackMetadata {

	final String artist ;
	final String album ;
	final String year ;

	/**
	 * Throws a RuntimeException where the retriever can't read the file.
	 */
	TrackMetadata(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
		try {
			retriever.setDataSource(path) ;
			artist = text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST) ;
			album = text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM) ;
			year = text(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR) ;
		} finally {
			try {
				retriever.release() ;
			} catch (IOException e) {
				e.printStackTrace() ;
			}
		}
	}

	private static String text(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key) ;
		return value != null ? value : "" ;
	}

}
