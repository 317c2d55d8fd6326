/*
 * Holds a playlist's tracks and playback state, plus two helpers for making one. PlaylistLoader
 * reads or writes the binary form: format int, save time, id, name, options, position, index,
 * shuffled flag, track count and four strings per track. load fills a private playlist, which the
 * Playlist(loader, context) constructor then copies. PlaylistExpander builds the tracks from
 * parallel arrays, and build copies its playback fields in. Both poll a volatile state, so another
 * thread can stop them between tracks.
 */
package com.lanrovo.latifa.one;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where the player stands in them. PlaylistLoader reads and writes it
 * in the app's private files, PlaylistExpander builds it from string arrays.
 */
public class Playlist {

	/** First int of a saved playlist. */
	static final int FORMAT = 0x504c5331 ;

	final String id ;
	final String name ;
	int options ;
	long currentPosition ;
	int currentIndex ;
	boolean shuffled ;
	/**
	 * A final list that the loader, the expander and the copying constructor fill in place.
	 */
	final List<AudioItem> tracks = new ArrayList<>() ;

	Playlist(String id, String name) {
		this.id = id ;
		this.name = name ;
	}

	/**
	 * Takes what the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// loader.playlist must be set, either by a finished load or by the saving constructor;
		// after PlaylistLoader() alone it is null.
		this(loader.playlist.id, loader.playlist.name) ;
		this.options = loader.playlist.options ;
		this.currentPosition = loader.playlist.currentPosition ;
		this.currentIndex = loader.playlist.currentIndex ;
		this.shuffled = loader.playlist.shuffled ;
		// The new playlist gets its own list but shares the AudioItem objects, which are
		// immutable.
		this.tracks.addAll(loader.playlist.tracks) ;
	}

	/**
	 * Loads a playlist with PlaylistLoader() and load, or saves one with PlaylistLoader(playlist)
	 * and save. The state may be set to CANCELLED from another thread; load stops then.
	 */
	static class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING ;
		/** When the playlist was saved (msecs). */
		long timestamp ;
		private Playlist playlist ;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist ;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED ;
		}

		/**
		 * A missing file throws FileNotFoundException, one cut short or of another format
		 * IOException.
		 */
		void load(Context context, String filename) throws IOException {
			// openFileInput is outside the try, so a missing file throws before the catch below
			// and the state stays PENDING.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))) ;
			try {
				// A loader cancelled before it starts returns normally, leaving its playlist and
				// state unchanged.
				if (isCancelled()) {
					return ;
				}
				state = LoaderState.RUNNING ;
				if (in.readInt() != FORMAT) {
					throw new IOException(filename + " is not a playlist") ;
				}
				timestamp = in.readLong() ;
				// Java evaluates arguments left to right, so the first readUTF is the id and the
				// second the name, matching the order in which save writes them.
				Playlist read = new Playlist(in.readUTF(), in.readUTF()) ;
				read.options = in.readInt() ;
				read.currentPosition = in.readLong() ;
				read.currentIndex = in.readInt() ;
				read.shuffled = in.readBoolean() ;
				// Stopping between tracks leaves the playlist field unset, so a cancelled load
				// gives no partial list.
				for (int count = in.readInt() ; count > 0 ; count--) {
					if (isCancelled()) {
						return ;
					}
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF())) ;
				}
				playlist = read ;
				// A cancel that arrives after the last track keeps CANCELLED even though playlist
				// is already set.
				if (!isCancelled()) {
					state = LoaderState.DONE ;
				}
			} catch (IOException e) {
				state = LoaderState.FAILED ;
				throw e ;
			} finally {
				in.close() ;
			}
		}

		/**
		 * Writes the playlist and the time of saving.
		 */
		void save(DataOutputStream out) throws IOException {
			// The save time is also kept in timestamp, the same value a later load would read
			// back.
			timestamp = System.currentTimeMillis() ;
			out.writeInt(FORMAT) ;
			out.writeLong(timestamp) ;
			out.writeUTF(playlist.id) ;
			out.writeUTF(playlist.name) ;
			out.writeInt(playlist.options) ;
			out.writeLong(playlist.currentPosition) ;
			out.writeInt(playlist.currentIndex) ;
			out.writeBoolean(playlist.shuffled) ;
			// The stream is neither flushed nor closed here; the caller owns it.
			out.writeInt(playlist.tracks.size()) ;
			for (AudioItem item : playlist.tracks) {
				out.writeUTF(item.path) ;
				out.writeUTF(item.title) ;
				out.writeUTF(item.description) ;
				out.writeUTF(item.trackType) ;
			}
		}
	}

	/**
	 * Builds a playlist from arrays of one length: one track per index. cancel may be called from
	 * another thread; expand stops then.
	 */
	static class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING ;
		int options ;
		long currentPosition ;
		int currentIndex ;
		boolean shuffled ;
		private final Playlist playlist ;

		PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name) ;
		}

		void cancel() {
			state = ExpanderState.CANCELLED ;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED ;
		}

		/**
		 * Every array must be at least files.length long; a shorter one throws
		 * ArrayIndexOutOfBoundsException after the earlier tracks were added. It returns this so
		 * build can be chained.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this ;
			}
			state = ExpanderState.RUNNING ;
			for (int i = 0 ; i < files.length ; i++) {
				if (isCancelled()) {
					return this ;
				}
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i])) ;
			}
			if (!isCancelled()) {
				state = ExpanderState.DONE ;
			}
			return this ;
		}

		/**
		 * Copies in the fields set on the expander; each call returns the same playlist, not a
		 * copy.
		 */
		Playlist build() {
			playlist.options = options ;
			playlist.currentPosition = currentPosition ;
			playlist.currentIndex = currentIndex ;
			playlist.shuffled = shuffled ;
			return playlist ;
		}
	}

}
