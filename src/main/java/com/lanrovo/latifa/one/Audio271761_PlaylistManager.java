/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file
 * through PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one
 * plus four string-array resources through PlaylistExpander, and SAVE writes the current playlist
 * to app-private storage. The static currentPlaylist carries a loaded playlist into later EXPAND
 * and SAVE requests, which fail with an error status when it is null. Each setStatus call is
 * persisted to SharedPreferences so other components can poll progress through the static
 * getStatus helpers, while CANCEL is handled early in onStartCommand.
 */
package com.lanrovo.latifa.one;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrovo.latifa.one.Playlist.PlaylistExpander;
import com.lanrovo.latifa.one.Playlist.PlaylistExpander.ExpanderState;
import com.lanrovo.latifa.one.Playlist.PlaylistLoader;
import com.lanrovo.latifa.one.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager ;	
	/**
	 * Static, so a playlist loaded by one service instance is still visible to a later instance
	 * after the service has stopped itself, and to callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist ;	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader ;
	private volatile PlaylistExpander expander ;	
	private volatile boolean cancelled ;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	// timing constants (msecs)
	static final long ONE_DAY_MILLISECS = (1000 * 60 * 60 * 24) ;
	
	// broadcast intent base constants
	static final String BROADCAST_BASE = "com.lanrovo.latifa.one.Audio271761.PlaylistManager.broadcast." ;
	
	// broadcast intent constants
	static final String ACTION_LOAD = "com.lanrovo.latifa.one.Audio271761.PlaylistManager.action.LOAD" ;
	static final String ACTION_SAVE = "com.lanrovo.latifa.one.Audio271761.PlaylistManager.action.SAVE" ;
	static final String ACTION_CANCEL = "com.lanrovo.latifa.one.Audio271761.PlaylistManager.action.CANCEL" ;
	static final String ACTION_EXPAND = "com.lanrovo.latifa.one.Audio271761.PlaylistManager.action.EXPAND" ;
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED" ;
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED" ;
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED" ;
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED" ;
	static final String ACTION_ERROR = BROADCAST_BASE + "ERROR" ;
	static final String EXTRA_BASE = "com.lanrovo.latifa.one.PlaylistManager.extra." ;
	
	// intent extra constants
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME" ; // input param: filename of playlist
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS" ;
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS" ;
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID" ;
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID" ;
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID" ;
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID" ;
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID" ;
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING" ;

	/**
	 * A max age of 0 means loadPlaylist accepts the file at any age; without this extra
	 * onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271761_PlaylistManager.class) ;
		intent.putExtra(EXTRA_FILENAME, playlistFilename) ;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
		return intent ;
	}
	
	/**
	 * Returns null and leaves a status explaining why: NOT_FOUND for a missing file, ERROR_LOADING
	 * for other I/O errors, STALE when too old. If the loader ends cancelled or FAILED without
	 * throwing, no status is set here and the caller decides.
	 */
	private Playlist loadPlaylist(String playlistFilename, long msecsPlaylistValid) {
		Playlist playlist = null ;
		long now = 0L ;
		long msecsPlaylistUsed ;		
		this.loader = new PlaylistLoader() ;
		try {
			// Taken before load, so the age is measured from when loading began.
			now = System.currentTimeMillis() ;
			this.loader.load(this, playlistFilename) ;
			if (!this.loader.isCancelled() && this.loader.state != LoaderState.FAILED) {
				msecsPlaylistUsed = now - this.loader.timestamp ;				
				// A limit of zero or less disables the check; otherwise the age must be between 0
				// and the limit. Example: limit 86,400,000, timestamp 5,000 ms before now gives
				// 5,000 and FRESH; a timestamp ahead of now gives a negative age and STALE.
				if (msecsPlaylistValid <= 0 || (msecsPlaylistUsed >= 0 && msecsPlaylistUsed <= msecsPlaylistValid)) {						
					playlist = new Playlist(this.loader, this) ;
					setStatus(PlaylistStatus.FRESH) ;
					AudioService.playlistLoaded(playlist) ;
				} else {
					setStatus(PlaylistStatus.STALE) ;
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND) ;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING) ;
		}
		return playlist ;
	}
	
	/**
	 * A null playlist, a null or empty filename, or any IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed write reaches SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !("").equals(playlistFilename)) {			
			this.setStatus(PlaylistStatus.SAVING) ;
			this.loader = new PlaylistLoader(playlist) ;
			try {
				DataOutputStream stream = null ;
				try {
	    			// The loader state records progress so cancellation and onDestroy can see
	    			// whether the write is under way.
	    			this.loader.state = LoaderState.RUNNING ;
	    			stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE))) ;
	    			this.loader.save(stream) ;
	    			this.loader.state = LoaderState.DONE ;
				} catch (IOException e) {
	        		this.loader.state = LoaderState.FAILED ;
	    			throw(e) ;
				} finally {
					if (stream != null) {
						// The nested finally closes the stream even if flush throws; a flush
						// failure still propagates to the outer catch and ends as ERROR_SAVING.
						try {
							stream.flush() ;
						} finally {
							stream.close() ;
						}
					}
				}				
				this.setStatus(PlaylistStatus.SAVED) ;
				Intent intent = new Intent() ;           
			    intent.setAction(ACTION_PLAYLIST_SAVED) ;
			    intent.addCategory(Intent.CATEGORY_DEFAULT) ;
			    intent.putExtra(EXTRA_FILENAME, playlistFilename) ;
			    this.broadcastManager.sendBroadcast(intent) ;
			    // Returning here skips the error path after the try block.
			    return ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING) ;
		this.broadcastError(playlistFilename, null) ;
	}
	
	/**
	 * Updates the in-memory field first, then stores the enum name under "STATUS" with commit,
	 * which writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {		
		status = value ;
		SharedPreferences prefs = getSharedPreferences(this.getPrefix(), Context.MODE_PRIVATE) ;
		if (prefs != null) {		
			SharedPreferences.Editor editor = prefs.edit() ;
			if (editor != null) {
				editor.putString("STATUS", value.name()) ;
				editor.commit() ;
			}
		}
	}
	
	/**
	 * Extras are added only for non-null arguments; the status sent is whatever setStatus last
	 * stored in the field.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent() ;           
	    intent.setAction(ACTION_ERROR) ;
	    intent.addCategory(Intent.CATEGORY_DEFAULT) ;
	    intent.putExtra(EXTRA_STATUS, status.name()) ;
	    if (playlistFilename != null) {
	    	intent.putExtra(EXTRA_FILENAME, playlistFilename) ;
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
	    }
	    this.broadcastManager.sendBroadcast(intent) ;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value ;
	}
	
	public static String getPrefix() {
		return "com.lanrovo.latifa.one.Audio271761.PlaylistManager." ;
	}
	
	/**
	 * Reads the persisted status name, so it works from any context without a reference to the
	 * service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {	
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences prefs = context.getSharedPreferences(
			getPrefix(),
			Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return status ;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context) ;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context) ;
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio271761_PlaylistManager() {
		super("Audio271761_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate() ;
        this.broadcastManager = LocalBroadcastManager.getInstance(this) ;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind the job in progress. The intent is still passed to super and queued, where it
	 * reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction() ;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true ;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED ;
				}
				if (expander != null) {
					expander.cancel() ;
				}
				stopSelf() ;				
			}	
		}
		return super.onStartCommand(intent, flags, startId) ;
	}
	
	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless a save is under way; the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
				(loader.state == LoaderState.PENDING ||
				 loader.state == LoaderState.RUNNING)) {
				loader.state = LoaderState.CANCELLED ;
			}
		}
		if (expander != null &&
			(expander.state == ExpanderState.PENDING ||
			 expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time, in arrival order, on a single worker
	 * thread.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction() ;
			if (ACTION_LOAD.equals(action)) {	
				
				this.setStatus(PlaylistStatus.LOADING) ;
				
				String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means a one-day limit.
				long msecsPlaylistIsValid = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS) ;
				if (playlistFilename == null || ("").equals(playlistFilename)) {					
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					this.broadcastError(playlistFilename, null) ;
					return ;
				}
				Playlist playlist = loadPlaylist(playlistFilename, msecsPlaylistIsValid) ;
				// Checked after loading because a CANCEL can arrive mid-load; cancellation wins
				// even when a playlist was returned.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING) ;
					this.broadcastError(playlistFilename, null) ;
				} else if (playlist != null) {
					Intent intent = new Intent() ;           
					intent.setAction(ACTION_PLAYLIST_LOADED) ;
					intent.addCategory(Intent.CATEGORY_DEFAULT) ;
					// currentPlaylist is replaced only on a successful, uncancelled load.
					currentPlaylist = playlist ;
					intent.putExtra(EXTRA_FILENAME, playlistFilename) ;
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
					this.broadcastManager.sendBroadcast(intent) ;
				} else {
			        Intent intent = new Intent() ;           
				    intent.setAction(ACTION_PLAYLIST_NOT_LOADED) ;
				    intent.addCategory(Intent.CATEGORY_DEFAULT) ;
				    // The status tells receivers why, for example STALE or NOT_FOUND.
				    intent.putExtra(EXTRA_STATUS, status.name()) ;
				    intent.putExtra(EXTRA_FILENAME, playlistFilename) ;
				    this.broadcastManager.sendBroadcast(intent) ;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING) ;
				Playlist playlist = currentPlaylist ;
				Playlist expandedPlaylist = null ;
				if (playlist != null) {
					String playlistId = playlist.id ;
					Resources resources ;
					// Missing resource ids default to 0.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
					String savePlaylistFilename = workIntent.getStringExtra(EXTRA_FILENAME) ;
					// An empty filename disables saving whatever the flag says; a null filename
					// with the flag set goes on to savePlaylist, which then reports ERROR_SAVING.
					boolean savePlaylist = "".equals(savePlaylistFilename) ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						this.broadcastError(null, playlist.id) ;
					} else if (playlist != null 	
							   &&
							   (resources = this.getResources()) != null
							  ) {						
						// A new expander is created here only when not cancelled and resources are
						// available.
						this.expander = new PlaylistExpander(playlist.id, playlist.name) ;
						String[] files = resources.getStringArray(filesResId) ;
						String[] titles = resources.getStringArray(titlesResId) ;
						String[] descriptions = resources.getStringArray(descriptionsResId) ;
						String[] trackTypes = resources.getStringArray(trackTypesResId) ;
						// Options, position, index and shuffle state are handed to the expander so
						// the expanded playlist can keep the current playback state.
						this.expander.options = playlist.options ;
						this.expander.currentPosition = playlist.currentPosition ;
						this.expander.currentIndex = playlist.currentIndex ;
						this.expander.shuffled = playlist.shuffled ;
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
					// A cancel during expand takes precedence over a built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						this.broadcastError(null, playlistId) ;
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED) ;	
						AudioService.playlistExpanded(expandedPlaylist) ;
						Intent intent = new Intent() ;           
						intent.setAction(ACTION_PLAYLIST_EXPANDED) ;
						intent.addCategory(Intent.CATEGORY_DEFAULT) ;
						// currentPlaylist is replaced before the optional save, so a later SAVE
						// also uses the expanded playlist.
						currentPlaylist = expandedPlaylist ;
						intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id) ;
						this.broadcastManager.sendBroadcast(intent) ;
						if (savePlaylist) {
							// Saving happens after the EXPANDED broadcast, so the stored status
							// then moves on to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, savePlaylistFilename) ;
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING) ;
						this.broadcastError(null, playlistId) ;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING) ;
					this.broadcastError(null, null) ;
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING) ;
				// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME)) ;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelled in onStartCommand()
			}
		}
	}

}
