/*
 * Android service that tracks downloaded audio files for one named cache at a time, in an
 * AudioCacheMap held as cacheMap, and talks to its helper services through local broadcasts. A
 * download request posts a foreground notification, counts itself in activeDownloads and hands the
 * job to the FileDownloader service. FileDownloaderReceiver then updates item status, and each
 * finished, cancelled or failed job decrements the count; at zero the map is saved if it changed,
 * and foreground mode ends. Saving and loading go through the AudioCacheSaver and AudioCacheLoader
 * services, with the static caches registry shared between them. Results for a cache file that is
 * no longer current go to the AudioCacheUpdater service instead.
 */
package com.lanrovo.latifa.one;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Name of the cache file that cacheMap belongs to. It tags each download request, and
	 * FileDownloaderReceiver compares it with the tag to decide whether a result applies to the
	 * current map.
	 */
	String currentFilename = "";
	/**
	 * When non-empty after a save ends (saved, cancelled or failed), the saver receiver starts a
	 * load of this name and clears it; startLoader also clears it when it loads that name.
	 */
	private String pendingLoadFilename = "";

	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the latest saver request; copied into lastSaveTime only when SAVED arrives for
	 * savingFilename.
	 */
	private long savingTime;

	/**
	 * Registers a map in the process-wide caches registry, creating the registry on first use. A
	 * null map removes the entry instead, which matters because ConcurrentHashMap rejects null
	 * values. A null or empty filename is ignored.
	 */
	public static void putCache(String filename, AudioCacheMap map) {

		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (map != null) {
			caches.put(filename, map);
		}
		else {
			caches.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any putCache call, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {

		if (filename == null || filename.length() <= 0 ||
				caches == null) {
			return null;
		}
		else {
			return caches.get(filename);
		}
	}

	/**
	 * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences; for
	 * a name "a.cache" the key is "notfound_a.cache". An empty name or a missing key gives false.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean notfound = false;

		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notfound;
	}

	/**
	 * Sets the not-found flag through apply(), which writes to disk in the background. It is
	 * called for a cache file that has just been merged away, and when a merge-and-delete load
	 * finds no file.
	 */
	private static void markNotFound(Context context, String filename) {

		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Each receiver is registered in onCreate and unregistered in onDestroy; a null field means it
	 * is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * All broadcasts sent and received here go through this local manager, so only receivers
	 * inside this process see them. It is set in onCreate, before any receiver is registered.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * URIs whose download is in flight, from startDownload or from a DOWNLOADING broadcast. The
	 * set is null whenever it is empty, so isPendingDownload's null check covers the empty case.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of startDownload calls not yet finished. Each call increments it once, and
	 * finishActiveDownload decrements it, either directly or when a receiver reports the end of a
	 * pending URI.
	 */
	private int activeDownloads;

	/**
	 * Static so every instance of the service in the process shares the same filename-to-map
	 * registry.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Given to every AudioCacheMap this service uses; it turns the map's delete outcome into a
	 * DELETED or an ERROR broadcast.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String uri, String path, boolean success) {

			if (success) {
				broadcastDeleted(uri, path);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starts with only the delete callback; onCreate attaches statusCallback. setCurrentFile and
	 * mergeCache replace this map, and onDestroy sets it to null, after which the public getters
	 * return their empty defaults.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Every status change stamps lastChangeTime. hasUnsavedChanges compares that with
	 * lastSaveTime, which is set only when a save is confirmed, to the time that save started.
	 */
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		// Sends a STATUS_CHANGE broadcast carrying the status name and the uri, then forwards the
		// change to statusListener when one is set.
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {

			lastChangeTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.lanrovo.latifa.one.extra.STATUS", status.name());
			broadcast.putExtra("com.lanrovo.latifa.one.extra.FILE", uri);
			broadcastManager.sendBroadcast(broadcast);

			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Creates the set lazily; adding a URI that is already there changes nothing.
	 */
	private void addPendingDownload(String uri) {

		if (pendingDownloads == null) {

			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Drops the set once it is empty, keeping the invariant that pendingDownloads is null or
	 * non-empty.
	 */
	private void removePendingDownload(String uri) {

		if (pendingDownloads != null) {

			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {

				pendingDownloads = null;
			}
		}
	}

	/**
	 * False for a null uri or when nothing is pending.
	 */
	final boolean isPendingDownload(String uri) {

		return pendingDownloads != null && uri != null &&
				pendingDownloads.contains(uri);
	}

	/**
	 * Called when the last active download finishes and from onDestroy. It saves the current map
	 * under currentFilename only if a change came after the last confirmed save; startSaver
	 * ignores an empty currentFilename.
	 */
	private void saveIfChanged() {

		if (hasUnsavedChanges()) {

			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Used when a download finishes for a cache file other than the current one, so that file can
	 * record it. All of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
	 * copied first; the three explicit puts come after, so they win over any copied extra with the
	 * same key. A null or empty name, uri or path returns silently.
	 */
	private void startUpdater(String cacheFilename, String uri, String path, Intent downloaderIntent) {

			if (cacheFilename == null || cacheFilename.isEmpty() ||
					uri == null || uri.isEmpty() ||
					path == null || path.isEmpty()) {

				return;
			}

			Intent updaterIntent = new Intent(
					"com.lanrovo.latifa.one.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					getApplicationContext(),
					AudioCacheUpdater.class
			);
			if (downloaderIntent != null) {
				Bundle updaterExtras = downloaderIntent.getExtras();
				updaterIntent.putExtras(updaterExtras);
			}
			updaterIntent.putExtra("com.lanrovo.latifa.one.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			updaterIntent.putExtra("com.lanrovo.latifa.one.extra.KEY", uri);
			updaterIntent.putExtra("com.lanrovo.latifa.one.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Delegates to the current map; does nothing once onDestroy has cleared cacheMap. setProgress
	 * and setStatus below follow the same rule.
	 */
	public final void setDownloaded(String uri, boolean downloaded) {

		if (cacheMap != null) {

			cacheMap.setDownloaded(uri, downloaded);
		}
	}

	public final void setProgress(String uri, int value) {

		if (cacheMap != null) {

			cacheMap.setProgress(uri, value);
		}
	}

	public final void setStatus(String uri, CacheItem.Status status) {

		if (cacheMap != null) {

			cacheMap.setStatus(uri, status);
		}
	}

	/**
	 * Name whose save is in flight, or "" when none. startSaver refuses a second save of this
	 * name, and saver replies for any other name are ignored.
	 */
	private String savingFilename;

	/**
	 * Optional listener that statusCallback forwards each status change to, after the broadcast.
	 */
	private AudioCacheController.StatusListener statusListener;

	/**
	 * Returns true when the uri is already pending, already on disk, or queued. Returns false for
	 * a null or empty uri or when no network is available. The foreground notification is posted
	 * before these checks; when nothing is queued (already on disk, or false) the download ends
	 * at once, as a finished one does.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {

		// A repeated request for an in-flight URI returns before activeDownloads is incremented,
		// so the count stays matched to the one finish that URI will later trigger.
		if (isPendingDownload(uri)) {

			return true;
		}

		// Posted with empty text; PROGRESS broadcasts later fill in the file name and the progress
		// bar on the same builder.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// From here on, every path must either call finishActiveDownload or leave the URI pending,
		// so that a downloader or updater reply finishes it; otherwise the notification would
		// never be removed.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && uri != null && uri.length() > 0) {

			// A map entry marked cached whose file is missing from disk falls through and is
			// downloaded again. Passing overwrite true skips this check entirely.
			if (!overwrite && cacheMap.isCached(uri)) {

				String path = cacheMap.getPath(uri);

				File file = new File(path);
				if (file.exists()) {
					// Reports READY and ALREADY_IN_CACHE with the existing path, then ends this
					// request at once, as a finished download does.
					cacheMap.setStatus(uri, CacheItem.Status.READY);

					Intent intent = new Intent();
					intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lanrovo.latifa.one.extra.FROM_URI", uri);
					intent.putExtra("com.lanrovo.latifa.one.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					finishActiveDownload();
					return true;
				}
			}

			// Without a network the status is left as it was, and the request ends below with
			// false.
			if (NetworkChecker.isAvailable()) {

				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

				// mkdirs returns false if the directory already exists; its result is not needed,
				// because only a missing directory matters.
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();

				// The new path is stored in the map before the intent is built, and the intent
				// reads it back from the map.
				String path = cacheMap.createPath(uri);
				cacheMap.setPath(uri, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanrovo.latifa.one.extra.FROM_URI", uri);
				intent.putExtra("com.lanrovo.latifa.one.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.lanrovo.latifa.one.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lanrovo.latifa.one.extra.AUTOPLAY", autoplay);
				// This tag lets FileDownloaderReceiver tell whether the result still belongs to
				// the current map. If setCurrentFile switches caches first, the result goes to
				// AudioCacheUpdater for the old file.
				intent.putExtra("com.lanrovo.latifa.one.extra.AUDIO_CACHE_FILENAME", currentFilename);

				intent.putExtra("com.lanrovo.latifa.one.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {

					intent.putExtra("com.lanrovo.latifa.one.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// Sent as false whatever the overwrite argument is; that argument only affects the
				// cached-file check above.
				intent.putExtra("com.lanrovo.latifa.one.extra.OVERWRITE", false);

				ArrayList<String> unacceptedMimeTypes = new ArrayList<>();
				unacceptedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.lanrovo.latifa.one.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);

				startService(intent);

				// Added after the downloader has been started; the DOWNLOADING broadcast adds it
				// again, which the set absorbs.
				addPendingDownload(uri);
				return true;
			}
		}
		// Reached for a null cacheMap, a null or empty uri, or no network.
		finishActiveDownload();
		return false;
	}

	/**
	 * Saves whether or not anything changed; startSaver still drops the request if the same name
	 * is already being saved.
	 */
	final void saveCache(String filename) {

		startSaver(filename, cacheMap);
	}

	/**
	 * Skips a null or empty name, and a name whose load is already in flight; loader replies clear
	 * loadingFilename.
	 */
	final void startLoader(String filename) {

		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {

			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename);
		loadingFilename = filename;

		startService(intent);
		if (filename.equals(pendingLoadFilename)) {

			pendingLoadFilename = "";
		}
	}

	/**
	 * Binding clients receive a ServiceBinder built around this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The builder is built once and reused. setContentText and setProgress change the shared
	 * builder, so each notification built from it keeps the values last set.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * broadcastManager is obtained first because the receivers registered below and statusCallback
	 * both use it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O (API 26); the "audio_cache" id matches
		// the one used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The AudioCacheMap.EMPTY instance is replaced by a fresh map, so the status listener is
		// never attached to that shared instance.
		if ((cacheMap == null)  || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusCallback;

		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter( "com.lanrovo.latifa.one.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction("com.lanrovo.latifa.one.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanrovo.latifa.one.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrovo.latifa.one.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.latifa.one.FileDownloader.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();

			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter( "com.lanrovo.latifa.one.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction("com.lanrovo.latifa.one.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.latifa.one.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();

			broadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save in flight.
			savingFilename = "";
		}

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Starts with no load in flight.
			loadingFilename = "";
		}

		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter( "com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();

			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Example: a change at 1000, then a save started at 1200 and confirmed sets lastSaveTime to
	 * 1200, so this gives false; a change at 1300 makes it true again.
	 */
	private boolean hasUnsavedChanges() {

		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles a merge-and-delete load. The map registered under filename becomes the current map,
	 * with this service's callbacks. It is given the old current map through merge and registered
	 * under currentFilename. The old file is then deleted from the app's private files in the
	 * background, marked not found and dropped from the registry. Returns false for a null or
	 * empty name, the current name, or no registered map.
	 */
	private boolean mergeCache(String filename) {

		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}

		AudioCacheMap source = getCache(filename);
		if (source != null) {
			AudioCacheMap target = cacheMap;
			source.deleteCallback = deleteCallback;
			source.statusListener = statusCallback;
			// merge is skipped when both are the same object or when there is no current map.
			if (source != target && target != null) {
				source.merge(target);
			}
			cacheMap = target = source;
			putCache(currentFilename, target);

			File oldCacheFile = getFileStreamPath(filename);
			String oldCacheFilepath = oldCacheFile.getAbsolutePath();
			if (oldCacheFile.exists()) {
				FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onComplete(boolean success) {
						// the outcome of removing the merged cache file is not used
					}
				});
				deleter.execute(oldCacheFilepath);
			}
			// Marks the name, so wasNotFound reports true for the file that was merged away.
			markNotFound(AudioCacheService.this, filename);
			if (filename != null && filename.length() > 0 &&
					caches != null) {
				caches.remove(filename);
			}
			return true;
		}
		return false;
	}

	/**
	 * With no map registered for filename, an empty map is made current and registered under that
	 * name, and the loader is started. The LOADED reply calls back here with merge true. With a
	 * registered map, that map takes over this service's callbacks. When merge is true and it
	 * differs from the current map, the current map is passed to its merge first.
	 */
	final void setCurrentFile(String filename, boolean merge) {
		
		AudioCacheMap cache = getCache(filename);

		if (cache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;

			putCache(filename, cacheMap);
			startLoader(filename);
		}
		else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusCallback;
			if (merge && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so that save's reply is not handled here.
	 * Callbacks are then detached, because the map may still be reachable from the static registry
	 * and must not call into a destroyed service.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {

			broadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {

			broadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {

			broadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {

			broadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Name whose load is in flight, or "" when none; only loader replies for this name are acted
	 * on, except merge-and-delete and current-file ones.
	 */
	private String loadingFilename;

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
	 * START_NOT_STICKY means the system does not restart the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();

		if (action.equals("com.lanrovo.latifa.one.AudioCache.action.START")) {

		}
		else if (action.equals("com.lanrovo.latifa.one.AudioCache.action.SAVE_CACHE")) {

			// An empty FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the save
			// runs only if hasUnsavedChanges is true.
			String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && 
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			if (!intent.getBooleanExtra("com.lanrovo.latifa.one.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.lanrovo.latifa.one.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && 
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoader(filename);
		}
		else if (action.equals("com.lanrovo.latifa.one.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.lanrovo.latifa.one.AudioCache.action.DOWNLOAD")) {

			// The boolean result of startDownload is not used here.
			startDownload(intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI"),
					intent.getBooleanExtra("com.lanrovo.latifa.one.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.lanrovo.latifa.one.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.lanrovo.latifa.one.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.lanrovo.latifa.one.AudioCache.action.DELETE")) {

			deleteCachedFile(intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.FROM_URI", uri);
		intent.putExtra("com.lanrovo.latifa.one.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.FROM_URI", uri);
		intent.putExtra("com.lanrovo.latifa.one.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends no message and an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The intent carries only the filename, so the map is first placed in the registry under that
	 * name. A null map, an empty name, or a name already being saved returns without starting
	 * anything.
	 */
	private void startSaver(String filename, AudioCacheMap map) {

		if (filename == null || filename.length() <= 0 ||
				map == null ||
				filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(filename, map);
		intent.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename);
		savingFilename = filename;
		// Recorded at the start so that a change made while the save runs stays newer than
		// lastSaveTime.
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Same as startDownload without overwrite or autoplay.
	 */
	public final boolean downloadFile(String uri) {

		return startDownload(uri, false, false, null);
	}

	/**
	 * Returns false unless there is a map, a non-empty uri, a network, and the map reports the uri
	 * as cached. An empty stored path returns true and changes nothing. A missing file resets the
	 * item at once. An existing file is deleted in the background, and its callback then resets
	 * the item or reports an error.
	 */
	public final boolean deleteCachedFile(String uri) {

		if (cacheMap != null && uri != null && uri.length() > 0 &&
				NetworkChecker.isAvailable() &&
				cacheMap.isCached(uri)) {

			final String path = cacheMap.getPath(uri);
			if (path == null || path.length() <= 0) {

				return true;
			}

			File file = new File(path);
			if (file.exists()) {
				FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onComplete(boolean success) {

						if (success) {

							// Runs when the delete task completes and reads cacheMap at that
							// moment, which is whichever map is current then.
							cacheMap.setDownloaded(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
							broadcastDeleted(uri, path);
						}
						else {

							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				deleter.execute(path);
				return true;
			}
			else {

				cacheMap.setDownloaded(uri, false);
				cacheMap.setStatus(uri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * After onDestroy there is no map, and an empty item is returned rather than null.
	 */
	public final CacheItem getItem(String uri) {

		if (cacheMap != null) {

			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(String uri) {

		if (cacheMap != null) {

			return cacheMap.contains(uri);
		}
		return false;
	}

	public final boolean hasCachedFile(String uri) {

		if (cacheMap != null) {

			return cacheMap.isCached(uri);
		}
		return false;
	}

	public final String getFilePath(String uri) {

		if (cacheMap != null) {

			return cacheMap.getPath(uri);
		}
		return "";
	}

	/**
	 * Keeps the text after the last separator, for example "/a/b/song.mp3" becomes "song.mp3". A
	 * backslash is looked for only when there is no '/'. A path with no separator is returned
	 * unchanged, and null gives "".
	 */
	private static String fileNameOf(String path) {

		if (path == null) return "";
		int i = path.lastIndexOf('/');
		if (i < 0) {
			i = path.lastIndexOf('\\');
		}
		if (i >= 0) {
			i++;
			path = path.substring(i);
		}
		return path;
	}

	/**
	 * Clamps the count at zero, so a finish for a download not counted here cannot make it
	 * negative. At zero it saves pending changes before stopForeground(true) removes the
	 * notification.
	 */
	private void finishActiveDownload() {

		activeDownloads--;
		if (activeDownloads <= 0) {

			activeDownloads = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}

	/**
	 * Applies FileDownloader results. sameFile means the request was tagged with the current cache
	 * file. A result is applied to cacheMap when sameFile is true or the uri is already in the
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.AUDIO_CACHE_FILENAME");
			boolean sameFile = filename != null && filename.equals(currentFilename);

			if ("com.lanrovo.latifa.one.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {

					String path = intent.getStringExtra("com.lanrovo.latifa.one.extra.TO_PATH");

					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Marks the uri as in flight, so a later DOWNLOADED, CANCELLED or ERROR for it
					// also finishes an active download.
					addPendingDownload(uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.lanrovo.latifa.one.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.lanrovo.latifa.one.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.lanrovo.latifa.one.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (sameFile || cacheMap.contains(uri)) {
						String path = intent.getStringExtra("com.lanrovo.latifa.one.extra.TO_PATH");
						cacheMap.setDownloaded(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// The autoplay PendingIntent is sent only when AUTOPLAY was requested; an
						// intent that has been cancelled is ignored.
						boolean callback = intent.getBooleanExtra("com.lanrovo.latifa.one.extra.AUTOPLAY", false);
						if (callback) {
							PendingIntent intentToCallback =
									intent.getParcelableExtra("com.lanrovo.latifa.one.extra.AUTOPLAY_INTENT");
							if (intentToCallback != null) {
								try {
									intentToCallback.send();
								}
								catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Read before removePendingDownload, which would make isPendingDownload
						// false.
						boolean finishDownload = sameFile || isPendingDownload(uri);
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);
						if (finishDownload) {
							finishActiveDownload();
						}
					}
					// A result tagged with another cache file goes to AudioCacheUpdater, even when
					// the uri is also in the current map; a missing tag ends inside startUpdater.
					if (!sameFile) {
						String path = intent.getStringExtra("com.lanrovo.latifa.one.extra.TO_PATH");
						startUpdater(filename, uri, path, intent);
					}
				}
			}
			if ("com.lanrovo.latifa.one.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
					// Byte counts are cast to int for setProgress, so sizes above
					// Integer.MAX_VALUE wrap. The notification shows only the file-name part of
					// the path.
					long bPos = intent.getLongExtra("com.lanrovo.latifa.one.extra.PROGRESS_BYTES", 0);
					long bMax = intent.getLongExtra("com.lanrovo.latifa.one.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.lanrovo.latifa.one.extra.TO_PATH");
					String filepart = null;
					if (path != null) {
						filepart = fileNameOf(path);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filepart != null ? filepart : "")
							.setProgress((int)bMax, (int)bPos, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.lanrovo.latifa.one.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
					// Sets the status in every case, but ends an active download only for a
					// current-file or pending request.
					cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
					if (sameFile || isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishActiveDownload();
					}
				}
			}
			if ("com.lanrovo.latifa.one.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
					// Broadcasts the downloader's message when it has one, and the generic error
					// otherwise.
					cacheMap.setStatus(uri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.lanrovo.latifa.one.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(uri, errorMessage);
					}
					else {
						broadcastError();
					}
					if (sameFile || isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishActiveDownload();
					}
				}
			}
		}
	}

	/**
	 * Saver replies are matched against savingFilename, and replies for any other name are
	 * ignored. Every outcome clears savingFilename and then starts any pending load, but only
	 * SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.lanrovo.latifa.one.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// Only a confirmed save advances lastSaveTime, to the time it started, so a change
					// made while it ran stays unsaved. Cancelled or failed saves leave
					// hasUnsavedChanges true.
					lastSaveTime = savingTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanrovo.latifa.one.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			if ("com.lanrovo.latifa.one.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			if ("com.lanrovo.latifa.one.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. Merge-and-delete loads go through mergeCache. Other loads are
	 * adopted only if their name is still the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.latifa.one.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// LOADED is broadcast only when a merge happened; lastChangeTime is
						// stamped so the merged map counts as unsaved.
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						if (filename.equals(currentFilename)) {
							setCurrentFile(filename, true);
							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}

			if ("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.latifa.one.extra.MERGE_AND_DELETE", false);
				// A missing merge-and-delete file is only marked; a missing normal load is
				// reported as an error if it was the one in flight.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.lanrovo.latifa.one.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.latifa.one.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are not reported.
				if (!mergeAndDelete) {

					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that finished for a non-current cache file.
	 * The request is ended only if its uri was pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.lanrovo.latifa.one.extra.PATH");
					boolean callback = intent.getBooleanExtra("com.lanrovo.latifa.one.extra.AUTOPLAY", false);
					if (callback) {
						PendingIntent intentToCallback =
								intent.getParcelableExtra("com.lanrovo.latifa.one.extra.AUTOPLAY_INTENT");
						if (intentToCallback != null) {
							try {
								intentToCallback.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// DOWNLOADED is broadcast in both branches; only a pending uri also removes
					// its entry and ends an active download.
					boolean finishDownload = isPendingDownload(uri);
					if (finishDownload) {
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);
						finishActiveDownload();
					}
					else {
						broadcastDownloaded(uri, path);
					}
				}
			}
			if ("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishActiveDownload();
					}
				}
			}
			if ("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishActiveDownload();
					}
				}
			}
		}
	}

}
