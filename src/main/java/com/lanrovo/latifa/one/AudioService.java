/*
 * Static holder of the last playlist handed on; the field is volatile, so a playlist set on one
 * thread is seen by others.
 */
package com.lanrovo.latifa.one;

/**
 * The player is not part of this code. This keeps the playlist that it is to play, as the
 * playlist manager hands it on.
 */
final class AudioService {

	static volatile Playlist playlist ;

	private AudioService() {
	}

	static void playlistLoaded(Playlist value) {
		playlist = value ;
	}

	static void playlistExpanded(Playlist value) {
		playlist = value ;
	}

}
