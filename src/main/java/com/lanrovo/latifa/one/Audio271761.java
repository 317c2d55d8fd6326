/*
 * Runs the track list screen: on creation it binds the cache service, asks for storage write
 * permission, listens for the playlist manager's local broadcasts and starts a load of the saved
 * playlist. A NOT_LOADED broadcast starts an expansion from resources, and the other actions in
 * the filter fill the list from the manager's current playlist. A tap runs a TrackDownloader,
 * whose callback records status messages in downloadMessage and toasts the outcome. A long press
 * reads the cached file's metadata on a new thread and posts back to the main-thread handler,
 * where the nested runnables fill the info fields, rebuild dialog 2 and show it; pendingTrack
 * keeps this to one read at a time.
 */
package com.lanrovo.latifa.one;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The main screen: lists the current playlist's tracks. A tap downloads a track, a long press
 * shows its info. The first start builds the playlist from the bundled arrays and saves it, later
 * starts load it.
 */
public class Audio271761 extends ListActivity {

	/**
	 * Name of the private file holding the saved playlist; it is used both for the load in
	 * onCreate and for saving after an expansion.
	 */
	static final String PLAYLIST_FILENAME = "playlist" ;
	static final String PLAYLIST_ID = "main" ;
	/**
	 * Cache file the service is pointed at as soon as the binding connects.
	 */
	static final String CACHE_FILENAME = "audio_cache" ;

	/**
	 * Last status message recorded for the current download; it is cleared at each tap so that a
	 * message from an earlier download is not toasted for this one.
	 */
	String downloadMessage ;
	/**
	 * Fields of the info dialog, written on the main thread by the nested runnables and combined
	 * into trackInfoText by refreshTrackInfo.
	 */
	String infoTitle = "" ;
	String infoArtist = "" ;
	String infoAlbum = "" ;
	String infoYear = "" ;
	String infoComment = "" ;
	String infoPath = "" ;
	boolean trackInfoLoaded ;

	/** The track info dialog's text. */
	private String trackInfoText = "" ;
	/** The track whose info is being read. */
	private AudioItem pendingTrack ;
	/**
	 * Null until the binding connects and again after a disconnect; showTrackInfo checks for this
	 * and falls back to title and path.
	 */
	AudioCacheService cacheService ;
	/**
	 * Carries results from the metadata thread back to the main thread, where the dialogs and
	 * fields are touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) ;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to the generic ServiceBinder, which is why the unchecked warning
			// is suppressed.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService() ;
			cacheService.setCurrentFile(CACHE_FILENAME, false) ;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null ;
		}
	} ;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A NOT_LOADED broadcast starts building the playlist from resources; the two other
			// actions in the filter mean the manager's current playlist holds the tracks to show.
			if (Audio271761_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandBundledPlaylist() ;
			} else {
				// A new adapter is set on each broadcast, so the list shows the tracks as they are
				// at that moment; AudioItem.toString supplies each row's title.
				setListAdapter(new ArrayAdapter<>(Audio271761.this, android.R.layout.simple_list_item_1,
						Audio271761_PlaylistManager.getCurrentPlaylist().tracks)) ;
			}
		}
	} ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		// Binding is asynchronous: cacheService stays null until onServiceConnected runs, and
		// BIND_AUTO_CREATE starts the service if needed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE) ;
		// Downloads go to the shared Music folder.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Asks only when the permission is not yet granted; the screen carries on without
			// waiting for the answer.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1) ;
		}
		IntentFilter filter = new IntentFilter(Audio271761_PlaylistManager.ACTION_PLAYLIST_LOADED) ;
		filter.addAction(Audio271761_PlaylistManager.ACTION_PLAYLIST_EXPANDED) ;
		filter.addAction(Audio271761_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED) ;
		// An intent's categories must all be in the filter, so listing DEFAULT lets broadcasts
		// that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT) ;
		// Registered before the load below is started, so the manager's answer cannot arrive
		// unheard; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter) ;
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds AudioItem objects, so the cast holds for every row.
				showTrackInfo((AudioItem) parent.getItemAtPosition(position)) ;
				// Returning true consumes the long press, so no click follows it.
				return true ;
			}
		}) ;
		// Starts the playlist manager with a load of PLAYLIST_FILENAME; the outcome comes back
		// through playlistReceiver.
		startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME)) ;
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and binding, so neither the receiver nor the connection
		// outlives the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver) ;
		unbindService(cacheConnection) ;
		super.onDestroy() ;
	}

	/**
	 * No saved playlist: a new empty one becomes current and is expanded from the bundled track
	 * arrays, then saved.
	 */
	private void expandBundledPlaylist() {
		// The empty playlist is made current before the expansion is started; its id and the app's
		// name label it.
		Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name))) ;
		// Explicit intent: the action names the job and the class names the manager service that
		// runs it.
		Intent intent = new Intent(Audio271761_PlaylistManager.ACTION_EXPAND, null, this, Audio271761_PlaylistManager.class) ;
		// Resource ids are sent rather than contents; the four arrays must be of one length,
		// because PlaylistExpander reads one track per index.
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files) ;
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles) ;
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions) ;
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types) ;
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME) ;
		// After expanding, the playlist is also written to PLAYLIST_FILENAME, so the next start
		// finds it through the load in onCreate.
		intent.putExtra(Audio271761_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true) ;
		startService(intent) ;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		AudioItem item = (AudioItem) list.getItemAtPosition(position) ;
		// Cleared first so that handleDownloadResult falls back to the generic failure text unless
		// this download reports a status.
		downloadMessage = null ;
		// Each tap starts its own downloader, with a callback that holds this screen and the
		// tapped item.
		new TrackDownloader(this, item, new TrackDownloadCallback(this, item)).start() ;
	}

	/**
	 * Shows dialog 3 while the info is read: from the cached file's metadata, else title and path
	 * alone. One track at a time.
	 */
	void showTrackInfo(final AudioItem item) {
		// While a read is pending, further long presses are dropped rather than queued.
		if (pendingTrack != null) {
			return ;
		}
		// The progress dialog is shown first, and every branch below closes it with
		// removeDialog(3).
		showDialog(3) ;
		// An item without a path gets the error toast; pendingTrack stays unset, so the next long
		// press is accepted.
		if (item.path == null || item.path.length() == 0) {
			handler.post(new TrackInfoError(this)) ;
			return ;
		}
		// Set before any posted runnable can run; TrackInfoFallback and TrackInfoCallback clear it
		// on the main thread.
		pendingTrack = item ;
		// Without the bound service or a cached copy there is no file to read, so only title and
		// path are shown. The fallback is posted rather than run directly, so showDialog(3) above
		// is handled first.
		if (cacheService == null || !cacheService.hasCachedFile(item.path)) {
			handler.post(new TrackInfoFallback(this, item)) ;
			return ;
		}
		// Resolved on the main thread before the worker starts; the worker only uses this local
		// copy.
		final String path = cacheService.getFilePath(item.path) ;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The metadata is read off the main thread; only a RuntimeException is caught,
					// and it sends the fallback.
					final TrackMetadata metadata = new TrackMetadata(path) ;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread through the handler, because the callback
							// touches dialogs and fields.
							new TrackInfoCallback(Audio271761.this, item).onMetadata(metadata) ;
						}
					}) ;
				} catch (RuntimeException e) {
					handler.post(new TrackInfoFallback(Audio271761.this, item)) ;
				}
			}
		}).start() ;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 2 and 3 are the only dialogs this screen makes: 2 is the track info and 3 the
		// progress shown while it is read.
		switch (id) {
		case 2:
			// Title and message are taken when the dialog is created; showDialog reuses a created
			// dialog, so prepareTrackDialog removes it first to pick up new text.
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create() ;
		case 3:
			ProgressDialog progress = new ProgressDialog(this) ;
			progress.setMessage(getString(R.string.reading_track_info)) ;
			return progress ;
		default:
			return super.onCreateDialog(id) ;
		}
	}

	/**
	 * Picks the toast text: the success message when the result is downloaded, else the last
	 * message recorded by onStatus, else the generic failure with the title.
	 */
	static void handleDownloadResult(Audio271761 audio, AudioItem item, DownloadResult result) {
		String message ;
		if (result.downloaded) {
			message = audio.getString(R.string.track_downloaded, item.title) ;
		} else if (audio.downloadMessage != null) {
			message = audio.downloadMessage ;
		} else {
			message = audio.getString(R.string.download_failed, item.title) ;
		}
		Toast.makeText(audio, message, Toast.LENGTH_LONG).show() ;
	}

	/**
	 * Lets the next long press start a new read.
	 */
	static void clearPendingTrack(Audio271761 audio) {
		audio.pendingTrack = null ;
	}

	static void refreshTrackInfo(Audio271761 audio) {
		// The dialog title comes from infoTitle; the message is the track_info format filled with
		// artist, album, year, comment and path, in that order.
		audio.trackInfoText = audio.getString(R.string.track_info,
				audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoComment, audio.infoPath) ;
	}

	/**
	 * The next showDialog(2) creates the dialog anew, with the fresh text.
	 */
	static void prepareTrackDialog(Audio271761 audio) {
		audio.removeDialog(2) ;
	}

	/**
	 * Download callback bound to one screen and one track. Results go to the screen's static handler.
	 */
	static final class TrackDownloadCallback implements TrackDownloader.DownloadCallback {

		TrackDownloadCallback(Audio271761 audio, AudioItem item) {
		
			this.audio = audio ;
			this.item = item ;		

		}
	
		final Audio271761 audio ;
		final AudioItem item ;	

		@Override
		public final void onResult(DownloadResult result) {
			// Uses the screen's downloadMessage as it stands when the result arrives.
			Audio271761.handleDownloadResult(this.audio, this.item, result) ;
		}

		@Override
		public final void onStatus(String message, int code) {
			// Only codes -3 and -1 record the status message; every other code is ignored.
			switch(code) {
			case -3:
			case -1:
				// Falls through to default, which does nothing; a later -1 or -3 message replaces
				// an earlier one.
				this.audio.downloadMessage = message ;
			default:
			}
		}

	}

	/**
	 * Applies metadata read for one track to the screen on the main thread, then shows a freshly
	 * built dialog 2.
	 */
	static final class TrackInfoCallback implements MetadataCallback {

		TrackInfoCallback(Audio271761 audio, AudioItem item) {
		
			this.audio = audio ;
			this.item = item ;

		}

		final Audio271761 audio ;
		final AudioItem item ;

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Dialog 3 is dismissed before the track info is filled in and dialog 2 is shown.
			this.audio.removeDialog(3) ;
			Audio271761.clearPendingTrack(this.audio) ;
			// The title comes from the item, not from the metadata.
			this.audio.infoTitle = this.item.title ;
			// Without metadata the fields are set to empty strings, so values from the previous track
			// never linger.
			if(metadata != null) {
				this.audio.infoArtist = metadata.artist ;
				this.audio.infoAlbum = metadata.album ;
				this.audio.infoYear = metadata.year ;
			} else {
				this.audio.infoArtist = "" ;
				this.audio.infoAlbum = "" ;
				this.audio.infoYear = "" ;
			}

			// The comment field is always left empty here.
			this.audio.infoComment = "" ;
			this.audio.infoPath = this.item.path ;
			Audio271761.refreshTrackInfo(this.audio) ;
			this.audio.trackInfoLoaded = true ;
			// Must come after refreshTrackInfo and before showDialog, because dialog 2 is built
			// from trackInfoText when it is next created.
			Audio271761.prepareTrackDialog(this.audio) ;
			this.audio.showDialog(2) ;
		}

	}

	/**
	 * Fallback when metadata cannot be read. It still shows the info dialog, with only the title and
	 * path filled in.
	 */
	static final class TrackInfoFallback implements Runnable {

		TrackInfoFallback(Audio271761 audio, AudioItem item) {
		
			this.audio = audio ;
			this.item = item ;

		}

		final Audio271761 audio ;
		final AudioItem item ;

		@Override
		public final void run() {
			this.audio.removeDialog(3) ;
			Audio271761.clearPendingTrack(this.audio) ;
			// Removing dialog 2 before the fields change works because it is only rebuilt at
			// showDialog(2), after refreshTrackInfo.
			Audio271761.prepareTrackDialog(this.audio) ;
			this.audio.infoTitle = this.item.title ;
			this.audio.infoArtist = "" ;
			this.audio.infoAlbum = "" ;
			this.audio.infoYear = "" ;
			this.audio.infoComment = "" ;
			this.audio.infoPath = this.item.path ;
			Audio271761.refreshTrackInfo(this.audio) ;
			this.audio.trackInfoLoaded = true ;
			this.audio.showDialog(2) ;
		}

	}

	/**
	 * Posted when the long-pressed item has no path; it leaves pendingTrack and the info fields as
	 * they are.
	 */
	static final class TrackInfoError implements Runnable {

		TrackInfoError(Audio271761 audio) {		
			this.audio = audio ;

		}

		final Audio271761 audio ;
	
		@Override
		public final void run() {
			// Closes dialog 3 and tells the user the track info could not be read.
			this.audio.removeDialog(3) ;
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
		}

	}

}
