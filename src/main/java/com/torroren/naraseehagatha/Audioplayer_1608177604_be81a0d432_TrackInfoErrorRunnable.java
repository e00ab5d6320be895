/*
 * Handles a failed track-info request by removing the progress dialog and showing a long toast,
 * changing no track field.
 */
package com.torroren.naraseehagatha;

import android.widget.Toast;

final class Audioplayer_1608177604_be81a0d432_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1608177604_be81a0d432 player;

    Audioplayer_1608177604_be81a0d432_TrackInfoErrorRunnable(Audioplayer_1608177604_be81a0d432 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        // The player activity serves as the toast's Context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
