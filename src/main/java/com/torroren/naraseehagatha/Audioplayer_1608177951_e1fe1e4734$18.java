package com.torroren.naraseehagatha;

/**
 * Fallback that shows dialog 2 with the item's title and description only, leaving the other
 * fields empty.
 */
final class Audioplayer_1608177951_e1fe1e4734$18 implements Runnable {
    final Audioplayer_1608177951_e1fe1e4734 player;
    final AudioItem item;

    Audioplayer_1608177951_e1fe1e4734$18(Audioplayer_1608177951_e1fe1e4734 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        // Here the dialog is prepared before the fields are set, unlike the listener version,
        // which fills the fields first.
        player.prepareTrackInfoDialog();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
