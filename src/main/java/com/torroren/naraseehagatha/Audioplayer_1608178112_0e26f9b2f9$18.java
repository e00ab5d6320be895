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
		audioplayer.stopTrackInfoRequest();
		// Unlike the listener in $17, prepareTrackInfoDialog runs here before the fields are filled and
		// before trackInfoReady is set.
		audioplayer.prepareTrackInfoDialog();
		audioplayer.trackTitle = val$item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackDescription = val$item.description;
		audioplayer.updateTrackInfo();
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}
}
