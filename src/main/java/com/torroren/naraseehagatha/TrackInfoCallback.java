/*
 * Fills the player's track fields for one item once track info arrives, then shows the track info
 * dialog. Title and description always come from the item. Artist, album and genre come from the
 * info, or are blank when the info is null, and the comment is always blank. The progress dialog
 * is removed and the request stopped first, and prepareTrackInfoDialog runs only after the fields
 * and trackInfoReady are set.
 */
package com.torroren.naraseehagatha;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1608177904_3ea82c9cc5 player;

    TrackInfoCallback(Audioplayer_1608177904_3ea82c9cc5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is closed before the track info dialog is shown.
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        this.player.stopTrackInfoRequest();
        this.player.trackTitle = this.item.title;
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
