package com.lanrovo.latifa.one;

final class Audio271761$17 implements MetadataCallback {

	Audio271761$17(Audio271761 audio, AudioItem item) {
		
		this.audio = audio ;
		this.item = item ;

	}

	final Audio271761 audio ;
	final AudioItem item ;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before the track info is filled in and dialog 2 is shown.
		this.audio.removeDialog(3) ;
		Audio271761.clearPendingTrack(this.audio) ;
		this.audio.infoTitle = this.item.title ;
		// Without metadata the fields are set to empty strings, so values from the previous track
		// never linger.
		if(metadata != null) {
			this.audio.infoArtist = metadata.artist ;
			this.audio.infoAlbum = metadata.album ;
			this.audio.infoYear = metadata.year ;
		} else {
			this.audio.infoArtist = "" ;
			this.audio.infoAlbum = "" ;
			this.audio.infoYear = "" ;
		}

		this.audio.infoComment = "" ;
		this.audio.infoPath = this.item.path ;
		Audio271761.refreshTrackInfo(this.audio) ;
		this.audio.trackInfoLoaded = true ;
		Audio271761.prepareTrackDialog(this.audio) ;
		this.audio.showDialog(2) ;
	}

}
