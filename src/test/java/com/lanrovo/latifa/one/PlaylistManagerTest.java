/*
 * Tests the playlist manager service under Robolectric by sending it save, load, expand and cancel
 * intents, then checking the broadcast it sends back, the status it records and the current
 * playlist it leaves behind. The AppHost rule starts each intent and runs loopers until a
 * broadcast arrives, and the heard list collects those broadcasts in order. Most tests first save
 * a known playlist to a file in app storage, then load, rewrite or truncate that file, so the save
 * must come first. The current playlist is static state that tests set and clear between steps.
 */
package com.lanrovo.latifa.one;

import static com.lanrovo.latifa.one.Audio271761_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Rule
	public final AppHost host = new AppHost() ;

	/**
	 * Filled in arrival order, so tests pick a broadcast by its index and count how many have
	 * arrived.
	 */
	private List<Intent> heard ;

	@Before
	public void listen() {
		// Listening starts before each test so the first broadcast a test causes is not missed,
		// whichever of the five outcomes it is.
		heard = host.listen(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
				ACTION_PLAYLIST_SAVED, ACTION_ERROR) ;
	}

	private static Intent intent(String action, String filename) {
		return new Intent(action, null, AppHost.app(), Audio271761_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename) ;
	}

	/** Hands the manager the intent and returns its next broadcast. */
	private Intent run(Intent intent) {
		// The size is taken before starting, so the returned broadcast is the one this intent
		// caused and not an earlier one.
		int before = heard.size() ;
		host.start(intent) ;
		host.runUntil(() -> heard.size() > before) ;
		return heard.get(before) ;
	}

	private static PlaylistStatus status() {
		return getStatus(AppHost.app()) ;
	}

	/**
	 * Joins every field into one string so two playlists can be compared in a single assertEquals,
	 * for example "p1|Mine|3|1234|1|true|…" followed by each track.
	 */
	private static String describe(Playlist playlist) {
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.options + "|"
				+ playlist.currentPosition + "|" + playlist.currentIndex + "|" + playlist.shuffled) ;
		for (AudioItem track : playlist.tracks) {
			text.append("|").append(track.path).append(",").append(track.title).append(",")
					.append(track.description).append(",").append(track.trackType) ;
		}
		return text.toString() ;
	}

	/**
	 * Every field is set away from its default so a load that drops or mangles any field fails the
	 * comparison.
	 */
	private Playlist savedPlaylist(String filename) {
		Playlist playlist = new Playlist("p1", "Mine") ;
		playlist.options = 3 ;
		playlist.currentPosition = 1234L ;
		playlist.currentIndex = 1 ;
		playlist.shuffled = true ;
		playlist.tracks.add(new AudioItem("https://example.com/1.mp3", "One", "first", "audio/mpeg")) ;
		playlist.tracks.add(new AudioItem("https://example.com/2.ogg", "Two", "second", "audio/ogg")) ;
		setCurrentPlaylist(playlist) ;
		assertEquals(ACTION_PLAYLIST_SAVED, run(intent(ACTION_SAVE, filename)).getAction()) ;
		assertEquals(PlaylistStatus.SAVED, status()) ;
		// Cleared so a following load must rebuild the playlist from the file rather than reuse
		// this object.
		setCurrentPlaylist(null) ;
		return playlist ;
	}

	@Test
	public void savesAndLoadsBack() {
		Playlist playlist = savedPlaylist("saved") ;
		Intent loaded = run(createLoadIntent(AppHost.app(), "saved")) ;
		assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction()) ;
		assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID)) ;
		assertEquals(PlaylistStatus.FRESH, status()) ;
		assertEquals(describe(playlist), describe(getCurrentPlaylist())) ;
		// A loaded playlist must also become the one AudioService plays.
		assertSame(getCurrentPlaylist(), AudioService.playlist) ;
	}

	@Test
	public void loadsOnlyPlaylistsWithinTheMaxAge() throws Exception {
		savedPlaylist("aged") ;
		File file = AppHost.app().getFileStreamPath("aged") ;
		long now = System.currentTimeMillis() ;
		// Row 1 is a second old and loads; row 2 is two days old and is stale; row 3 lies a day in
		// the future and is also stale; row 4 has max age 0 and loads despite being two days old.
		long[][] cases = {
			// saved at, max age, 1 if loaded
			{ now - 1000, ONE_DAY_MILLISECS, 1 },
			{ now - 2 * ONE_DAY_MILLISECS, ONE_DAY_MILLISECS, 0 },
			{ now + ONE_DAY_MILLISECS, ONE_DAY_MILLISECS, 0 },
			{ now - 2 * ONE_DAY_MILLISECS, 0, 1 },
		} ;
		for (long[] age : cases) {
			// Only the timestamp is overwritten in place, so the rest of the file stays valid.
			try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
				raw.seek(4) ; // the timestamp follows the format int
				raw.writeLong(age[0]) ;
			}
			Intent result = run(intent(ACTION_LOAD, "aged").putExtra(EXTRA_MAX_AGE_MILLISECS, age[1])) ;
			if (age[2] == 1) {
				assertEquals(ACTION_PLAYLIST_LOADED, result.getAction()) ;
			} else {
				assertEquals(ACTION_PLAYLIST_NOT_LOADED, result.getAction()) ;
				assertEquals("STALE", result.getStringExtra(EXTRA_STATUS)) ;
			}
		}
	}

	@Test
	public void reportsFilesThatItCannotLoad() throws Exception {
		Intent missing = run(createLoadIntent(AppHost.app(), "missing")) ;
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, missing.getAction()) ;
		assertEquals(PlaylistStatus.NOT_FOUND, status()) ;

		// An empty name is reported as ACTION_ERROR, not as a missing file.
		Intent unnamed = run(createLoadIntent(AppHost.app(), "")) ;
		assertEquals(ACTION_ERROR, unnamed.getAction()) ;
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS)) ;

		savedPlaylist("short") ;
		try (RandomAccessFile raw = new RandomAccessFile(AppHost.app().getFileStreamPath("short"), "rw")) {
			// Removing the last three bytes cuts off the final record, which must give
			// ERROR_LOADING rather than NOT_FOUND.
			raw.setLength(raw.length() - 3) ;
		}
		Intent cut = run(createLoadIntent(AppHost.app(), "short")) ;
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, cut.getAction()) ;
		assertEquals(PlaylistStatus.ERROR_LOADING, status()) ;
	}

	@Test
	public void expandsFromResourcesAndSaves() {
		Playlist empty = new Playlist("bundled", "Bundled") ;
		// Checked after expanding to show that the position survives when tracks are added.
		empty.currentIndex = 1 ;
		setCurrentPlaylist(empty) ;
		Intent expand = intent(ACTION_EXPAND, "expanded")
				.putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true) ;
		Intent expanded = run(expand) ;
		assertEquals(ACTION_PLAYLIST_EXPANDED, expanded.getAction()) ;
		assertEquals("bundled", expanded.getStringExtra(EXTRA_PLAYLIST_ID)) ;
		Playlist current = getCurrentPlaylist() ;
		assertSame(current, AudioService.playlist) ;
		assertEquals(1, current.currentIndex) ;
		String[] descriptions = AppHost.app().getResources().getStringArray(R.array.track_descriptions) ;
		assertEquals(descriptions.length, current.tracks.size()) ;
		assertEquals(descriptions[1], current.tracks.get(1).description) ;

		// Saving after expanding sends a second broadcast after the expanded one.
		host.runUntil(() -> heard.size() == 2) ;
		assertEquals(ACTION_PLAYLIST_SAVED, heard.get(1).getAction()) ;
		assertEquals(describe(current), describe(savedPlaylistAfterLoad("expanded"))) ;
	}

	private Playlist savedPlaylistAfterLoad(String filename) {
		assertEquals(ACTION_PLAYLIST_LOADED, run(createLoadIntent(AppHost.app(), filename)).getAction()) ;
		return getCurrentPlaylist() ;
	}

	@Test
	public void expandingOrSavingNoPlaylistIsAnError() {
		setCurrentPlaylist(null) ;
		// With no current playlist, expanding and saving each fail with their own status.
		assertEquals("ERROR_EXPANDING", run(intent(ACTION_EXPAND, "x")).getStringExtra(EXTRA_STATUS)) ;
		assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE, "x")).getStringExtra(EXTRA_STATUS)) ;
	}

	@Test
	public void cancelEndsALoadUnderWay() {
		savedPlaylist("big") ;
		host.service(Audio271761_PlaylistManager.class) ;
		Looper worker = null ;
		// Finds the service's worker looper by its thread name; if several match, the last one
		// wins.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains("Audio271761_PlaylistManager")) {
				worker = looper ;
			}
		}
		// Pausing holds the queued load so it cannot run before the cancel intent reaches the
		// service.
		shadowOf(worker).pause() ;
		host.start(createLoadIntent(AppHost.app(), "big")) ;
		host.start(intent(ACTION_CANCEL, null)) ;
		shadowOf(worker).unPause() ;
		// The first broadcast is the save from savedPlaylist, so the second is the outcome of the
		// cancelled load.
		host.runUntil(() -> heard.size() == 2) ;
		assertEquals(ACTION_ERROR, heard.get(1).getAction()) ;
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status()) ;
	}

}
