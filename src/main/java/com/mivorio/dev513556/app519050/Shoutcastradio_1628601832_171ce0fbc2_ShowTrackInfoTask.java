/*
 * Runnable that fills the activity's track info fields from an AudioItem alone and opens dialog 2.
 * Artist, album, year and the shoutcast field are left as empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628601832_171ce0fbc2_ShowTrackInfoTask implements Runnable {

    Shoutcastradio_1628601832_171ce0fbc2_ShowTrackInfoTask(Shoutcastradio_1628601832_171ce0fbc2 activity, AudioItem item) {

        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Here stopDialogProgress and then startDialogProgress both run before any field is set.
        // The callback instead puts them on either side of the field assignments.
        activity.stopDialogProgress();
        activity.startDialogProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final AudioItem item;
    private final Shoutcastradio_1628601832_171ce0fbc2 activity;
}
