package com.torroren.naraseehagatha;

final class ShowDefaultTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1608177904_3ea82c9cc5 player;

    ShowDefaultTrackInfoRunnable(Audioplayer_1608177904_3ea82c9cc5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // This does the same as TrackInfoCallback with no track info, but it calls
        // prepareTrackInfoDialog before the fields are set rather than after.
        this.player.removeDialog(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG);
        this.player.stopTrackInfoRequest();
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
