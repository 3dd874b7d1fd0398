package com.elrerex.ushersongs;

//----------------------------------------------------------------------------------------
// Playlist Item Chosen
//----------------------------------------------------------------------------------------

final class Audio554194$16 implements PlaylistItemChooser.Listener {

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
	// playItemChosen
	//----------------------------------------------------------------------------------------

    @Override
    public final void playItemChosen(PlaylistItem playlistItem) {
		outer.onPlaylistItemChosen(item, playlistItem);
	}
    
	//----------------------------------------------------------------------------------------
	// taskEnded
	//----------------------------------------------------------------------------------------

	@Override
	public final void taskEnded(String errorMessage, int result) {
		// Only results -3 and -1 keep the message. Any other result leaves errorMessage unchanged.
		if (result == -3 || result == -1) {
			outer.errorMessage = errorMessage;
		}
	}
}
