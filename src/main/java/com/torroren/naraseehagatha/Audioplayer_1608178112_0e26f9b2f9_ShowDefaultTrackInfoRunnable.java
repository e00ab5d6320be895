/*
 * Shows the info dialog for an item with just its own title and description. It first removes the
 * progress dialog and stops the pending request, then blanks the tag fields and sets
 * trackInfoReady.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608178112_0e26f9b2f9_ShowDefaultTrackInfoRunnable implements Runnable {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;
	final AudioItem item;

	Audioplayer_1608178112_0e26f9b2f9_ShowDefaultTrackInfoRunnable(Audioplayer_1608178112_0e26f9b2f9 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		audioplayer.stopTrackInfoRequest();
		// Unlike the TrackInfoCallback listener, prepareTrackInfoDialog runs here before the fields
		// are filled and before trackInfoReady is set.
		audioplayer.prepareTrackInfoDialog();
		audioplayer.trackTitle = item.title;
		// Artist, album, genre and comment are blanked so nothing from an earlier track reaches
		// the dialog; trackYear is not touched.
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.updateTrackInfo();
		// updateTrackInfo has already run on the filled fields before the flag is set and the
		// dialog shown.
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
	}
}
