package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9$16 implements ItemLoader.ItemLoadCallback {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem val$item;

	Audioplayer_1608178112_0e26f9b2f9$16(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem audioitem) {
		this.audioplayer = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -1 and -3 record a message for the player. All other errors are silently
		// ignored.
		if (errorCode == -1 || errorCode == -3) {
			audioplayer.loadErrorMessage = errorMessage;
		}
	}

	@Override
	public final void onLoaded(PlaylistResult playlistResult) {
		audioplayer.onItemLoaded(val$item, playlistResult);
	}
}
