package com.lanrovo.latifa.one;

/**
 * Fallback when metadata cannot be read. It still shows the info dialog, with only the title and
 * path filled in.
 */
final class Audio271761$18 implements Runnable {

	Audio271761$18(Audio271761 audio, AudioItem item) {
		
		this.audio = audio ;
		this.item = item ;

	}

	final Audio271761 audio ;
	final AudioItem item ;

	@Override
	public final void run() {
		this.audio.removeDialog(3) ;
		Audio271761.clearPendingTrack(this.audio) ;
		Audio271761.prepareTrackDialog(this.audio) ;
		this.audio.infoTitle = this.item.title ;
		this.audio.infoArtist = "" ;
		this.audio.infoAlbum = "" ;
		this.audio.infoYear = "" ;
		this.audio.infoComment = "" ;
		this.audio.infoPath = this.item.path ;
		Audio271761.refreshTrackInfo(this.audio) ;
		this.audio.trackInfoLoaded = true ;
		this.audio.showDialog(2) ;
	}

}
