package com.elrerex.ushersongs;

import android.widget.Toast;

final class Audio554187$19 implements Runnable
{

    Audio554187$19(final Audio554187 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio554187 outer;
}
