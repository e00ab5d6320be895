/*
 * Fills the player's track-info fields from the AudioItem alone, with artist, album, genre and
 * comment blank, then replaces the progress dialog with the track info dialog.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177604_be81a0d432_ShowDefaultTrackInfoRunnable implements Runnable {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432_ShowDefaultTrackInfoRunnable(Audioplayer_1608177604_be81a0d432 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        this.player.stopTrackInfoRequest();
        // Unlike the track info callback, the dialog is prepared here before the fields are set
        // rather than after.
        this.player.prepareTrackInfoDialog();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        this.player.updateTrackInfo();
        this.player.trackInfoReady = true;
        this.player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
    }
}
