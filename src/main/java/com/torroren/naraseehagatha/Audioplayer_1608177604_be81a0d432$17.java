package com.torroren.naraseehagatha;

final class Audioplayer_1608177604_be81a0d432$17 implements TrackInfoListener {
    final Audioplayer_1608177604_be81a0d432 player;
    final AudioItem item;

    Audioplayer_1608177604_be81a0d432$17(Audioplayer_1608177604_be81a0d432 playlist, AudioItem item) {
        this.player = playlist;
        this.item = item;
    }

    @Override // com.torroren.naraseehagatha.TrackInfoListener
    public final void onTrackInfoReceived(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1608177604_be81a0d432.stopTrackInfoLoading(this.player);
        this.player.infoTitle = this.item.title;
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // The comment is always cleared because TrackInfo supplies none.
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        Audioplayer_1608177604_be81a0d432.updateTrackInfo(this.player);
        // Set before showDialog so code run while the dialog is being created sees it as shown.
        this.player.trackInfoShown = true;
        Audioplayer_1608177604_be81a0d432.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
