package com.torroren.naraseehagatha;

/**
 * Fallback that shows the item's own title and description with all lookup fields blank. Unlike
 * the track info callback, it refreshes the views before the fields are set.
 */
final class Audioplayer_1608177649_49552a1c72$18 implements Runnable {

	final Audioplayer_1608177649_49552a1c72 _this;

	final AudioItem item;

	Audioplayer_1608177649_49552a1c72$18(Audioplayer_1608177649_49552a1c72 _this, AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		_this.stopTrackInfoRequest();
		_this.prepareTrackInfoDialog();
		_this.trackTitle = item.title;
		_this.trackArtist = "";
		_this.trackAlbum = "";
		_this.trackYear = "";
		_this.trackGenre = "";
		_this.trackDescription = item.description;
		_this.updateTrackInfo();
		_this.trackInfoReady = true;
		_this.showDialog(2);
	}

}
