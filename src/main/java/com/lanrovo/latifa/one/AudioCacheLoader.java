/*
 * Loads one saved cache file on the IntentService worker thread, publishes the map through
 * AudioCacheService.putCache and reports the outcome by local broadcast; AudioCacheUpdater also
 * calls load directly.
 */
package com.lanrovo.latifa.one;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache). It broadcasts (locally) LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader") ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lanrovo.latifa.one.extra.FILENAME") ;
		String result ;
		try {
			// The map is registered only when the whole file was read, so a failure leaves any
			// earlier registration as it was.
			AudioCacheService.putCache(filename, load(this, filename)) ;
			result = "LOADED" ;
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND" ;
		} catch (IOException e) {
			e.printStackTrace() ;
			result = "ERROR" ;
		}
		// The action is the class's broadcast prefix plus the result, for example ending in
		// broadcast.LOADED.
		Intent broadcast = new Intent("com.lanrovo.latifa.one.AudioCacheLoader.broadcast." + result) ;
		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
		broadcast.putExtra("com.lanrovo.latifa.one.extra.FILENAME", filename) ;
		broadcast.putExtra("com.lanrovo.latifa.one.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.lanrovo.latifa.one.extra.MERGE_AND_DELETE", false)) ;
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast) ;
	}

	/**
	 * Reads the app's private file filename into a new map.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))) ;
		try {
			// Made with no delete callback, so merges into it report no deletions unless one is
			// set later.
			AudioCacheMap map = new AudioCacheMap(null) ;
			map.read(in) ;
			return map ;
		} finally {
			// Closed in finally, including when read throws on a short or foreign file.
			in.close() ;
		}
	}

}
