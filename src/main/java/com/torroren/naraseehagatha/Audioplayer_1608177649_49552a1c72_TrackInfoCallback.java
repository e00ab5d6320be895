package com.torroren.naraseehagatha;

/**
 * Built per item by the screen's newTrackInfoListener.
 */
final class Audioplayer_1608177649_49552a1c72_TrackInfoCallback implements TrackInfoListener {
    
    final Audioplayer_1608177649_49552a1c72 player;
    
    final AudioItem item;

    Audioplayer_1608177649_49552a1c72_TrackInfoCallback(Audioplayer_1608177649_49552a1c72 activity, AudioItem item) {
        player = activity;
        this.item = item;
    }

    /**
     * Closes the progress dialog and shows the details dialog. When no track info was found, the
     * artist, album and year are left blank, but the title and description still come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        // The request is stopped before any field changes.
        player.stopTrackInfoRequest();
        player.trackTitle = item.title;
        if (trackInfo != null) {
        	// Values are copied as given; a null field inside trackInfo stays null.
        	player.trackArtist = trackInfo.artist;
        	player.trackAlbum = trackInfo.album;
        	player.trackYear = trackInfo.year;
        }
        else {
        	player.trackArtist = "";
        	player.trackAlbum = "";
        	player.trackYear = "";
        }
        // No genre is filled in, even when track info exists.
        player.trackGenre = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        // Ready is set after updateTrackInfo and before the dialog is prepared and shown.
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
    }

}
