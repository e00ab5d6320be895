package com.torroren.naraseehagatha;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched; the player
 * state stays as it was.
 */
final class Audioplayer_1608177951_e1fe1e4734_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1608177951_e1fe1e4734 player;

    Audioplayer_1608177951_e1fe1e4734_TrackInfoErrorRunnable(Audioplayer_1608177951_e1fe1e4734 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Unlike the default runnable, the request is not stopped and no dialog besides the toast
        // is shown.
        player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
