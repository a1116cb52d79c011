package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Playback preferences shared by the station screens.
 */
public final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type; STREAM when none (or an unknown one) is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try
		{
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
