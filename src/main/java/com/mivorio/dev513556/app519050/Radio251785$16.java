package com.mivorio.dev513556.app519050;

final class Radio251785$16 implements TrackInfoListener {
	final Radio251785 outer;
	final AudioItem item;

	Radio251785$16(Radio251785 this$0, AudioItem itm) {
		outer = this$0;
		item = itm;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		outer.removeDialog(3);
		Radio251785.access$5200(outer);
		outer.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year so values from a previous track are not
		// shown.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Radio251785.access$5000(outer);
		// All fields and the flag are set before showDialog(2), which is called last.
		outer.showingTrackInfo = true;
		Radio251785.access$5400(outer);
		outer.showDialog(2);
	}
}
