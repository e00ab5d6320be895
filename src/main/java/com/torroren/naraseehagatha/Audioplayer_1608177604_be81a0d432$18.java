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
        Audioplayer_1608177604_be81a0d432.stopTrackInfoLoading(this.player);
        Audioplayer_1608177604_be81a0d432.prepareTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        Audioplayer_1608177604_be81a0d432.updateTrackInfo(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
