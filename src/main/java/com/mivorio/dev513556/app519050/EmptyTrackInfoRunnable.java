package com.mivorio.dev513556.app519050;

/**
 * Same result as a null track info: title and description come from the item, and the other fields
 * are blank.
 */
final class EmptyTrackInfoRunnable
        implements Runnable
{
    final Radio262677 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio262677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio262677.access$5200(owner);
        Radio262677.access$5400(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Radio262677.access$5000(owner);
        // The flag is set after the fields are filled, just before dialog 2 is shown.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
