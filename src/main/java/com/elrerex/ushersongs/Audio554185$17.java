package com.elrerex.ushersongs;

final class Audio554185$17 implements FileInfoCallback
{

    Audio554185$17(final Audio554185 audio, final AudioItem item)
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
        // A null fileInfo still opens the dialog. Artist, album and year are cleared so none keeps
        // an earlier track's value.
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
        // Comment is always cleared, and description comes from the item, not the file.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackDetails();
        this.outer.trackInfoReady = true;
        this.outer.fetchTrackArtwork();
        this.outer.showDialog(2);
    }

    final Audio554185 outer;
    final AudioItem   item;
}
