package com.elrerex.ushersongs;

final class Audio554187$18 implements Runnable
{

    Audio554187$18(final Audio554187 audio, final AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoSearch();
        this.outer.fetchTrackArtwork();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackDetails();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }

    final Audio554187 outer;
    final AudioItem   item;
}
