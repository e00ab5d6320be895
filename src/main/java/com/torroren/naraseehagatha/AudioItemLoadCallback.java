/*
 * Passes the outcome of loading one audio item back to the player. A successful result goes to
 * onItemLoaded together with the item. On error, only the ERROR_NO_STATUS and ERROR_UNREADABLE
 * codes store their message in loadErrorMessage, and any other code is dropped.
 */
package com.torroren.naraseehagatha;

final class AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {

    final AudioItem item;
    final Audioplayer_1608177904_3ea82c9cc5 player;

    AudioItemLoadCallback(Audioplayer_1608177904_3ea82c9cc5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.player.onItemLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int resultCode) {
        if (resultCode == ItemLoader.ERROR_NO_STATUS || resultCode == ItemLoader.ERROR_UNREADABLE) {
            this.player.loadErrorMessage = message;
        }
    }
}
