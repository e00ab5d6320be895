/*
 * Forwards item-loading outcomes to the activity. A loaded result goes to onItemLoaded along with
 * the item it was requested for. Only errors with the two listed codes store their message on the
 * activity.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177382_5596f638bb_AudioItemLoadCallback implements ItemLoader.ItemLoadCallback {
	final Audioplayer_1608177382_5596f638bb activity;
	final AudioItem item;
	
	Audioplayer_1608177382_5596f638bb_AudioItemLoadCallback(final Audioplayer_1608177382_5596f638bb activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final PlaylistResult playlistResult) {
		this.activity.onItemLoaded(this.item, playlistResult);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Errors with any other code leave loadErrorMessage unchanged.
		if (code == ItemLoader.ERROR_NO_STATUS || code == ItemLoader.ERROR_UNREADABLE) {
			this.activity.loadErrorMessage = message;
		}
	}
}
