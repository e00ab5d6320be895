package com.torroren.naraseehagatha;

/**
 * Runs when a tag lookup finishes; trackInfo may be null, which is handled below.
 */
final class Audioplayer_1608177382_5596f638bb_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1608177382_5596f638bb activity;
	final AudioItem item;
	
	Audioplayer_1608177382_5596f638bb_TrackInfoCallback(final Audioplayer_1608177382_5596f638bb activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is dismissed before the details dialog is shown. Fields that trackInfo
		// leaves out are set to empty strings rather than left with the previous track's values.
		this.activity.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		// The outstanding request is stopped before any field changes.
		this.activity.stopTrackInfoRequest();
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {
			// Tag values are copied as given; a null field inside trackInfo is not replaced with
			// an empty string.
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else {
			this.activity.trackYear = "";
			this.activity.trackAlbum = "";
			this.activity.trackArtist = "";
		}
		// Cleared in both branches; the comment never comes from trackInfo.
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfo();
		// The ready flag is set before the details dialog is shown, so building the dialog can read
		// the filled-in fields.
		this.activity.trackInfoReady = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
	}
}
