package com.elrerex.ushersongs;

//----------------------------------------------------------------------------------------
// trackinfoTimedOutThread
//----------------------------------------------------------------------------------------

 final class Audio554194$18 implements Runnable {
    
    final Audio554194 outer;
    final AudioItem item;

    Audio554194$18(Audio554194 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
	//----------------------------------------------------------------------------------------
	// run
	//----------------------------------------------------------------------------------------
    
    @Override
    public final void run() {
		// Time-out fallback: keeps the item's title and description, blanks the other fields, still marks
		// details changed, then opens dialog 2.
		outer.removeDialog(3);
	    outer.stopTrackInfoSearch();
		outer.fetchTrackArtwork();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackDetails();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
