package com.elrerex.ushersongs;

//----------------------------------------------------------------------------------------
// Playlist Item Chosen
//----------------------------------------------------------------------------------------

final class Audio554194$16 implements TrackInfoFetcher.Listener {

    /**
     * Keeps the item the chooser was opened for; it is passed back together with the chosen entry.
     */
    final Audio554194 outer;
    final AudioItem item;
    
    Audio554194$16(Audio554194 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
	//----------------------------------------------------------------------------------------
	// onTrackInfo
	//----------------------------------------------------------------------------------------

    @Override
    public final void onTrackInfo(TrackInfo playlistItem) {
		outer.onPlaylistItemChosen(item, playlistItem);
	}
    
	//----------------------------------------------------------------------------------------
	// onError
	//----------------------------------------------------------------------------------------

	@Override
	public final void onError(String errorMessage, int result) {
		// Only results -3 and -1 keep the message. Any other result leaves lastError unchanged.
		if (result == -3 || result == -1) {
			outer.lastError = errorMessage;
		}
	}
}
