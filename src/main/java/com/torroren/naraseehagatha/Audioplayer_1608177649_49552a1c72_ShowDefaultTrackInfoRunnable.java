/*
 * Opens the info dialog for an item with only its own title and description, after removing the
 * progress dialog and stopping the pending request.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177649_49552a1c72_ShowDefaultTrackInfoRunnable implements Runnable {

	final Audioplayer_1608177649_49552a1c72 player;

	final AudioItem item;

	Audioplayer_1608177649_49552a1c72_ShowDefaultTrackInfoRunnable(Audioplayer_1608177649_49552a1c72 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		player.stopTrackInfoRequest();
		// The dialog is prepared before the fields are filled and before trackInfoReady becomes
		// true.
		player.prepareTrackInfoDialog();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		// trackComment is not touched here, so it keeps whatever value it last had.
		player.trackYear = "";
		player.trackGenre = "";
		player.trackDescription = item.description;
		player.updateTrackInfo();
		player.trackInfoReady = true;
		player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
	}

}
