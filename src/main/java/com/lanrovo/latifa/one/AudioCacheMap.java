/*
 * Maps track uris to CacheItem entries in insertion order and creates an entry on the first write
 * to a uri. The getters return a fresh empty item for an unknown uri instead of null. write and
 * read use one format: a format int, a count, then per entry the uri, path, downloaded flag and
 * status name. merge folds another map in, preferring downloaded entries and deleting the losing
 * file when both have different downloaded files. setStatus and merge call their listener and
 * callback outside the lock, and createPath picks a free file name in the shared Music folder.
 */
package com.lanrovo.latifa.one;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one cache file: uri to CacheItem. The saver and the loader write and read it on
 * their worker threads, so the entries are only touched under the map's lock.
 */
public class AudioCacheMap {

	static final AudioCacheMap EMPTY = new AudioCacheMap(null) ;

	/** First int of a saved map. */
	private static final int FORMAT = 0x41434d31 ;

	/** Folder under the shared Music directory that downloads go to. */
	private static final String DIRECTORY = "Latifa" ;

	interface DeleteCallback {
		void onDeleted(String uri, String path, boolean success) ;
	}

	/**
	 * LinkedHashMap keeps insertion order, so write saves entries in the order they were first
	 * made or read.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>() ;

	/**
	 * Volatile so the listener and callback can be set on one thread and read on another without
	 * taking the lock.
	 */
	volatile AudioCacheController.StatusListener statusListener ;
	volatile DeleteCallback deleteCallback ;

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback ;
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri) ;
	}

	/**
	 * CacheItem.empty() for an unknown uri.
	 */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri) ;
		return item != null ? item : CacheItem.empty() ;
	}

	/**
	 * Downloaded, with a path.
	 */
	synchronized boolean isCached(String uri) {
		CacheItem item = getItem(uri) ;
		// An entry marked downloaded but with an empty path does not count as cached.
		return item.downloaded && item.path.length() > 0 ;
	}

	synchronized String getPath(String uri) {
		return getItem(uri).path ;
	}

	synchronized void setPath(String uri, String path) {
		entry(uri).path = path ;
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded ;
	}

	synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress ;
	}

	/**
	 * Makes the entry where there is none, and tells statusListener.
	 */
	void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			entry(uri).status = status ;
		}
		// Read once into a local and called after the lock is released, so the listener runs
		// without the map's lock held.
		AudioCacheController.StatusListener listener = statusListener ;
		if (listener != null) {
			listener.onStatusChanged(uri, status) ;
		}
	}

	/**
	 * Callers hold the lock: entry is only called from synchronized methods and blocks.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri) ;
		if (item == null) {
			item = new CacheItem() ;
			items.put(uri, item) ;
		}
		return item ;
	}

	/**
	 * Where downloads go: a folder under the shared Music directory.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY).getAbsolutePath() ;
	}

	/**
	 * A file in getDirectory named after the uri's last segment. Where that file exists, a number
	 * goes before the extension ("a.mp3", "a-1.mp3", "a-2.mp3" ...), so no existing file is named.
	 */
	String createPath(String uri) {
		// For a uri ending in /tracks/song.mp3 the name is song.mp3, the base song and the
		// extension .mp3.
		String name = Uri.parse(uri).getLastPathSegment() ;
		if (name == null || name.length() == 0) {
			name = "audio" ;
		}
		int dot = name.lastIndexOf('.') ;
		// Because the test is dot > 0, a name starting with a dot, such as .mp3, counts as having
		// no extension, and the base is the whole name.
		String base = dot > 0 ? name.substring(0, dot) : name ;
		String extension = dot > 0 ? name.substring(dot) : "" ;
		String directory = getDirectory() ;
		File file = new File(directory, name) ;
		// Tries n = 1, 2, ... until a name is free: with song.mp3 and song-1.mp3 present, the
		// result is song-2.mp3.
		for (int n = 1 ; file.exists() ; n++) {
			file = new File(directory, base + "-" + n + extension) ;
		}
		return file.getAbsolutePath() ;
	}

	/**
	 * Takes the other map's entries. For a uri in both, the downloaded entry stays; where both are
	 * downloaded to different files, the other's stays, and this map's file is deleted and
	 * reported through deleteCallback.
	 */
	void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries ;
		synchronized (other) {
			// The other map's entries are copied under its own lock, which is released before this
			// map's lock is taken, so the two locks are never nested.
			entries = new ArrayList<>(other.items.entrySet()) ;
		}
		for (Map.Entry<String, CacheItem> entry : entries) {
			String uri = entry.getKey() ;
			CacheItem theirs = entry.getValue() ;
			CacheItem mine ;
			synchronized (this) {
				mine = items.get(uri) ;
				// The other map's entry wins unless only this map's entry is downloaded; in that
				// case this map keeps its own.
				if (mine == null || !mine.downloaded || theirs.downloaded) {
					items.put(uri, theirs) ;
				}
			}
			// Runs outside the lock. When both entries are downloaded to different paths, the
			// other's entry was kept above, so this map's file is deleted; equal paths delete
			// nothing.
			if (mine != null && mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
				boolean success = new File(mine.path).delete() ;
				DeleteCallback callback = deleteCallback ;
				if (callback != null) {
					callback.onDeleted(uri, mine.path, success) ;
				}
			}
		}
	}

	/**
	 * Status is saved by enum name and progress is not saved at all, so an entry read back has
	 * progress 0.
	 */
	synchronized void write(DataOutput out) throws IOException {
		out.writeInt(FORMAT) ;
		out.writeInt(items.size()) ;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue() ;
			out.writeUTF(entry.getKey()) ;
			out.writeUTF(item.path) ;
			out.writeBoolean(item.downloaded) ;
			out.writeUTF(item.status.name()) ;
		}
	}

	/**
	 * A file cut short or of another format throws IOException.
	 */
	synchronized void read(DataInput in) throws IOException {
		if (in.readInt() != FORMAT) {
			throw new IOException("not an audio cache") ;
		}
		// A count of zero or less reads no entries. Entries read are added to any already in the
		// map and replace those with the same uri.
		for (int count = in.readInt() ; count > 0 ; count--) {
			String uri = in.readUTF() ;
			CacheItem item = new CacheItem() ;
			item.path = in.readUTF() ;
			item.downloaded = in.readBoolean() ;
			// valueOf throws IllegalArgumentException for a name that is not in Status, and that
			// exception is not an IOException.
			item.status = CacheItem.Status.valueOf(in.readUTF()) ;
			items.put(uri, item) ;
		}
	}

}
