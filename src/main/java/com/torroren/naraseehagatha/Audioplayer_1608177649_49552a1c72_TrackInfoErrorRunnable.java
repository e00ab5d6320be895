package com.torroren.naraseehagatha;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user with a long toast that track info could not be
 * retrieved, without opening the details dialog.
 */
final class Audioplayer_1608177649_49552a1c72_TrackInfoErrorRunnable implements Runnable {
    
    final Audioplayer_1608177649_49552a1c72 player;

    Audioplayer_1608177649_49552a1c72_TrackInfoErrorRunnable(Audioplayer_1608177649_49552a1c72 activity) {
        player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        // The activity is the toast's context; no track field or ready flag is changed, so earlier
        // values remain.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
