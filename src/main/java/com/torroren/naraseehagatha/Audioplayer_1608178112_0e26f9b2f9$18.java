package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9$18 implements Runnable {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem val$item;

	Audioplayer_1608178112_0e26f9b2f9$18(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem audioitem) {
		this.audioplayer = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1608178112_0e26f9b2f9.access$5300(audioplayer);
		// Unlike the listener in $17, access$5500 runs here before the fields are filled and
		// before trackInfoReady is set.
		Audioplayer_1608178112_0e26f9b2f9.access$5500(audioplayer);
		audioplayer.trackTitle = val$item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackLocation = val$item.location;
		Audioplayer_1608178112_0e26f9b2f9.access$5100(audioplayer);
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}
}
