/*
 * Runs real downloads against a local HTTP server. The server answers any path with fixed bytes as
 * audio/mpeg, or with a small HTML page as text/html when the path ends in page.mp3. Tests start a
 * download by tapping the only row of a saved one-track playlist, by sending DOWNLOAD to the
 * service or by calling downloadFile. They then wait for a toast, a broadcast or a file. The
 * server is created fresh for each test on a loopback port and stopped afterwards.
 */
package com.lanrovo.latifa.one;

import static com.lanrovo.latifa.one.AudioCacheServiceTest.BROADCAST;
import static com.lanrovo.latifa.one.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The tests compare the saved file with these bytes byte for byte.
	 */
	private static final byte[] SONG = "not really audio, but the bytes the server sent".getBytes() ;

	@Rule
	public final AppHost host = new AppHost() ;

	private HttpServer server ;
	private String song ;
	private String page ;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
		// the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0) ;
		server.createContext("/", exchange -> {
			// Both names end in .mp3, so only the Content-Type marks the HTML answer.
			boolean html = exchange.getRequestURI().getPath().endsWith("page.mp3") ;
			byte[] body = html ? "<html></html>".getBytes() : SONG ;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg") ;
			// Sending the body length up front gives the client a fixed Content-Length instead of
			// chunked encoding.
			exchange.sendResponseHeaders(200, body.length) ;
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body) ;
			}
		}) ;
		server.start() ;
		// The port is read back after start because the system chose it.
		String base = "http://localhost:" + server.getAddress().getPort() ;
		song = base + "/song.mp3" ;
		page = base + "/page.mp3" ;
	}

	@After
	public void stop() {
		server.stop(0) ;
	}

	private Audio271761 screenTapping(AudioItem track) throws Exception {
		AppHost.savePlaylist(track) ;
		Audio271761 screen = host.open() ;
		host.runUntil(() -> screen.getListAdapter() != null && screen.cacheService != null) ;
		// Clicking row 0 with no view goes through the list's click listener as a tap would.
		screen.getListView().performItemClick(null, 0, 0) ;
		return screen ;
	}

	@Test
	public void downloadsATrackFromTheScreen() throws Exception {
		Audio271761 screen = screenTapping(new AudioItem(song, "Song", "", "audio/mpeg")) ;
		String downloaded = screen.getString(R.string.track_downloaded, "Song") ;
		host.runUntil(() -> downloaded.equals(ShadowToast.getTextOfLatestToast())) ;
		// The cached file holds exactly what the server sent.
		assertArrayEquals(SONG, Files.readAllBytes(new File(screen.cacheService.getFilePath(song)).toPath())) ;
		assertTrue(screen.cacheService.hasCachedFile(song)) ;
	}

	@Test
	public void refusesAnHtmlAnswer() throws Exception {
		Audio271761 screen = screenTapping(new AudioItem(page, "Page", "", "audio/mpeg")) ;
		// downloadMessage is null until the screen has an error text, so it is checked for null
		// before being compared with the latest toast.
		host.runUntil(() -> screen.downloadMessage != null && screen.downloadMessage.equals(ShadowToast.getTextOfLatestToast())) ;
		assertTrue(screen.downloadMessage, screen.downloadMessage.contains("text/html")) ;
		assertEquals(CacheItem.Status.ERROR, screen.cacheService.getItem(page).status) ;
		// The refused answer leaves the entry in ERROR and no file at its path.
		assertFalse(new File(screen.cacheService.getFilePath(page)).exists()) ;
	}

	@Test
	public void sendsTheAutoplayIntentOnceDownloaded() {
		AudioCacheService service = host.service(AudioCacheService.class) ;
		// A current file is set and DOWNLOAD is started without any screen bound.
		service.setCurrentFile(Audio271761.CACHE_FILENAME, false) ;
		// The PendingIntent sends a broadcast with a test-only action, which the wait below looks
		// for among all broadcasts Robolectric recorded.
		PendingIntent autoplay = PendingIntent.getBroadcast(AppHost.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE) ;
		host.start(AudioCacheServiceTest.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)) ;
		host.runUntil(() -> shadowOf(AppHost.app()).getBroadcastIntents().stream()
				.anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction()))) ;
		// The file is checked only after the autoplay broadcast, so the broadcast must not come
		// before the download has finished.
		assertTrue(new File(service.getFilePath(song)).exists()) ;
	}

	@Test
	public void aCachedTrackOrAnEmptyUriIsNotDownloaded() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class) ;
		// An empty uri is refused at once and leaves the service out of the foreground.
		assertFalse(service.downloadFile("")) ;
		assertTrue(shadowOf(service).isForegroundStopped()) ;
		service.setCurrentFile(Audio271761.CACHE_FILENAME, false) ;
		// The entry points at a real file, so the request below finds the track already in the
		// cache.
		AudioCacheServiceTest.cache(service.cacheMap, song, AudioCacheServiceTest.file("song.mp3").getPath()) ;
		List<Intent> already = host.listen(BROADCAST + "ALREADY_IN_CACHE") ;
		// downloadFile returns true for an accepted request even though no download runs.
		assertTrue(service.downloadFile(song)) ;
		host.runUntil(() -> !already.isEmpty()) ;
		NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE) ;
		// No notification is left behind for a cached track.
		assertEquals(0, shadowOf(notifications).size()) ;
		assertTrue(shadowOf(service).isForegroundStopped()) ;
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class) ;
		// The download starts under the first file, and the current file changes before it ends.
		service.setCurrentFile("first", false) ;
		assertTrue(service.downloadFile(song)) ;
		service.setCurrentFile("second", false) ;
		List<Intent> downloaded = host.listen(BROADCAST + "DOWNLOADED") ;
		host.runUntil(() -> !downloaded.isEmpty()) ;
		// Reading the first file back from disk shows the finished download was saved where it
		// began, while the service's map, now for the second file, does not track it.
		AudioCacheMap first = AudioCacheLoader.load(AppHost.app(), "first") ;
		assertTrue(first.isCached(song)) ;
		assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(song)).toPath())) ;
		assertFalse(service.isTracked(song)) ;
	}

}
