package com.mivorio.dev513556.app519050;

/**
 * Shows the same dialog as the track info callback but without tag data. Only the title and
 * description come from val$ai.
 */
final class Shoutcastradio_1627142155_763fcc8680_ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1627142155_763fcc8680 this$0;
	final AudioItem val$ai;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetShortcutRuns();
		this$0.clearItunesLinks();
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.updateTrackInfoTextListFromVars();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Shoutcastradio_1627142155_763fcc8680_ShowTrackInfoTask(Shoutcastradio_1627142155_763fcc8680 r1, AudioItem audioitem) {
		super();
		this$0 = r1;
		val$ai = audioitem;
	}
}
