package com.torroren.naraseehagatha;

final class Audioplayer_1608177382_5596f638bb$17 implements TrackInfoListener {
	final Audioplayer_1608177382_5596f638bb activity;
	final AudioItem item;
	
	Audioplayer_1608177382_5596f638bb$17(final Audioplayer_1608177382_5596f638bb activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is dismissed before the details dialog 2 is shown. Fields that trackInfo leaves
		// out are set to empty strings rather than left with the previous track's values.
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoRequest();
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else {
			final Audioplayer_1608177382_5596f638bb owner = this.activity;
			this.activity.trackYear = "";
			owner.trackAlbum = "";
			owner.trackArtist = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfo();
		// The ready flag is set before dialog 2 is shown, so building the dialog can read the
		// filled-in fields.
		this.activity.trackInfoReady = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
