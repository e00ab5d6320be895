/*
 * Shows track details for one item without any lookup. It closes the progress dialog and stops the
 * pending request. It then takes the title and description from the item, blanks the other fields,
 * and opens the details dialog.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177382_5596f638bb_ShowDefaultTrackInfoRunnable implements Runnable {
	final Audioplayer_1608177382_5596f638bb activity;
	final AudioItem item;
	
	Audioplayer_1608177382_5596f638bb_ShowDefaultTrackInfoRunnable(final Audioplayer_1608177382_5596f638bb activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		this.activity.stopTrackInfoRequest();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfo();
		// The flag is set before showDialog, so the dialog sees the fields filled above.
		this.activity.trackInfoReady = true;
		this.activity.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
	}
}
