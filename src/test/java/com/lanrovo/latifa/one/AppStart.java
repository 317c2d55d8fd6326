/*
 * Waits until the main screen has a list adapter, since the list is filled after launch. It then
 * prints each entry with its 1-based position, its title and its path in angle brackets. Nothing
 * is asserted, so the run fails only if the adapter never appears within runUntil's ten seconds.
 */
package com.lanrovo.latifa.one;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with Robolectric as the Android host, and prints the tracks
 * that the main screen lists: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public final AppHost host = new AppHost() ;

	@Test
	public void start() {
		Audio271761 screen = host.open() ;
		host.runUntil(() -> screen.getListAdapter() != null) ;
		for (int i = 0 ; i < screen.getListAdapter().getCount() ; i++) {
			AudioItem track = (AudioItem) screen.getListAdapter().getItem(i) ;
			System.out.println((i + 1) + ". " + track.title + " <" + track.path + ">") ;
		}
	}

}
