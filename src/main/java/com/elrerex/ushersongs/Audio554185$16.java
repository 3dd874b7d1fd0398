package com.elrerex.ushersongs;

final class Audio554185$16 implements TrackInfoFetcher.Listener
{

    Audio554185$16(final Audio554185 audio, final AudioItem item)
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
        // Only reason codes -3 and -1 record the message in lastError. Any other error is dropped.
        if (reason == -3 || reason == -1)
        {
            this.outer.lastError = error;
        }
    }

    final Audio554185 outer;
    final AudioItem   item;
}
