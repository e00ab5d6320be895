/*
 * Handles track info arriving for one AudioItem: it closes the progress dialog, ends the request,
 * copies the details into the player's track fields and then shows the track info dialog.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem item;

	Audioplayer_1608178112_0e26f9b2f9_TrackInfoCallback(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown. Both dialog ids belong to the outer
		// activity.
		audioplayer.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		audioplayer.stopTrackInfoRequest();
		audioplayer.trackTitle = item.title;
		// A null trackInfo still leads to the dialog, with artist, album and genre left blank.
		// Title and description always come from the item, and the comment is always cleared.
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
		audioplayer.trackDescription = item.description;
		audioplayer.updateTrackInfo();
		// Marked ready before the dialog is prepared and shown, so both calls see the filled
		// fields as complete.
		audioplayer.trackInfoReady = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
	}
}
