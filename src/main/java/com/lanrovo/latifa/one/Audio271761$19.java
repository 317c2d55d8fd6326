package com.lanrovo.latifa.one;

import android.widget.Toast;

final class Audio271761$19 implements Runnable {

	Audio271761$19(Audio271761 audio) {		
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
