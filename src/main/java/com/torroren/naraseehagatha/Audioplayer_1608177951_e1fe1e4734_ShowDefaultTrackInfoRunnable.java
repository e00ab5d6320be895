/*
 * Runnable that closes the track info progress dialog, stops the pending request, and fills the
 * player's track fields from the AudioItem alone, with artist, album, genre and comment left
 * empty. trackInfoReady is set after updateTrackInfo, just before showDialog.
 */
package com.torroren.naraseehagatha;

/**
 * Fallback that shows the track info dialog with the item's title and description only, leaving
 * the other fields empty.
 */
final class Audioplayer_1608177951_e1fe1e4734_ShowDefaultTrackInfoRunnable implements Runnable {
    final Audioplayer_1608177951_e1fe1e4734 player;
    final AudioItem item;

    Audioplayer_1608177951_e1fe1e4734_ShowDefaultTrackInfoRunnable(Audioplayer_1608177951_e1fe1e4734 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        player.stopTrackInfoRequest();
        // The dialog is prepared before the fields are set here, whereas the TrackInfo callback
        // prepares it after setting them.
        player.prepareTrackInfoDialog();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
    }
}
