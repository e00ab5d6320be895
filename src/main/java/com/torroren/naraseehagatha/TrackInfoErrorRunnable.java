package com.torroren.naraseehagatha;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1608177904_3ea82c9cc5 player;

    TrackInfoErrorRunnable(Audioplayer_1608177904_3ea82c9cc5 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG. The dialog with id 3 is closed first so it
        // does not stay open behind the message.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
