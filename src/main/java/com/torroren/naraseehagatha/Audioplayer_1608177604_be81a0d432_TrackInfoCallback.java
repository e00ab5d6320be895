/*
 * Takes a TrackInfo result for an AudioItem and copies its artist, album and genre into the
 * player, using blanks when the result is null. Title and description come from the item. The
 * progress dialog is then swapped for the track info dialog.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177604_be81a0d432_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432_TrackInfoCallback(Audioplayer_1608177604_be81a0d432 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        this.player.stopTrackInfoRequest();
        this.player.trackTitle = this.item.title;
        // A null result still shows the dialog, with the same blank fields the default track-info
        // runnable uses.
        if (info != null) {
            this.player.trackArtist = info.artist;
            this.player.trackAlbum = info.album;
            this.player.trackGenre = info.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        this.player.updateTrackInfo();
        this.player.trackInfoReady = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
    }
}
