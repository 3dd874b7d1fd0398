package com.elrerex.ushersongs;

final class Audio554187$17 implements FileInfoCallback
{

    Audio554187$17(final Audio554187 audio, final AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onFileInfo(final FileInfo fileInfo)
    {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoSearch();
        this.outer.infoTitle = this.item.title;
        if (fileInfo != null)
        {
            this.outer.infoArtist = fileInfo.artist;
            this.outer.infoAlbum = fileInfo.album;
            this.outer.infoYear = fileInfo.year;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackDetails();
        this.outer.trackInfoReady = true;
        this.outer.fetchTrackArtwork();
        this.outer.showDialog(2);
    }

    final Audio554187 outer;
    final AudioItem   item;
}
