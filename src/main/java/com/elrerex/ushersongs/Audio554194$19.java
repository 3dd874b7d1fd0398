package com.elrerex.ushersongs;

import android.widget.Toast;

//----------------------------------------------------------------------------------------
// Track info unavailable
//----------------------------------------------------------------------------------------

final class Audio554194$19 implements Runnable {

    final Audio554194 outer;
    
    Audio554194$19(Audio554194 outer) {
        this.outer = outer;
    }
    
	//----------------------------------------------------------------------------------------
	// run
	//----------------------------------------------------------------------------------------
    
    @Override
    public final void run() {
	    // Closes dialog 3 and shows a toast only. Unlike the time-out path, track details stay
	    // unchanged and no other dialog opens.
	    outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
