/*
 * Runs one track download as a round trip with the cache service. start checks the network,
 * registers this receiver for the service's local broadcasts and then sends the service a DOWNLOAD
 * intent carrying the track's uri. onReceive matches each broadcast to this track by uri and
 * passes any error text through onStatus. It then ends the download with onResult, and the
 * receiver unregisters itself. The receiver is registered before startService so that a reply
 * arriving quickly is not missed.
 */
package com.lanrovo.latifa.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Downloads one track through AudioCacheService and follows the service's local broadcasts for
 * its uri until it has a result for the callback.
 */
final class TrackDownloader extends BroadcastReceiver {

	interface DownloadCallback {
		void onResult(DownloadResult result) ;
		/** code -1: the download failed, -3: no network. */
		void onStatus(String message, int code) ;
	}

	/**
	 * The same action prefix appears in the service's broadcasts, and the receiver compares whole
	 * action names built from it.
	 */
	private static final String BROADCAST_BASE = "com.lanrovo.latifa.one.AudioCache.broadcast." ;
	private static final String EXTRA_BASE = "com.lanrovo.latifa.one.extra." ;

	private final Context context ;
	private final AudioItem item ;
	private final DownloadCallback callback ;

	TrackDownloader(Context context, AudioItem item, DownloadCallback callback) {
		this.context = context ;
		this.item = item ;
		this.callback = callback ;
	}

	void start() {
		// With no network nothing is registered, so the failure is reported directly and no
		// receiver is left to unregister.
		if (!NetworkChecker.isAvailable()) {
			callback.onStatus(context.getString(R.string.no_network), -3) ;
			callback.onResult(new DownloadResult(false, null)) ;
			return ;
		}
		IntentFilter filter = new IntentFilter(BROADCAST_BASE + "DOWNLOADED") ;
		filter.addAction(BROADCAST_BASE + "ALREADY_IN_CACHE") ;
		filter.addAction(BROADCAST_BASE + "ERROR") ;
		filter.addAction(BROADCAST_BASE + "STATUS_CHANGE") ;
		// An intent matches only if all of its categories appear in the filter, so adding DEFAULT
		// lets broadcasts that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT) ;
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter) ;
		Intent intent = new Intent("com.lanrovo.latifa.one.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class) ;
		intent.putExtra(EXTRA_BASE + "FROM_URI", item.path) ;
		context.startService(intent) ;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction() ;
		// Success broadcasts name the track in FROM_URI, while error and status broadcasts name it
		// in FILE. A broadcast for any other track is ignored and the receiver stays registered.
		if ((BROADCAST_BASE + "DOWNLOADED").equals(action) || (BROADCAST_BASE + "ALREADY_IN_CACHE").equals(action)) {
			if (item.path.equals(intent.getStringExtra(EXTRA_BASE + "FROM_URI"))) {
				// TO_PATH gives the file's location, whether the track was just downloaded or was
				// already cached.
				finish(new DownloadResult(true, new File(intent.getStringExtra(EXTRA_BASE + "TO_PATH")))) ;
			}
		} else if (item.path.equals(intent.getStringExtra(EXTRA_BASE + "FILE"))) {
			if ((BROADCAST_BASE + "ERROR").equals(action)) {
				callback.onStatus(intent.getStringExtra(EXTRA_BASE + "ERROR_MESSAGE"), -1) ;
				finish(new DownloadResult(false, null)) ;
			} else if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA_BASE + "STATUS"))) {
				finish(new DownloadResult(false, null)) ;
			}
		}
	}

	/**
	 * Unregistering before the callback means later broadcasts for the same uri no longer reach
	 * this object.
	 */
	private void finish(DownloadResult result) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this) ;
		callback.onResult(result) ;
	}

}
