/*
 * Handles a failed track info request: it removes the player's track info progress dialog and
 * shows the unable_to_get_track_info string as a long toast, using the player as the Context.
 */
package com.torroren.naraseehagatha;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1608177904_3ea82c9cc5 player;

    TrackInfoErrorRunnable(Audioplayer_1608177904_3ea82c9cc5 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
