/*
 * Runnable that opens dialog 2 for one captured item without using any track info. It removes
 * dialog 3, calls onTrackInfoLookupDone and prepareTrackInfoDialog, takes title and description
 * from the item, blanks the other fields, then calls updateTrackInfo and shows the dialog.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607946532_eb4bde33a9_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1607946532_eb4bde33a9 activity;
    final com.mivorio.dev513556.app519050.AudioItem audioItem;

    Shoutcastradio_1607946532_eb4bde33a9_ShowTrackInfoTask(com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9 activity,
            com.mivorio.dev513556.app519050.AudioItem sAudioItem) {
        this.activity = activity;
        audioItem = sAudioItem;
    }

    @Override
    public final void run() {
        // Same result as the file-info callback but without looking up any info. Here
        // prepareTrackInfoDialog runs before the fields are set.
        activity.removeDialog(3);
        activity.onTrackInfoLookupDone();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        // Empty strings rather than null, so nothing from an earlier item stays in these fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
