package com.torroren.naraseehagatha;

final class Audioplayer_1608177649_49552a1c72$17 implements TrackInfoListener {
    
    final Audioplayer_1608177649_49552a1c72 _this;
    
    final AudioItem item;

    Audioplayer_1608177649_49552a1c72$17(Audioplayer_1608177649_49552a1c72 activity, AudioItem item) {
        _this = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2 with the details. When no track info was found, the
     * artist, album and year are left blank, but the title and description still come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        _this.removeDialog(3);
        _this.stopTrackInfoRequest();
        _this.trackTitle = item.title;
        if (trackInfo != null) {
        	_this.trackArtist = trackInfo.artist;
        	_this.trackAlbum = trackInfo.album;
        	_this.trackYear = trackInfo.year;
        }
        else {
        	_this.trackArtist = "";
        	_this.trackAlbum = "";
        	_this.trackYear = "";
        }
        // No genre is filled in, even when track info exists.
        _this.trackGenre = "";
        _this.trackDescription = item.description;
        _this.updateTrackInfo();
        _this.trackInfoReady = true;
        _this.prepareTrackInfoDialog();
        _this.showDialog(2);
    }

}
