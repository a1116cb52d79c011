package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio263434 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio263434 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Track fields are reset first and then refilled, so no values from the previous item
        // remain.
        radio.removeDialog(3);
        Radio263434.resetTrackInfo(radio);

        radio.itemTitle = item.title;
        // A null info still shows the dialog, with blank artist, album and genre.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackGenre = info.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }

        radio.trackNotes = "";
        radio.itemUrl = item.url;
        Radio263434.applyTrackInfo(radio);
        // infoReady is set before updateDisplay, so the refresh sees the new fields.
        radio.infoReady = true;
        Radio263434.updateDisplay(radio);
        radio.showDialog(2);
    }
}
