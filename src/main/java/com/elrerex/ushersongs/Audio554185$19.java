package com.elrerex.ushersongs;

import android.widget.Toast;

final class Audio554185$19 implements Runnable
{

    Audio554185$19(final Audio554185 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first, then reports the failure in a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio554185 outer;
}
