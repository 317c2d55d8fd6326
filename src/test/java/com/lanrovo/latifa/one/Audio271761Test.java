/*
 * Drives the main screen through AppHost. It checks the list shown on a first and a later start,
 * and the info a long press gives for a downloaded track, a remote track and a track with an empty
 * path. Each step waits in runUntil for the visible outcome before asserting: a saved status, an
 * adapter, a dialog with the track's title or a toast.
 */
package com.lanrovo.latifa.one;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

	@Rule
	public final AppHost host = new AppHost() ;

	/**
	 * Reads the titles straight from the adapter in list order, so whole lists can be compared
	 * with assertEquals.
	 */
	private static List<String> titles(Audio271761 screen) {
		List<String> titles = new ArrayList<>() ;
		ListAdapter tracks = screen.getListAdapter() ;
		for (int i = 0 ; i < tracks.getCount() ; i++) {
			titles.add(((AudioItem) tracks.getItem(i)).title) ;
		}
		return titles ;
	}

	@Test
	public void listsTheBundledTracksThenTheSavedPlaylist() {
		List<String> bundled = Arrays.asList(AppHost.app().getResources().getStringArray(R.array.track_titles)) ;
		Audio271761 first = host.open() ;
		// Waiting for SAVED rather than for the adapter lets the first start finish writing its
		// playlist before the second start reads it.
		host.runUntil(() -> Audio271761_PlaylistManager.getStatus(AppHost.app()) == PlaylistStatus.SAVED) ;
		assertEquals(bundled, titles(first)) ;

		// a later start, in a new process: no playlist yet
		Audio271761_PlaylistManager.setCurrentPlaylist(null) ;
		Audio271761 second = host.open() ;
		host.runUntil(() -> second.getListAdapter() != null) ;
		assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(AppHost.app())) ;
		assertEquals(bundled, titles(second)) ;
	}

	private void longPress(Audio271761 screen, int position) {
		ListView list = screen.getListView() ;
		// Calls the listener directly with no row view, using the position as the id too.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position) ;
	}

	private void assertInfoShown(Audio271761 screen, AudioItem track, String artist, String album, String year) {
		host.runUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() ;
			// Matching the title keeps the wait from accepting an earlier dialog, which stays the
			// latest until a new one opens.
			return dialog != null && dialog.isShowing() && track.title.equals(shadowOf(dialog).getTitle()) ;
		}) ;
		assertEquals(screen.getString(R.string.track_info, artist, album, year, "", track.path),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()) ;
	}

	@Test
	public void showsTrackInfo() throws Exception {
		AudioItem downloaded = new AudioItem("https://example.com/a.mp3", "A", "", "audio/mpeg") ;
		AudioItem remote = new AudioItem("https://example.com/b.mp3", "B", "", "audio/mpeg") ;
		AudioItem nowhere = new AudioItem("", "C", "", "audio/mpeg") ;
		AppHost.savePlaylist(downloaded, remote, nowhere) ;
		Audio271761 screen = host.open() ;
		// Both the list and the bound cache service must exist before the cache entry below can be
		// set.
		host.runUntil(() -> screen.getListAdapter() != null && screen.cacheService != null) ;
		String file = new File(AppHost.app().getFilesDir(), "a.mp3").getPath() ;
		// Only the first track is recorded as downloaded. No file is written, because
		// Robolectric's retriever serves the metadata added below by path.
		screen.cacheService.cacheMap.setPath(downloaded.path, file) ;
		screen.cacheService.setDownloaded(downloaded.path, true) ;
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A") ;
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A") ;
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999") ;

		longPress(screen, 0) ;
		assertInfoShown(screen, downloaded, "Artist A", "Album A", "1999") ;
		longPress(screen, 1) ;
		// A remote track with no local file still gets the dialog, with all three fields empty.
		assertInfoShown(screen, remote, "", "", "") ;
		// A track with an empty path ends in a toast instead of a dialog.
		longPress(screen, 2) ;
		String unable = screen.getString(R.string.unable_to_get_track_info) ;
		host.runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast())) ;
	}

}
