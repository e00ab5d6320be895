/*
 * Listener that takes a TrackInfo result for one AudioItem and shows it in the player's track info
 * dialog. Title and description always come from the item. Artist, album and genre come from
 * trackInfo, and the comment is always empty.
 */
package com.torroren.naraseehagatha;

final class Audioplayer_1608177951_e1fe1e4734_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1608177951_e1fe1e4734 player;
    final AudioItem item;

    Audioplayer_1608177951_e1fe1e4734_TrackInfoCallback(Audioplayer_1608177951_e1fe1e4734 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is closed and the request stopped before the fields are filled, so no later
        // result overwrites them.
        player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        player.stopTrackInfoRequest();
        player.trackTitle = item.title;

        // A null result is shown like the fallback runnable, with empty artist, album and genre.
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        // The ready flag is set after updateTrackInfo, then the dialog is prepared and shown.
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(AudioPlayerActivity.TRACK_INFO_DIALOG);
    }
}
