package com.torroren.naraseehagatha;

/**
 * Callback for loading one item; successful results go to the player and only some errors are
 * recorded.
 */
final class Audioplayer_1608177604_be81a0d432$16 implements ItemLoader.ItemLoadCallback {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432$16(Audioplayer_1608177604_be81a0d432 playlist, AudioItem item) {
        this.player = playlist;
        this.item = item;
    }

    @Override // ItemLoader.ItemLoadCallback
    public final void onLoaded(PlaylistResult result) {
        this.player.onItemLoaded(this.item, result);
    }

    @Override // ItemLoader.ItemLoadCallback
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the failing url; any other error code is ignored here.
        if (error == -3 || error == -1) {
            this.player.loadErrorMessage = url;
        }
    }
}
