/*
 * Routes one item's load outcome to the player. Success goes to onItemLoaded with the item fixed
 * at construction, and two error codes store the message in loadErrorMessage.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177649_49552a1c72_AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {
    
    final Audioplayer_1608177649_49552a1c72 player;
    
    final AudioItem item;

    Audioplayer_1608177649_49552a1c72_AudioItemLoadCallback(Audioplayer_1608177649_49552a1c72 activity, AudioItem item) {
        player = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult playlistResult) {
        player.onItemLoaded(item, playlistResult);
    }

    @Override
    public final void onError(String message, int code) {
        // For any other code the earlier loadErrorMessage is kept, not cleared.
        if (code == ItemLoader.ERROR_NO_STATUS || code == ItemLoader.ERROR_UNREADABLE) {
        	player.loadErrorMessage = message;
        }
    }

}
