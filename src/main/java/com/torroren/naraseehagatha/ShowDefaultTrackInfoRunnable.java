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
        // This does the same as TrackInfoCallback with no track info, but it calls access$5500
        // before the fields are set rather than after.
        this.player.removeDialog(3);
        Audioplayer_1608177904_3ea82c9cc5.access$5300(this.player);
        Audioplayer_1608177904_3ea82c9cc5.access$5500(this.player);
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackDetails = this.item.details;
        Audioplayer_1608177904_3ea82c9cc5.access$5100(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
