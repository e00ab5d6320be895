/*
 * Handles a failed track-info request by removing the progress dialog and showing a long toast,
 * leaving the track fields as they were.
 */
package com.torroren.naraseehagatha;

import android.widget.Toast;

final class Audioplayer_1608178112_0e26f9b2f9_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;

	Audioplayer_1608178112_0e26f9b2f9_TrackInfoErrorRunnable(Audioplayer_1608178112_0e26f9b2f9 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		// The player activity serves as the toast's Context.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
