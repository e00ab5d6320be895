package com.torroren.naraseehagatha;

import android.widget.Toast;

final class Audioplayer_1608177382_5596f638bb$19 implements Runnable {
	final Audioplayer_1608177382_5596f638bb activity;
	
	Audioplayer_1608177382_5596f638bb$19(final Audioplayer_1608177382_5596f638bb activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the toast so the progress dialog does not stay on screen after
		// the failure.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
