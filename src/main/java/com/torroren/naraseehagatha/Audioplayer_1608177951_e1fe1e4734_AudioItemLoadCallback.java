/*
 * Carries one item's load outcome back to its player. Success calls onItemLoaded with the stored
 * item, and two error codes store the message in loadErrorMessage.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177951_e1fe1e4734_AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {
    final Audioplayer_1608177951_e1fe1e4734 player;
    final AudioItem item;

    Audioplayer_1608177951_e1fe1e4734_AudioItemLoadCallback(Audioplayer_1608177951_e1fe1e4734 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        player.onItemLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Other codes leave loadErrorMessage unchanged, and a null message is stored as null.
        if (code == ItemLoader.ERROR_NO_STATUS || code == ItemLoader.ERROR_UNREADABLE) {
            player.loadErrorMessage = message;
        }
    }
}
