/*
 * Sends one item's load outcome back to the player. On success it calls onItemLoaded with the item
 * captured at construction, and on two error codes it stores the message in loadErrorMessage.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177604_be81a0d432_AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432_AudioItemLoadCallback(Audioplayer_1608177604_be81a0d432 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.player.onItemLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; any other error code is ignored here.
        if (code == ItemLoader.ERROR_NO_STATUS || code == ItemLoader.ERROR_UNREADABLE) {
            // The message is stored as given, null included, and replaces any earlier one.
            this.player.loadErrorMessage = message;
        }
    }
}
