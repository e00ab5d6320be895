/*
 * Routes item-loader results for one AudioItem back to its player. A loaded result goes to
 * onItemLoaded together with that item. Only unreadable and no-status errors store their message
 * in loadErrorMessage; other error codes are ignored.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9_AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem item;

	Audioplayer_1608178112_0e26f9b2f9_AudioItemLoadCallback(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == ItemLoader.ERROR_UNREADABLE || errorCode == ItemLoader.ERROR_NO_STATUS) {
			audioplayer.loadErrorMessage = errorMessage;
		}
	}

	@Override
	public final void onLoaded(PlaylistResult playlistResult) {
		audioplayer.onItemLoaded(item, playlistResult);
	}
}
