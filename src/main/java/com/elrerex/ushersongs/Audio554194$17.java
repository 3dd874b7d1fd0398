package com.elrerex.ushersongs;

//----------------------------------------------------------------------------------------
// Internet Audio Track Info Chosen
//----------------------------------------------------------------------------------------

final class Audio554194$17 implements TrackInfoListener {

    final Audio554194 outer;
    final AudioItem item;
    
    Audio554194$17(Audio554194 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
	//----------------------------------------------------------------------------------------
	// trackInfoChosen
	//----------------------------------------------------------------------------------------

	@Override
	public final void trackInfoChosen(TrackInfo trackInfo) {
		// Same steps as the time-out runnable, except that artwork is fetched after the details
		// are set.
		outer.removeDialog(3);
		outer.stopTrackInfoSearch();
		outer.trackTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings rather than keeping
		// earlier values.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateTrackDetails();
		outer.trackDetailsChanged = true;
		outer.fetchTrackArtwork();
		// Opened last, after the fields are filled and marked changed.
		outer.showDialog(2);
	}
}
