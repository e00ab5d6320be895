package com.torroren.naraseehagatha;

import android.widget.Toast;

/**
 * Needs only the activity, as no item data is shown.
 */
final class Audioplayer_1608177382_5596f638bb_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1608177382_5596f638bb activity;
	
	Audioplayer_1608177382_5596f638bb_TrackInfoErrorRunnable(final Audioplayer_1608177382_5596f638bb activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog before the toast so the progress dialog does not stay on screen after
		// the failure.
		this.activity.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
		// No track field or ready flag is changed, so values from an earlier lookup remain.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
