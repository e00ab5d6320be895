package com.torroren.naraseehagatha;

/**
 * Callback for ItemLoader that passes the loaded playlist on to the player together with the
 * requested item.
 */
final class Audioplayer_1608177951_e1fe1e4734$16 implements ItemLoader.ItemLoadCallback {
    final Audioplayer_1608177951_e1fe1e4734 player;
    final AudioItem item;

    Audioplayer_1608177951_e1fe1e4734$16(Audioplayer_1608177951_e1fe1e4734 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult playlist) {
        player.onItemLoaded(item, playlist);
    }

    @Override
    public final void onError(String error, int ex) {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (ex == -3 || ex == -1) {
            player.loadErrorMessage = error;
        }
    }
}
