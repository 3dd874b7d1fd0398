package com.elrerex.ushersongs;

//----------------------------------------------------------------------------------------
// Internet Audio Track Info Chosen
//----------------------------------------------------------------------------------------

final class Audio554194$17 implements FileInfoCallback {

    final Audio554194 outer;
    final AudioItem item;
    
    Audio554194$17(Audio554194 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
	//----------------------------------------------------------------------------------------
	// onFileInfo
	//----------------------------------------------------------------------------------------

	@Override
	public final void onFileInfo(FileInfo trackInfo) {
		// Same steps as the time-out runnable, except that artwork is fetched after the details
		// are set.
		outer.removeDialog(3);
		outer.stopTrackInfoSearch();
		outer.infoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings rather than keeping
		// earlier values.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackDetails();
		outer.trackInfoReady = true;
		outer.fetchTrackArtwork();
		// Opened last, after the fields are filled and marked changed.
		outer.showDialog(2);
	}
}
