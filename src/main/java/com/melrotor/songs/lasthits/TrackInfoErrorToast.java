/*
 * Runnable that ends a failed track info lookup on the activity: it drops the progress dialog and
 * then shows a long error toast.
 */
package com.melrotor.songs.lasthits;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    TrackInfoErrorToast(Audio592271 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed before the toast appears.
        activity.removeDialog(Audio592271.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio592271 activity;
}
