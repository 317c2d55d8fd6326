/*
 * Tests AudioCacheService and AudioCacheMap directly: loading and saving the cache file, folding
 * in an old file, deleting, merging, choosing paths and answering a bound client. Most tests make
 * a file current, act through service methods or intents started via AppHost, and wait on local
 * broadcasts collected by listen. DownloadTest reuses the prefixes and the action, file and cache
 * helpers.
 */
package com.lanrovo.latifa.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * These are the prefixes TrackDownloader uses, and tests build full action and extra names
	 * from them.
	 */
	static final String BROADCAST = "com.lanrovo.latifa.one.AudioCache.broadcast." ;
	static final String EXTRA = "com.lanrovo.latifa.one.extra." ;
	private static final String A = "https://example.com/a.mp3" ;
	private static final String B = "https://example.com/b.mp3" ;

	@Rule
	public final AppHost host = new AppHost() ;

	/**
	 * Builds explicit intents, because AppHost.start needs a component to find the service.
	 */
	static Intent action(String action) {
		return new Intent("com.lanrovo.latifa.one.AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class) ;
	}

	/** A file with some bytes in the app's files. */
	static File file(String name) throws IOException {
		File file = new File(AppHost.app().getFilesDir(), name) ;
		try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
			// Three bytes are enough to give the file content.
			raw.write(new byte[] { 1, 2, 3 }) ;
		}
		return file ;
	}

	/** Marks the uri downloaded to the path. */
	static void cache(AudioCacheMap map, String uri, String path) {
		// All three setters together make the entry count as cached, which later isCached and
		// hasCachedFile checks rely on.
		map.setPath(uri, path) ;
		map.setDownloaded(uri, true) ;
		map.setStatus(uri, CacheItem.Status.DOWNLOADED) ;
	}

	/** The current service with the main cache file made current and its load ended. */
	private AudioCacheService current() {
		AudioCacheService service = host.service(AudioCacheService.class) ;
		// Listening starts before setCurrentFile so an early LOADED or ERROR is not missed, and
		// either one ends the wait.
		List<Intent> ended = host.listen(BROADCAST + "LOADED", BROADCAST + "ERROR") ;
		service.setCurrentFile(Audio271761.CACHE_FILENAME, false) ;
		host.runUntil(() -> !ended.isEmpty()) ;
		return service ;
	}

	@Test
	public void loadsTheCurrentFileKeepingEntriesMadeMeanwhile() throws Exception {
		// This map has no delete callback and is only written to the file.
		AudioCacheMap saved = new AudioCacheMap(null) ;
		cache(saved, A, "/a.mp3") ;
		AudioCacheSaver.save(AppHost.app(), Audio271761.CACHE_FILENAME, saved) ;
		AudioCacheService service = host.service(AudioCacheService.class) ;
		List<Intent> loaded = host.listen(BROADCAST + "LOADED") ;
		service.setCurrentFile(Audio271761.CACHE_FILENAME, false) ;
		// The status is set before runUntil pumps the load, so this entry exists while the load is
		// pending, and both it and the loaded entry must survive.
		service.setStatus(B, CacheItem.Status.QUEUED) ;
		host.runUntil(() -> !loaded.isEmpty()) ;
		assertEquals("/a.mp3", service.getFilePath(A)) ;
		assertEquals(CacheItem.Status.QUEUED, service.getItem(B).status) ;
	}

	@Test
	public void savesTheCacheWhenAskedOrChanged() throws Exception {
		AudioCacheService service = current() ;
		service.setStatus(A, CacheItem.Status.QUEUED) ;
		List<Intent> saved = host.listen(BROADCAST + "SAVED") ;
		host.start(action("SAVE_CACHE")) ;
		// The file is read back only after SAVED arrives, since the save is not complete before
		// then.
		host.runUntil(() -> saved.size() == 1) ;
		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.load(AppHost.app(), Audio271761.CACHE_FILENAME).getItem(A).status) ;

		// Nothing has changed since the last save, so no further start may be queued. peek leaves
		// the queue as it is.
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)) ;
		assertNull(shadowOf(AppHost.app()).peekNextStartedService()) ;
		// The pause separates the next change in time from the last save.
		Thread.sleep(5) ;
		service.setStatus(B, CacheItem.Status.ERROR) ;
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)) ;
		host.runUntil(() -> saved.size() == 2) ;
		assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.load(AppHost.app(), Audio271761.CACHE_FILENAME).getItem(B).status) ;
	}

	@Test
	public void foldsAnOldCacheFileIn() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null) ;
		cache(old, A, "/a.mp3") ;
		AudioCacheSaver.save(AppHost.app(), "old", old) ;
		AudioCacheService service = current() ;
		service.setStatus(B, CacheItem.Status.QUEUED) ;
		List<Intent> loaded = host.listen(BROADCAST + "LOADED") ;
		// The loader is started as a service of its own with the old file's name. MERGE_AND_DELETE
		// folds its entries into the current map and removes the file.
		host.start(new Intent(AppHost.app(), AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true)) ;
		File oldFile = AppHost.app().getFileStreamPath("old") ;
		// Waits for both the broadcast and the file's removal, as their order is not fixed.
		host.runUntil(() -> !loaded.isEmpty() && !oldFile.exists()) ;
		assertTrue(service.hasCachedFile(A)) ;
		assertTrue(service.isTracked(B)) ;
		// Once merged and deleted, the old file is recorded as not found.
		assertTrue(AudioCacheService.wasNotFound(AppHost.app(), "old")) ;
	}

	@Test
	public void answersABoundClient() {
		Audio271761 screen = host.open() ;
		// The screen's field is filled once the bind connects, which needs the looper drained.
		host.runUntil(() -> screen.cacheService != null) ;
		AudioCacheService bound = screen.cacheService ;
		cache(bound.cacheMap, A, "/a.mp3") ;
		bound.setStatus(B, CacheItem.Status.QUEUED) ;
		assertTrue(bound.hasCachedFile(A)) ;
		assertEquals("/a.mp3", bound.getFilePath(A)) ;
		assertTrue(bound.isTracked(B)) ;
		assertFalse(bound.hasCachedFile(B)) ;
		// An unknown uri is neither tracked nor cached, yet getItem still returns an item for it,
		// with status READY.
		assertFalse(bound.isTracked("https://example.com/c.mp3")) ;
		assertEquals(CacheItem.Status.READY, bound.getItem("https://example.com/c.mp3").status) ;
	}

	@Test
	public void deletesACachedFile() throws Exception {
		AudioCacheService service = current() ;
		File file = file("a.mp3") ;
		cache(service.cacheMap, A, file.getPath()) ;
		List<Intent> deleted = host.listen(BROADCAST + "DELETED") ;
		// DELETE takes the uri in FROM_URI, as DOWNLOAD does.
		host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", A)) ;
		host.runUntil(() -> !deleted.isEmpty()) ;
		assertFalse(file.exists()) ;
		assertFalse(service.getItem(A).downloaded) ;
		// The entry is kept, reset to READY and not downloaded, rather than removed.
		assertEquals(CacheItem.Status.READY, service.getItem(A).status) ;
	}

	@Test
	public void mergeKeepsTheDownloadedEntry() throws Exception {
		File mine = file("mine.mp3") ;
		File theirs = file("theirs.mp3") ;
		List<String> deleted = new ArrayList<>() ;
		// The callback records each file the map deletes, as uri, path and success flag.
		AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + path + " " + success)) ;
		AudioCacheMap other = new AudioCacheMap(null) ;
		cache(map, A, mine.getPath()) ;
		cache(other, A, theirs.getPath()) ;
		cache(map, B, "/b.mp3") ;
		other.setStatus(B, CacheItem.Status.QUEUED) ;
		other.setStatus("https://example.com/c.mp3", CacheItem.Status.QUEUED) ;
		// Both maps have A downloaded, so the incoming path wins and the local file is deleted. B
		// stays cached even though the other map only has it queued, and the third uri, which only
		// the other map has, is added.
		map.merge(other) ;
		assertEquals(theirs.getPath(), map.getPath(A)) ;
		assertFalse(mine.exists()) ;
		assertEquals(List.of(A + " " + mine.getPath() + " true"), deleted) ;
		assertTrue(map.isCached(B)) ;
		assertTrue(map.contains("https://example.com/c.mp3")) ;
	}

	@Test
	public void createPathNeverNamesAnExistingFile() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null) ;
		// The name comes from the uri's last path segment and is placed in the map's directory.
		File first = new File(map.createPath("https://example.com/music/song.mp3")) ;
		assertEquals(new File(map.getDirectory(), "song.mp3"), first) ;
		first.getParentFile().mkdirs() ;
		assertTrue(first.createNewFile()) ;
		// This uri has the same last segment as a file that now exists, so a different path must
		// be chosen.
		File second = new File(map.createPath("https://example.com/other/song.mp3")) ;
		assertNotEquals(first, second) ;
		assertTrue(second.createNewFile()) ;
		// With both files present, a third uri ending in the same name still gets a path not yet
		// on disk.
		assertFalse(new File(map.createPath("https://example.com/song.mp3")).exists()) ;
	}

	@Test
	public void aCutShortCacheFileIsNotLoaded() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(null) ;
		cache(saved, A, "/a.mp3") ;
		AudioCacheSaver.save(AppHost.app(), Audio271761.CACHE_FILENAME, saved) ;
		try (RandomAccessFile raw = new RandomAccessFile(AppHost.app().getFileStreamPath(Audio271761.CACHE_FILENAME), "rw")) {
			// Cutting two bytes off the end leaves a truncated file, which must be rejected as a
			// whole rather than partly read.
			raw.setLength(raw.length() - 2) ;
		}
		assertFalse(current().isTracked(A)) ;
	}

}
