package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9$17 implements TrackInfoListener {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem val$item;

	Audioplayer_1608178112_0e26f9b2f9$17(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem audioitem) {
		this.audioplayer = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Both dialog ids belong to the outer
		// activity.
		audioplayer.removeDialog(3);
		audioplayer.stopTrackInfoRequest();
		audioplayer.trackTitle = val$item.title;
		// A null trackInfo still results in an info dialog, with empty artist, album and genre
		// fields.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}
		audioplayer.trackComment = "";
		audioplayer.trackDescription = val$item.description;
		audioplayer.updateTrackInfo();
		// The ready flag is set only after every track field is filled in.
		audioplayer.trackInfoReady = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(2);
	}
}
