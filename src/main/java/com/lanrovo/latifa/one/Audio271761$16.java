package com.lanrovo.latifa.one;

import com.lanrovo.latifa.one.TrackDownloader.DownloadCallback;

/**
 * Download callback bound to one screen and one track. Results go to the screen's static handler.
 */
final class Audio271761$16 implements DownloadCallback {

	Audio271761$16(Audio271761 audio, AudioItem item) {
		
		this.audio = audio ;
		this.item = item ;		

	}
	
	final Audio271761 audio ;
	final AudioItem item ;	

	@Override
	public final void onResult(DownloadResult result) {
		Audio271761.handleDownloadResult(this.audio, this.item, result) ;
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the status message; every other code is ignored.
		switch(code) {
		case -3:
		case -1:
			this.audio.downloadMessage = message ;
		default:
		}
	}

}
