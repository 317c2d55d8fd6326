/*
 * Saves one registered cache map to its private file on the IntentService worker thread and
 * reports the outcome by local broadcast. While saving it runs in the foreground with the
 * notification built by notification; AudioCacheUpdater reuses that notification and calls save
 * directly.
 */
package com.lanrovo.latifa.one;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, and broadcasts (locally) SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver") ;
	}

	/**
	 * The notification that the cache writers show while in the foreground, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		// On builds with notification channels, the notification shows only if a channel with this
		// id exists.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build() ;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: startForeground comes at once.
		startForeground(R.id.audio_cache_notification, notification(this)) ;
		return super.onStartCommand(intent, flags, startId) ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME") ;
		AudioCacheMap map = AudioCacheService.getCache(filename) ;
		// ERROR unless the save succeeds; a filename with no registered map gives ERROR without
		// touching the file.
		String result = "ERROR" ;
		if (map != null) {
			try {
				save(this, filename, map) ;
				result = "SAVED" ;
			} catch (IOException e) {
				e.printStackTrace() ;
			}
		}
		Intent broadcast = new Intent("com.lanrovo.latifa.one.AudioCacheSaver.broadcast." + result) ;
		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
		broadcast.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename) ;
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast) ;
	}

	/**
	 * Writes the map to the app's private file filename.
	 */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's previous content, so afterwards the file holds exactly
		// the map written here.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) ;
		try {
			map.write(out) ;
		} finally {
			// Closing flushes the buffer; the file is complete only after this.
			out.close() ;
		}
	}

}
