package com.mivorio.dev513556.app519050;

import android.content.Context;

/**
 * Playback preferences shared by the station screens.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * Always STREAM: it is the only player type, and no screen stores a choice.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
