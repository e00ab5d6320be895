package com.torroren.naraseehagatha;

final class Audioplayer_1608177604_be81a0d432$18 implements Runnable {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432$18(Audioplayer_1608177604_be81a0d432 playlist, AudioItem item) {
        this.player = playlist;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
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
        this.player.showDialog(2);
    }
}
