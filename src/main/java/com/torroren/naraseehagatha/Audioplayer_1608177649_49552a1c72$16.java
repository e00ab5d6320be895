package com.torroren.naraseehagatha;

/**
 * Passes item load results back to the activity and keeps a message for later display.
 */
final class Audioplayer_1608177649_49552a1c72$16 implements ItemLoader.ItemLoadCallback {
    
    final Audioplayer_1608177649_49552a1c72 _this;
    
    final AudioItem item;

    Audioplayer_1608177649_49552a1c72$16(Audioplayer_1608177649_49552a1c72 activity, AudioItem item) {
        _this = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult playlistResult) {
        _this.onItemLoaded(item, playlistResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 are kept as the load error message; other codes are ignored.
        if (i == -3 || i == -1) {
        	_this.loadErrorMessage = s;
        }
    }

}
