/*
 * Holds one playlist track's fields, fixed at construction; toString returns the title, so list
 * adapters show it directly.
 */
package com.lanrovo.latifa.one;

/**
 * One track of a playlist. path is where the track is: its web address.
 */
public class AudioItem {

	final String path ;
	final String title ;
	final String description ;
	final String trackType ;

	AudioItem(String path, String title, String description, String trackType) {
		this.path = path ;
		this.title = title ;
		this.description = description ;
		this.trackType = trackType ;
	}

	/**
	 * The title, as a list shows it.
	 */
	@Override
	public String toString() {
		return title ;
	}

}
