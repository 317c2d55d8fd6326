/*
 * Applies one finished download to a cache file on the worker thread. It uses the registered map
 * if there is one, else the map read from the file, else a new empty map. The entry gets its path,
 * the downloaded flag and DOWNLOADED status in that order, the map is written back, and the result
 * is broadcast with all of the request's extras.
 */
package com.lanrovo.latifa.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after AudioCacheService had switched cache file: in the cache
 * file AUDIO_CACHE_FILENAME (its registered map, else the file) KEY becomes downloaded at PATH,
 * and the file is saved. It broadcasts (locally) SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater") ;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: startForeground comes at once.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this)) ;
		return super.onStartCommand(intent, flags, startId) ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.lanrovo.latifa.one.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return ;
		}
		String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.AUDIO_CACHE_FILENAME") ;
		String uri = intent.getStringExtra("com.lanrovo.latifa.one.extra.KEY") ;
		String result = "SAVED" ;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename) ;
			// When no map is registered the file is read: a missing file starts a new map, while a
			// damaged one leads to the ERROR result.
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename) ;
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null) ;
				}
			}
			map.setPath(uri, intent.getStringExtra("com.lanrovo.latifa.one.extra.PATH")) ;
			map.setDownloaded(uri, true) ;
			// setStatus also tells the map's status listener, if the registered map has one.
			map.setStatus(uri, CacheItem.Status.DOWNLOADED) ;
			AudioCacheSaver.save(this, filename, map) ;
		} catch (IOException e) {
			e.printStackTrace() ;
			result = "ERROR" ;
		}
		Intent broadcast = new Intent("com.lanrovo.latifa.one.AudioCacheUpdater.broadcast." + result) ;
		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
		// All request extras are copied, so receivers can tell which uri and file the result is
		// for.
		broadcast.putExtras(intent) ;
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast) ;
	}

}
