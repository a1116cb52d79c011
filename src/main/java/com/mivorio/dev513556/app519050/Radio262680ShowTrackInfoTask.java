/*
 * Runnable bound to one Radio262680 and one AudioItem that replaces dialog 3 with dialog 2,
 * writing the activity's shared trackInfo fields before the dialog is shown.
 */
package com.mivorio.dev513556.app519050;

final class Radio262680ShowTrackInfoTask implements Runnable {

    final Radio262680 outer;
    final AudioItem item;

    Radio262680ShowTrackInfoTask(Radio262680 radio262680, AudioItem audioitem) {
        outer = radio262680;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description, with every looked-up
        // field left blank.
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.dismissTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after all six fields are written, and showingTrackInfo is set after it, as in
        // the lookup callback.
        outer.refreshTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
