package com.torroren.naraseehagatha;

import android.widget.Toast;

final class Audioplayer_1608177604_be81a0d432$19 implements Runnable {
    final Audioplayer_1608177604_be81a0d432 player;

    Audioplayer_1608177604_be81a0d432$19(Audioplayer_1608177604_be81a0d432 playlist) {
        this.player = playlist;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
