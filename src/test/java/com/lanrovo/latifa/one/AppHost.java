/*
 * Works as a JUnit rule. Tests call open or service to bring the app up, runUntil to pump it, and
 * listen or savePlaylist to observe and seed it. One map keyed by class means open, start and
 * runUntil all reach the same service instance. after then tears everything down: receivers first,
 * then screens, then services, then the app's static fields.
 */
package com.lanrovo.latifa.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, which Robolectric does not play: each service that the app starts or
 * binds is created once, made bindable and handed its intents, and the main looper runs, until a
 * condition holds. Afterwards it ends what it started, and the app's static state, which outlives
 * a test under Robolectric.
 */
public class AppHost extends ExternalResource {

	/**
	 * Holds one instance per service class for the whole test, and both starts and binds go to it.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>() ;
	private final List<ActivityController<?>> screens = new ArrayList<>() ;
	private final List<BroadcastReceiver> receivers = new ArrayList<>() ;
	/**
	 * Raised before each onStartCommand so that every start gets a new id, beginning at 1.
	 */
	private int startId ;

	static Application app() {
		return RuntimeEnvironment.getApplication() ;
	}

	/**
	 * Opens the main screen as the launcher does.
	 */
	Audio271761 open() {
		// The cache service is created and registered for binding before the screen exists, so the
		// screen's bindService during setup connects to it.
		service(AudioCacheService.class) ;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), Audio271761.class.getName()) ;
		// setup takes the activity through create, start, postCreate, resume and visible.
		ActivityController<Audio271761> screen = Robolectric.buildActivity(Audio271761.class, launch).setup() ;
		screens.add(screen) ;
		// Robolectric records the screen's bindService as a start too: the bound service runs already.
		shadowOf(app()).getNextStartedService() ;
		return screen.get() ;
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type) ;
		// On first request the service is built and created. Its binder is then registered with
		// Robolectric, so a bindService intent for that class connects to this same instance
		// rather than to a fresh one.
		if (service == null) {
			service = Robolectric.buildService(type).create().get() ;
			services.put(type, service) ;
			Intent bind = new Intent(app(), type) ;
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind)) ;
		}
		return type.cast(service) ;
	}

	/**
	 * Hands the intent to the service that it names, as startService does.
	 */
	void start(Intent intent) {
		try {
			// The intent must name a component. A class that is not a Service makes asSubclass
			// throw ClassCastException, and an unknown class becomes an AssertionError.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class) ;
			// Flags 0 marks a plain start, not a redelivery or retry.
			service(type).onStartCommand(intent, 0, ++startId) ;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e) ;
		}
	}

	/**
	 * Plays the host until done holds, for ten seconds at most.
	 */
	void runUntil(BooleanSupplier done) {
		// Sets a wall-clock deadline ten seconds from now. It is checked only between rounds, so a
		// round that blocks is not cut short.
		long end = System.currentTimeMillis() + 10000 ;
		// Drains the looper once before the first check, so a condition already reached by queued
		// work ends the wait at once.
		shadowOf(Looper.getMainLooper()).idle() ;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there") ;
			}
			// Each round hands over at most one started-service intent, in start order. When none
			// is waiting it sleeps 5 ms instead of spinning.
			Intent started = shadowOf(app()).getNextStartedService() ;
			if (started != null) {
				start(started) ;
			} else {
				try {
					Thread.sleep(5) ;
				} catch (InterruptedException e) {
					throw new AssertionError(e) ;
				}
			}
			// Draining after each round runs whatever the start or other threads posted to the
			// main thread before done is asked again.
			shadowOf(Looper.getMainLooper()).idle() ;
		}
	}

	/**
	 * Records the app's local broadcasts of these actions, in order.
	 */
	List<Intent> listen(String... actions) {
		// The returned list is live and grows as broadcasts arrive, so tests poll it inside
		// runUntil.
		final List<Intent> heard = new ArrayList<>() ;
		IntentFilter filter = new IntentFilter() ;
		for (String action : actions) {
			filter.addAction(action) ;
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT) ;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent) ;
			}
		} ;
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter) ;
		// Kept so that after can unregister it; otherwise it would stay registered with
		// LocalBroadcastManager's single instance.
		receivers.add(receiver) ;
		return heard ;
	}

	/**
	 * Saves a playlist of these tracks where the main screen loads it from.
	 */
	static void savePlaylist(AudioItem... tracks) throws IOException {
		// Uses the screen's own playlist id and file name, and keeps the tracks in the order
		// given.
		Playlist playlist = new Playlist(Audio271761.PLAYLIST_ID, "test") ;
		for (AudioItem track : tracks) {
			playlist.tracks.add(track) ;
		}
		// Try-with-resources closes the stream, flushing its buffer, before the method returns.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				app().openFileOutput(Audio271761.PLAYLIST_FILENAME, Context.MODE_PRIVATE)))) {
			new Playlist.PlaylistLoader(playlist).save(out) ;
		}
	}

	@Override
	protected void after() {
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver) ;
		}
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy() ;
		}
		for (Service service : services.values()) {
			service.onDestroy() ;
		}
		// Clearing the cache entry and the two playlist statics lets the next test start as a
		// fresh process would.
		AudioCacheService.putCache(Audio271761.CACHE_FILENAME, null) ;
		Audio271761_PlaylistManager.setCurrentPlaylist(null) ;
		AudioService.playlist = null ;
	}

}
