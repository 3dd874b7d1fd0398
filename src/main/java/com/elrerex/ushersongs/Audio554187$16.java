package com.elrerex.ushersongs;

final class Audio554187$16 implements TrackInfoFetcher.Listener
{

    Audio554187$16(final Audio554187 audio, final AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        this.outer.onPlaylistItemChosen(this.item, info);
    }

    @Override
    public final void onError(final String error, final int reason)
    {
        if (reason == -3 || reason == -1)
        {
            this.outer.lastError = error;
        }
    }

    final Audio554187 outer;
    final AudioItem   item;
}
