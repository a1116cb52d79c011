/*
 * Called when a track lookup for one audio item finishes. It removes dialog 3, tells the activity
 * the lookup is done, and fills its track info fields before showing dialog 2. The title and
 * description come from the item. Artist, album and year come from the result, or are empty
 * strings when the result is null.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607946532_eb4bde33a9_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1607946532_eb4bde33a9 activity;
    final com.mivorio.dev513556.app519050.AudioItem audioItem;

    Shoutcastradio_1607946532_eb4bde33a9_TrackInfoCallback(com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9 activity,
            com.mivorio.dev513556.app519050.AudioItem sAudioItem) {
        this.activity = activity;
        audioItem = sAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo sFileTrackInfo) {
        activity.removeDialog(3);
        activity.onTrackInfoLookupDone();
        activity.trackInfoTitle = audioItem.title;
        if (sFileTrackInfo != null) {
            activity.trackInfoArtist = sFileTrackInfo.artist;
            activity.trackInfoAlbum = sFileTrackInfo.album;
            activity.trackInfoYear = sFileTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is emptied whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
