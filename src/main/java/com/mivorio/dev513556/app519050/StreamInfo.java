package com.mivorio.dev513556.app519050;

/**
 * The status of a live stream's server, as its Shoutcast status page (7.html) gives it:
 * current listeners, stream status (1 online, 0 offline), peak, max and unique listeners, bitrate
 * (kbps) and the song now playing.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no info" value; callers compare with it by identity. */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a 7.html page: "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG" inside its html tags.
	 * Returns null for a page not in that form.
	 */
	static StreamInfo parse(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
			return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
