package com.torroren.naraseehagatha;

import android.widget.Toast;

final class Audioplayer_1608178112_0e26f9b2f9$19 implements Runnable {

	final Audioplayer_1608178112_0e26f9b2f9 audioplayer;

	Audioplayer_1608178112_0e26f9b2f9$19(Audioplayer_1608178112_0e26f9b2f9 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
