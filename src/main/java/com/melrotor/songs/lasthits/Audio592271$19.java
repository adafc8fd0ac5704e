package com.melrotor.songs.lasthits;

import android.widget.Toast;

final class Audio592271$19
    implements Runnable
{

    Audio592271$19(Audio592271 audio592271)
    {
        this$0 = audio592271;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio592271 this$0;
}
