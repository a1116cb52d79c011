/*
 * Runs each station's playlist manager, one parameter row per station, through the LOAD, EXPAND,
 * SAVE and CANCEL intents its screen sends. After each run it checks three things: the station's
 * local broadcasts in order, the status that the station's static reader returns, and the JSON
 * file in the app's files dir. Action and broadcast names are built from PACKAGE plus the station
 * name, while extra keys come from EXTRA and are the same for every station. Each test starts and
 * ends with the station's static current playlist set to null. run() drives one IntentService
 * instance per intent, from create through handleIntent to destroy, then drains the main looper so
 * that queued broadcasts arrive before they are checked.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A station's PlaylistManager driven by the intents its screen
 * sends, checked by its broadcasts, its stored status and the saved file. One row per station.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModelPlaylistManagerTest
{
	/**
	 * The package prefix. With the station name appended, it also serves as the playlist id the
	 * audio play names and as the prototype's owner class name.
	 */
	private static final String PACKAGE = "com.mivorio.dev513556.app519050.";
	/**
	 * Extra keys carry no station name and are shared by all managers. Only actions and broadcasts
	 * differ per station.
	 */
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * 24 h in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as the max age of a saved file
	 * in most LOADs.
	 */
	private static final long ONE_DAY = 86400000L;

	/** What the test needs of a station: its manager and the statics its screen calls. */
	static final class Station
	{
		/**
		 * Labels each run through toString and is used to build the actions, the broadcasts, the
		 * playlist id and the file name.
		 */
		final String name;
		/**
		 * The IntentService class that run() and runAfterCancel() build for each intent.
		 */
		final Class<? extends IntentService> manager;
		/**
		 * The managers name their static playlist accessors differently (current, last, loaded,
		 * shared, cached), so each row passes its setter and getter as method references. Passing
		 * null to the setter empties the static slot.
		 */
		final Consumer<Playlist> setCurrentPlaylist;
		final Supplier<Playlist> getCurrentPlaylist;
		/**
		 * Reads the stored PlaylistStatus through the app context. Depending on the row, this is
		 * readStatus, getStatus, getStoredStatus or loadStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> readStatus;
		/**
		 * Resource ids of the station's four parallel string arrays. They are passed as EXPAND
		 * extras, and assertStationTracks reads the files and titles back.
		 */
		final int files, titles, descriptions, types;
		/**
		 * The name given to the prototype playlist. It begins with the station name and a slash,
		 * and some rows end without a numeric suffix.
		 */
		final String key;

		Station(String name, Class<? extends IntentService> manager, Consumer<Playlist> setCurrentPlaylist,
				Supplier<Playlist> getCurrentPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus,
				int files, int titles, int descriptions, int types, String key)
		{
			this.name = name;
			this.manager = manager;
			this.setCurrentPlaylist = setCurrentPlaylist;
			this.getCurrentPlaylist = getCurrentPlaylist;
			this.readStatus = readStatus;
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			this.key = key;
		}

		/**
		 * Returning the name makes the {0} in the parameters annotation label each run with its
		 * station.
		 */
		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * One Object[] per station. The runner builds the test class once for each row and runs every
	 * test against it.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		// Each row pairs a manager class with its static playlist setter and getter, its status
		// reader, its four track arrays and its prototype key, in the constructor's order.
		return Arrays.asList(new Object[][] {
			{ new Station("Radio262677", Radio262677_PlaylistManager.class, Radio262677_PlaylistManager::setCurrentPlaylist,
				Radio262677_PlaylistManager::getCurrentPlaylist, Radio262677_PlaylistManager::readStatus,
				R.array.Radio262677_track_files, R.array.Radio262677_track_titles, R.array.Radio262677_track_descriptions,
				R.array.Radio262677_track_types, "Radio262677/radio_playlist_16") },
			{ new Station("Shoutcastradio_1608586742_00eebe748c", Shoutcastradio_1608586742_00eebe748c_PlaylistManager.class, Shoutcastradio_1608586742_00eebe748c_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1608586742_00eebe748c_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1608586742_00eebe748c_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1608586742_00eebe748c_track_files, R.array.Shoutcastradio_1608586742_00eebe748c_track_titles, R.array.Shoutcastradio_1608586742_00eebe748c_track_descriptions,
				R.array.Shoutcastradio_1608586742_00eebe748c_track_types, "Shoutcastradio_1608586742_00eebe748c/radio_playlist") },
			{ new Station("Shoutcastradio_1628602378_b5fc998f54", Shoutcastradio_1628602378_b5fc998f54_PlaylistManager.class, Shoutcastradio_1628602378_b5fc998f54_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628602378_b5fc998f54_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628602378_b5fc998f54_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628602378_b5fc998f54_track_files, R.array.Shoutcastradio_1628602378_b5fc998f54_track_titles, R.array.Shoutcastradio_1628602378_b5fc998f54_track_descriptions,
				R.array.Shoutcastradio_1628602378_b5fc998f54_track_types, "Shoutcastradio_1628602378_b5fc998f54/radio_playlist_79") },
			{ new Station("Shoutcastradio_1628596383_e840b7e8a4", Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.class, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628596383_e840b7e8a4_track_files, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_titles, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_descriptions,
				R.array.Shoutcastradio_1628596383_e840b7e8a4_track_types, "Shoutcastradio_1628596383_e840b7e8a4/radio_playlist_49") },
			{ new Station("Shoutcastradio_1628545428_b84b06ca7e", Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager.class, Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628545428_b84b06ca7e_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628545428_b84b06ca7e_track_files, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_titles, R.array.Shoutcastradio_1628545428_b84b06ca7e_track_descriptions,
				R.array.Shoutcastradio_1628545428_b84b06ca7e_track_types, "Shoutcastradio_1628545428_b84b06ca7e/radio_playlist_30") },
			{ new Station("Shoutcastradio_1627133114_984a384f76", Shoutcastradio_1627133114_984a384f76_PlaylistManager.class, Shoutcastradio_1627133114_984a384f76_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1627133114_984a384f76_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1627133114_984a384f76_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1627133114_984a384f76_track_files, R.array.Shoutcastradio_1627133114_984a384f76_track_titles, R.array.Shoutcastradio_1627133114_984a384f76_track_descriptions,
				R.array.Shoutcastradio_1627133114_984a384f76_track_types, "Shoutcastradio_1627133114_984a384f76/radio_playlist_6") },
			{ new Station("Shoutcastradio_1607946532_eb4bde33a9", Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager.class, Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager::setPlaylist,
				Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager::getPlaylist, Shoutcastradio_1607946532_eb4bde33a9_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607946532_eb4bde33a9_track_files, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_titles, R.array.Shoutcastradio_1607946532_eb4bde33a9_track_descriptions,
				R.array.Shoutcastradio_1607946532_eb4bde33a9_track_types, "Shoutcastradio_1607946532_eb4bde33a9/radio_playlist_63") },
			{ new Station("Shoutcastradio_1607608487_35bbcad123", Shoutcastradio_1607608487_35bbcad123_PlaylistManager.class, Shoutcastradio_1607608487_35bbcad123_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607608487_35bbcad123_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607608487_35bbcad123_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1607608487_35bbcad123_track_files, R.array.Shoutcastradio_1607608487_35bbcad123_track_titles, R.array.Shoutcastradio_1607608487_35bbcad123_track_descriptions,
				R.array.Shoutcastradio_1607608487_35bbcad123_track_types, "Shoutcastradio_1607608487_35bbcad123/radio_playlist_20") },
			{ new Station("Radio263617", Radio263617_PlaylistManager.class, Radio263617_PlaylistManager::setCurrentPlaylist,
				Radio263617_PlaylistManager::getCurrentPlaylist, Radio263617_PlaylistManager::readStatus,
				R.array.Radio263617_track_files, R.array.Radio263617_track_titles, R.array.Radio263617_track_descriptions,
				R.array.Radio263617_track_types, "Radio263617/radio_playlist_93") },
			{ new Station("Radio263555", Radio263555_PlaylistManager.class, Radio263555_PlaylistManager::setLastPlaylist,
				Radio263555_PlaylistManager::getLastPlaylist, Radio263555_PlaylistManager::readStatus,
				R.array.Radio263555_track_files, R.array.Radio263555_track_titles, R.array.Radio263555_track_descriptions,
				R.array.Radio263555_track_types, "Radio263555/radio_playlist_95") },
			{ new Station("Radio263443", Radio263443_PlaylistManager.class, Radio263443_PlaylistManager::setCurrentPlaylist,
				Radio263443_PlaylistManager::getCurrentPlaylist, Radio263443_PlaylistManager::readStatus,
				R.array.Radio263443_track_files, R.array.Radio263443_track_titles, R.array.Radio263443_track_descriptions,
				R.array.Radio263443_track_types, "Radio263443/radio_playlist_102") },
			{ new Station("Radio262871", Radio262871_PlaylistManager.class, Radio262871_PlaylistManager::setCurrentPlaylist,
				Radio262871_PlaylistManager::getCurrentPlaylist, Radio262871_PlaylistManager::readStatus,
				R.array.Radio262871_track_files, R.array.Radio262871_track_titles, R.array.Radio262871_track_descriptions,
				R.array.Radio262871_track_types, "Radio262871/radio_playlist_18") },
			{ new Station("Radio251785", Radio251785_PlaylistManager.class, Radio251785_PlaylistManager::setCurrentPlaylist,
				Radio251785_PlaylistManager::getCurrentPlaylist, Radio251785_PlaylistManager::getStatus,
				R.array.Radio251785_track_files, R.array.Radio251785_track_titles, R.array.Radio251785_track_descriptions,
				R.array.Radio251785_track_types, "Radio251785/radio_playlist_100") },
			{ new Station("Radio251628", Radio251628_PlaylistManager.class, Radio251628_PlaylistManager::setCurrentPlaylist,
				Radio251628_PlaylistManager::getCurrentPlaylist, Radio251628_PlaylistManager::getStatus,
				R.array.Radio251628_track_files, R.array.Radio251628_track_titles, R.array.Radio251628_track_descriptions,
				R.array.Radio251628_track_types, "Radio251628/radio_playlist_47") },
			{ new Station("Radio263463", Radio263463_PlaylistManager.class, Radio263463_PlaylistManager::setCurrentPlaylist,
				Radio263463_PlaylistManager::getCurrentPlaylist, Radio263463_PlaylistManager::readStatus,
				R.array.Radio263463_track_files, R.array.Radio263463_track_titles, R.array.Radio263463_track_descriptions,
				R.array.Radio263463_track_types, "Radio263463/radio_playlist_73") },
			{ new Station("Radio251632", Radio251632_PlaylistManager.class, Radio251632_PlaylistManager::setCurrentPlaylist,
				Radio251632_PlaylistManager::getCurrentPlaylist, Radio251632_PlaylistManager::readStatus,
				R.array.Radio251632_track_files, R.array.Radio251632_track_titles, R.array.Radio251632_track_descriptions,
				R.array.Radio251632_track_types, "Radio251632/radio_playlist_64") },
			{ new Station("Radio251633", Radio251633_PlaylistManager.class, Radio251633_PlaylistManager::setCurrentPlaylist,
				Radio251633_PlaylistManager::getCurrentPlaylist, Radio251633_PlaylistManager::getStatus,
				R.array.Radio251633_track_files, R.array.Radio251633_track_titles, R.array.Radio251633_track_descriptions,
				R.array.Radio251633_track_types, "Radio251633/radio_playlist_65") },
			{ new Station("Radio251618", Radio251618_PlaylistManager.class, Radio251618_PlaylistManager::setCurrentPlaylist,
				Radio251618_PlaylistManager::getCurrentPlaylist, Radio251618_PlaylistManager::getStatus,
				R.array.Radio251618_track_files, R.array.Radio251618_track_titles, R.array.Radio251618_track_descriptions,
				R.array.Radio251618_track_types, "Radio251618/radio_playlist_99") },
			{ new Station("Radio251730", Radio251730_PlaylistManager.class, Radio251730_PlaylistManager::setCurrentPlaylist,
				Radio251730_PlaylistManager::getCurrentPlaylist, Radio251730_PlaylistManager::getStatus,
				R.array.Radio251730_track_files, R.array.Radio251730_track_titles, R.array.Radio251730_track_descriptions,
				R.array.Radio251730_track_types, "Radio251730/radio_playlist_29") },
			{ new Station("Radio251787", Radio251787_PlaylistManager.class, Radio251787_PlaylistManager::setLoadedPlaylist,
				Radio251787_PlaylistManager::getLoadedPlaylist, Radio251787_PlaylistManager::readStatus,
				R.array.Radio251787_track_files, R.array.Radio251787_track_titles, R.array.Radio251787_track_descriptions,
				R.array.Radio251787_track_types, "Radio251787/radio_playlist_98") },
			{ new Station("Radio251687", Radio251687_PlaylistManager.class, Radio251687_PlaylistManager::setCurrentPlaylist,
				Radio251687_PlaylistManager::getCurrentPlaylist, Radio251687_PlaylistManager::getStatus,
				R.array.Radio251687_track_files, R.array.Radio251687_track_titles, R.array.Radio251687_track_descriptions,
				R.array.Radio251687_track_types, "Radio251687/radio_playlist_35") },
			{ new Station("Radio251617", Radio251617_PlaylistManager.class, Radio251617_PlaylistManager::setCurrentPlaylist,
				Radio251617_PlaylistManager::getCurrentPlaylist, Radio251617_PlaylistManager::readStatus,
				R.array.Radio251617_track_files, R.array.Radio251617_track_titles, R.array.Radio251617_track_descriptions,
				R.array.Radio251617_track_types, "Radio251617/radio_playlist_2") },
			{ new Station("Radio251779", Radio251779_PlaylistManager.class, Radio251779_PlaylistManager::setCurrentPlaylist,
				Radio251779_PlaylistManager::getCurrentPlaylist, Radio251779_PlaylistManager::readStatus,
				R.array.Radio251779_track_files, R.array.Radio251779_track_titles, R.array.Radio251779_track_descriptions,
				R.array.Radio251779_track_types, "Radio251779/radio_playlist_57") },
			{ new Station("Radio251813", Radio251813_PlaylistManager.class, Radio251813_PlaylistManager::setCurrentPlaylist,
				Radio251813_PlaylistManager::getCurrentPlaylist, Radio251813_PlaylistManager::getStatus,
				R.array.Radio251813_track_files, R.array.Radio251813_track_titles, R.array.Radio251813_track_descriptions,
				R.array.Radio251813_track_types, "Radio251813/radio_playlist_53") },
			{ new Station("Radio251814", Radio251814_PlaylistManager.class, Radio251814_PlaylistManager::setCurrentPlaylist,
				Radio251814_PlaylistManager::getCurrentPlaylist, Radio251814_PlaylistManager::readStatus,
				R.array.Radio251814_track_files, R.array.Radio251814_track_titles, R.array.Radio251814_track_descriptions,
				R.array.Radio251814_track_types, "Radio251814/radio_playlist_58") },
			{ new Station("Radio251805", Radio251805_PlaylistManager.class, Radio251805_PlaylistManager::setCurrentPlaylist,
				Radio251805_PlaylistManager::getCurrentPlaylist, Radio251805_PlaylistManager::readStatus,
				R.array.Radio251805_track_files, R.array.Radio251805_track_titles, R.array.Radio251805_track_descriptions,
				R.array.Radio251805_track_types, "Radio251805/radio_playlist_33") },
			{ new Station("Radio262678", Radio262678_PlaylistManager.class, Radio262678_PlaylistManager::setCurrentPlaylist,
				Radio262678_PlaylistManager::getCurrentPlaylist, Radio262678_PlaylistManager::readStatus,
				R.array.Radio262678_track_files, R.array.Radio262678_track_titles, R.array.Radio262678_track_descriptions,
				R.array.Radio262678_track_types, "Radio262678/radio_playlist_14") },
			{ new Station("Radio262676", Radio262676_PlaylistManager.class, Radio262676_PlaylistManager::setCurrentPlaylist,
				Radio262676_PlaylistManager::getCurrentPlaylist, Radio262676_PlaylistManager::readStatus,
				R.array.Radio262676_track_files, R.array.Radio262676_track_titles, R.array.Radio262676_track_descriptions,
				R.array.Radio262676_track_types, "Radio262676/radio_playlist_4") },
			{ new Station("Radio251733", Radio251733_PlaylistManager.class, Radio251733_PlaylistManager::setSharedPlaylist,
				Radio251733_PlaylistManager::getSharedPlaylist, Radio251733_PlaylistManager::readStatus,
				R.array.Radio251733_track_files, R.array.Radio251733_track_titles, R.array.Radio251733_track_descriptions,
				R.array.Radio251733_track_types, "Radio251733/radio_playlist_32") },
			{ new Station("Radio262680", Radio262680_PlaylistManager.class, Radio262680_PlaylistManager::setLastPlaylist,
				Radio262680_PlaylistManager::getLastPlaylist, Radio262680_PlaylistManager::getStatus,
				R.array.Radio262680_track_files, R.array.Radio262680_track_titles, R.array.Radio262680_track_descriptions,
				R.array.Radio262680_track_types, "Radio262680/radio_playlist_8") },
			{ new Station("Radio262870", Radio262870_PlaylistManager.class, Radio262870_PlaylistManager::setLoadedPlaylist,
				Radio262870_PlaylistManager::getLoadedPlaylist, Radio262870_PlaylistManager::readStatus,
				R.array.Radio262870_track_files, R.array.Radio262870_track_titles, R.array.Radio262870_track_descriptions,
				R.array.Radio262870_track_types, "Radio262870/radio_playlist_17") },
			{ new Station("Radio262679", Radio262679_PlaylistManager.class, Radio262679_PlaylistManager::setCurrentPlaylist,
				Radio262679_PlaylistManager::getCurrentPlaylist, Radio262679_PlaylistManager::readStatus,
				R.array.Radio262679_track_files, R.array.Radio262679_track_titles, R.array.Radio262679_track_descriptions,
				R.array.Radio262679_track_types, "Radio262679/radio_playlist_7") },
			{ new Station("Radio262867", Radio262867_PlaylistManager.class, Radio262867_PlaylistManager::setCurrentPlaylist,
				Radio262867_PlaylistManager::getCurrentPlaylist, Radio262867_PlaylistManager::readStatus,
				R.array.Radio262867_track_files, R.array.Radio262867_track_titles, R.array.Radio262867_track_descriptions,
				R.array.Radio262867_track_types, "Radio262867/radio_playlist_103") },
			{ new Station("Radio262874", Radio262874_PlaylistManager.class, Radio262874_PlaylistManager::setCurrentPlaylist,
				Radio262874_PlaylistManager::getCurrentPlaylist, Radio262874_PlaylistManager::readStatus,
				R.array.Radio262874_track_files, R.array.Radio262874_track_titles, R.array.Radio262874_track_descriptions,
				R.array.Radio262874_track_types, "Radio262874/radio_playlist_37") },
			{ new Station("Radio263434", Radio263434_PlaylistManager.class, Radio263434_PlaylistManager::setCurrentPlaylist,
				Radio263434_PlaylistManager::getCurrentPlaylist, Radio263434_PlaylistManager::readStatus,
				R.array.Radio263434_track_files, R.array.Radio263434_track_titles, R.array.Radio263434_track_descriptions,
				R.array.Radio263434_track_types, "Radio263434/radio_playlist_66") },
			{ new Station("Radio262675", Radio262675_PlaylistManager.class, Radio262675_PlaylistManager::setLastPlaylist,
				Radio262675_PlaylistManager::getLastPlaylist, Radio262675_PlaylistManager::getStoredStatus,
				R.array.Radio262675_track_files, R.array.Radio262675_track_titles, R.array.Radio262675_track_descriptions,
				R.array.Radio262675_track_types, "Radio262675/radio_playlist_15") },
			{ new Station("Radio263442", Radio263442_PlaylistManager.class, Radio263442_PlaylistManager::setCurrentPlaylist,
				Radio263442_PlaylistManager::getCurrentPlaylist, Radio263442_PlaylistManager::readStatus,
				R.array.Radio263442_track_files, R.array.Radio263442_track_titles, R.array.Radio263442_track_descriptions,
				R.array.Radio263442_track_types, "Radio263442/radio_playlist_54") },
			{ new Station("Radio263461", Radio263461_PlaylistManager.class, Radio263461_PlaylistManager::setCurrentPlaylist,
				Radio263461_PlaylistManager::getCurrentPlaylist, Radio263461_PlaylistManager::readStatus,
				R.array.Radio263461_track_files, R.array.Radio263461_track_titles, R.array.Radio263461_track_descriptions,
				R.array.Radio263461_track_types, "Radio263461/radio_playlist_75") },
			{ new Station("Radio263540", Radio263540_PlaylistManager.class, Radio263540_PlaylistManager::setCurrentPlaylist,
				Radio263540_PlaylistManager::getCurrentPlaylist, Radio263540_PlaylistManager::readStatus,
				R.array.Radio263540_track_files, R.array.Radio263540_track_titles, R.array.Radio263540_track_descriptions,
				R.array.Radio263540_track_types, "Radio263540/radio_playlist_80") },
			{ new Station("Radio263444", Radio263444_PlaylistManager.class, Radio263444_PlaylistManager::setCurrentPlaylist,
				Radio263444_PlaylistManager::getCurrentPlaylist, Radio263444_PlaylistManager::readStatus,
				R.array.Radio263444_track_files, R.array.Radio263444_track_titles, R.array.Radio263444_track_descriptions,
				R.array.Radio263444_track_types, "Radio263444/radio_playlist_55") },
			{ new Station("Radio262869", Radio262869_PlaylistManager.class, Radio262869_PlaylistManager::setCurrentPlaylist,
				Radio262869_PlaylistManager::getCurrentPlaylist, Radio262869_PlaylistManager::readStatus,
				R.array.Radio262869_track_files, R.array.Radio262869_track_titles, R.array.Radio262869_track_descriptions,
				R.array.Radio262869_track_types, "Radio262869/radio_playlist_10") },
			{ new Station("Radio263616", Radio263616_PlaylistManager.class, Radio263616_PlaylistManager::setCurrentPlaylist,
				Radio263616_PlaylistManager::getCurrentPlaylist, Radio263616_PlaylistManager::readStatus,
				R.array.Radio263616_track_files, R.array.Radio263616_track_titles, R.array.Radio263616_track_descriptions,
				R.array.Radio263616_track_types, "Radio263616/radio_playlist_89") },
			{ new Station("Radio263439", Radio263439_PlaylistManager.class, Radio263439_PlaylistManager::setCurrentPlaylist,
				Radio263439_PlaylistManager::getCurrentPlaylist, Radio263439_PlaylistManager::readStatus,
				R.array.Radio263439_track_files, R.array.Radio263439_track_titles, R.array.Radio263439_track_descriptions,
				R.array.Radio263439_track_types, "Radio263439/radio_playlist_40") },
			{ new Station("Radio263608", Radio263608_PlaylistManager.class, Radio263608_PlaylistManager::setCurrentPlaylist,
				Radio263608_PlaylistManager::getCurrentPlaylist, Radio263608_PlaylistManager::getStoredStatus,
				R.array.Radio263608_track_files, R.array.Radio263608_track_titles, R.array.Radio263608_track_descriptions,
				R.array.Radio263608_track_types, "Radio263608/radio_playlist_82") },
			{ new Station("Radio262875", Radio262875_PlaylistManager.class, Radio262875_PlaylistManager::setCurrentPlaylist,
				Radio262875_PlaylistManager::getCurrentPlaylist, Radio262875_PlaylistManager::getStatus,
				R.array.Radio262875_track_files, R.array.Radio262875_track_titles, R.array.Radio262875_track_descriptions,
				R.array.Radio262875_track_types, "Radio262875/radio_playlist_34") },
			{ new Station("Radio263560", Radio263560_PlaylistManager.class, Radio263560_PlaylistManager::setLastPlaylist,
				Radio263560_PlaylistManager::getLastPlaylist, Radio263560_PlaylistManager::getStatus,
				R.array.Radio263560_track_files, R.array.Radio263560_track_titles, R.array.Radio263560_track_descriptions,
				R.array.Radio263560_track_types, "Radio263560/radio_playlist_96") },
			{ new Station("Shoutcastradio_1607274185_9bc5a4c078", Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.class, Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager::setLoadedPlaylist,
				Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager::getLoadedPlaylist, Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607274185_9bc5a4c078_track_files, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_titles, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_descriptions,
				R.array.Shoutcastradio_1607274185_9bc5a4c078_track_types, "Shoutcastradio_1607274185_9bc5a4c078/radio_playlist_101") },
			{ new Station("Radio263468", Radio263468_PlaylistManager.class, Radio263468_PlaylistManager::setCurrentPlaylist,
				Radio263468_PlaylistManager::getCurrentPlaylist, Radio263468_PlaylistManager::readStatus,
				R.array.Radio263468_track_files, R.array.Radio263468_track_titles, R.array.Radio263468_track_descriptions,
				R.array.Radio263468_track_types, "Radio263468/radio_playlist_70") },
			{ new Station("Shoutcastradio_1606042702_8b4025bc76", Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.class, Shoutcastradio_1606042702_8b4025bc76_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1606042702_8b4025bc76_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1606042702_8b4025bc76_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_files, R.array.Shoutcastradio_1606042702_8b4025bc76_track_titles, R.array.Shoutcastradio_1606042702_8b4025bc76_track_descriptions,
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_types, "Shoutcastradio_1606042702_8b4025bc76/radio_playlist_38") },
			{ new Station("Shoutcastradio_1607943263_8b20a4e8f7", Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager.class, Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607943263_8b20a4e8f7_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_files, R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_titles, R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_descriptions,
				R.array.Shoutcastradio_1607943263_8b20a4e8f7_track_types, "Shoutcastradio_1607943263_8b20a4e8f7/radio_playlist_62") },
			{ new Station("Radio263620", Radio263620_PlaylistManager.class, Radio263620_PlaylistManager::setCurrentPlaylist,
				Radio263620_PlaylistManager::getCurrentPlaylist, Radio263620_PlaylistManager::readStatus,
				R.array.Radio263620_track_files, R.array.Radio263620_track_titles, R.array.Radio263620_track_descriptions,
				R.array.Radio263620_track_types, "Radio263620/radio_playlist_61") },
			{ new Station("Radio263440", Radio263440_PlaylistManager.class, Radio263440_PlaylistManager::setLoadedPlaylist,
				Radio263440_PlaylistManager::getLoadedPlaylist, Radio263440_PlaylistManager::readStatus,
				R.array.Radio263440_track_files, R.array.Radio263440_track_titles, R.array.Radio263440_track_descriptions,
				R.array.Radio263440_track_types, "Radio263440/radio_playlist_43") },
			{ new Station("Radio263445", Radio263445_PlaylistManager.class, Radio263445_PlaylistManager::setCurrentPlaylist,
				Radio263445_PlaylistManager::getCurrentPlaylist, Radio263445_PlaylistManager::readStatus,
				R.array.Radio263445_track_files, R.array.Radio263445_track_titles, R.array.Radio263445_track_descriptions,
				R.array.Radio263445_track_types, "Radio263445/radio_playlist_56") },
			{ new Station("Shoutcastradio_1626513381_e6d6f5e91e", Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.class, Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_files, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_titles, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_descriptions,
				R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_types, "Shoutcastradio_1626513381_e6d6f5e91e/radio_playlist_3") },
			{ new Station("Shoutcastradio_1607614382_1ebd4841ca", Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.class, Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607614382_1ebd4841ca_track_files, R.array.Shoutcastradio_1607614382_1ebd4841ca_track_titles, R.array.Shoutcastradio_1607614382_1ebd4841ca_track_descriptions,
				R.array.Shoutcastradio_1607614382_1ebd4841ca_track_types, "Shoutcastradio_1607614382_1ebd4841ca/radio_playlist_23") },
			{ new Station("Radio263610", Radio263610_PlaylistManager.class, Radio263610_PlaylistManager::setCurrentPlaylist,
				Radio263610_PlaylistManager::getCurrentPlaylist, Radio263610_PlaylistManager::readStatus,
				R.array.Radio263610_track_files, R.array.Radio263610_track_titles, R.array.Radio263610_track_descriptions,
				R.array.Radio263610_track_types, "Radio263610/radio_playlist_84") },
			{ new Station("Shoutcastradio_1607609438_3876d4f317", Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class, Shoutcastradio_1607609438_3876d4f317_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607609438_3876d4f317_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607609438_3876d4f317_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607609438_3876d4f317_track_files, R.array.Shoutcastradio_1607609438_3876d4f317_track_titles, R.array.Shoutcastradio_1607609438_3876d4f317_track_descriptions,
				R.array.Shoutcastradio_1607609438_3876d4f317_track_types, "Shoutcastradio_1607609438_3876d4f317/radio_playlist_21") },
			{ new Station("Radio263538", Radio263538_PlaylistManager.class, Radio263538_PlaylistManager::setCurrentPlaylist,
				Radio263538_PlaylistManager::getCurrentPlaylist, Radio263538_PlaylistManager::readStatus,
				R.array.Radio263538_track_files, R.array.Radio263538_track_titles, R.array.Radio263538_track_descriptions,
				R.array.Radio263538_track_types, "Radio263538/radio_playlist_94") },
			{ new Station("Shoutcastradio_1628545175_ce1a42fd82", Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager.class, Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager::setSharedPlaylist,
				Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager::getSharedPlaylist, Shoutcastradio_1628545175_ce1a42fd82_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628545175_ce1a42fd82_track_files, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_titles, R.array.Shoutcastradio_1628545175_ce1a42fd82_track_descriptions,
				R.array.Shoutcastradio_1628545175_ce1a42fd82_track_types, "Shoutcastradio_1628545175_ce1a42fd82/radio_playlist_28") },
			{ new Station("Shoutcastradio_1608587098_e4e4318c3e", Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.class, Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1608587098_e4e4318c3e_track_files, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_titles, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_descriptions,
				R.array.Shoutcastradio_1608587098_e4e4318c3e_track_types, "Shoutcastradio_1608587098_e4e4318c3e/radio_playlist_25") },
			{ new Station("Shoutcastradio_1628595232_c38802ee29", Shoutcastradio_1628595232_c38802ee29_PlaylistManager.class, Shoutcastradio_1628595232_c38802ee29_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628595232_c38802ee29_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628595232_c38802ee29_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628595232_c38802ee29_track_files, R.array.Shoutcastradio_1628595232_c38802ee29_track_titles, R.array.Shoutcastradio_1628595232_c38802ee29_track_descriptions,
				R.array.Shoutcastradio_1628595232_c38802ee29_track_types, "Shoutcastradio_1628595232_c38802ee29/radio_playlist_46") },
			{ new Station("Radio263615", Radio263615_PlaylistManager.class, Radio263615_PlaylistManager::setCurrentPlaylist,
				Radio263615_PlaylistManager::getCurrentPlaylist, Radio263615_PlaylistManager::getStatus,
				R.array.Radio263615_track_files, R.array.Radio263615_track_titles, R.array.Radio263615_track_descriptions,
				R.array.Radio263615_track_types, "Radio263615/radio_playlist_88") },
			{ new Station("Shoutcastradio_1607187929_4bb0a66d7e", Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.class, Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_files, R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_titles, R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_descriptions,
				R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_types, "Shoutcastradio_1607187929_4bb0a66d7e/radio_playlist_52") },
			{ new Station("Shoutcastradio_1608032455_fd182cf520", Shoutcastradio_1608032455_fd182cf520_PlaylistManager.class, Shoutcastradio_1608032455_fd182cf520_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1608032455_fd182cf520_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1608032455_fd182cf520_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1608032455_fd182cf520_track_files, R.array.Shoutcastradio_1608032455_fd182cf520_track_titles, R.array.Shoutcastradio_1608032455_fd182cf520_track_descriptions,
				R.array.Shoutcastradio_1608032455_fd182cf520_track_types, "Shoutcastradio_1608032455_fd182cf520/radio_playlist_71") },
			{ new Station("Shoutcastradio_1627142155_763fcc8680", Shoutcastradio_1627142155_763fcc8680_PlaylistManager.class, Shoutcastradio_1627142155_763fcc8680_PlaylistManager::setLoadedPlaylist,
				Shoutcastradio_1627142155_763fcc8680_PlaylistManager::getLoadedPlaylist, Shoutcastradio_1627142155_763fcc8680_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1627142155_763fcc8680_track_files, R.array.Shoutcastradio_1627142155_763fcc8680_track_titles, R.array.Shoutcastradio_1627142155_763fcc8680_track_descriptions,
				R.array.Shoutcastradio_1627142155_763fcc8680_track_types, "Shoutcastradio_1627142155_763fcc8680/radio_playlist_19") },
			{ new Station("Shoutcastradio_1628601832_171ce0fbc2", Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.class, Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628601832_171ce0fbc2_track_files, R.array.Shoutcastradio_1628601832_171ce0fbc2_track_titles, R.array.Shoutcastradio_1628601832_171ce0fbc2_track_descriptions,
				R.array.Shoutcastradio_1628601832_171ce0fbc2_track_types, "Shoutcastradio_1628601832_171ce0fbc2/radio_playlist_77") },
			{ new Station("Shoutcastradio_1627134769_d26b15bc22", Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class, Shoutcastradio_1627134769_d26b15bc22_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1627134769_d26b15bc22_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1627134769_d26b15bc22_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1627134769_d26b15bc22_track_files, R.array.Shoutcastradio_1627134769_d26b15bc22_track_titles, R.array.Shoutcastradio_1627134769_d26b15bc22_track_descriptions,
				R.array.Shoutcastradio_1627134769_d26b15bc22_track_types, "Shoutcastradio_1627134769_d26b15bc22/radio_playlist_9") },
			{ new Station("Shoutcastradio_1607192060_06327d8df5", Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class, Shoutcastradio_1607192060_06327d8df5_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607192060_06327d8df5_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607192060_06327d8df5_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1607192060_06327d8df5_track_files, R.array.Shoutcastradio_1607192060_06327d8df5_track_titles, R.array.Shoutcastradio_1607192060_06327d8df5_track_descriptions,
				R.array.Shoutcastradio_1607192060_06327d8df5_track_types, "Shoutcastradio_1607192060_06327d8df5/radio_playlist_59") },
			{ new Station("Shoutcastradio_1607614719_f590986c64", Shoutcastradio_1607614719_f590986c64_PlaylistManager.class, Shoutcastradio_1607614719_f590986c64_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607614719_f590986c64_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607614719_f590986c64_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1607614719_f590986c64_track_files, R.array.Shoutcastradio_1607614719_f590986c64_track_titles, R.array.Shoutcastradio_1607614719_f590986c64_track_descriptions,
				R.array.Shoutcastradio_1607614719_f590986c64_track_types, "Shoutcastradio_1607614719_f590986c64/radio_playlist_24") },
			{ new Station("Shoutcastradio_1628605003_dfdbc23acd", Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class, Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628605003_dfdbc23acd_track_files, R.array.Shoutcastradio_1628605003_dfdbc23acd_track_titles, R.array.Shoutcastradio_1628605003_dfdbc23acd_track_descriptions,
				R.array.Shoutcastradio_1628605003_dfdbc23acd_track_types, "Shoutcastradio_1628605003_dfdbc23acd/radio_playlist_92") },
			{ new Station("Shoutcastradio_1628592295_d6cb19839b", Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.class, Shoutcastradio_1628592295_d6cb19839b_PlaylistManager::setLastPlaylist,
				Shoutcastradio_1628592295_d6cb19839b_PlaylistManager::getLastPlaylist, Shoutcastradio_1628592295_d6cb19839b_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628592295_d6cb19839b_track_files, R.array.Shoutcastradio_1628592295_d6cb19839b_track_titles, R.array.Shoutcastradio_1628592295_d6cb19839b_track_descriptions,
				R.array.Shoutcastradio_1628592295_d6cb19839b_track_types, "Shoutcastradio_1628592295_d6cb19839b/radio_playlist_41") },
			{ new Station("Radio263614", Radio263614_PlaylistManager.class, Radio263614_PlaylistManager::setSharedPlaylist,
				Radio263614_PlaylistManager::getSharedPlaylist, Radio263614_PlaylistManager::readStatus,
				R.array.Radio263614_track_files, R.array.Radio263614_track_titles, R.array.Radio263614_track_descriptions,
				R.array.Radio263614_track_types, "Radio263614/radio_playlist") },
			{ new Station("Radio263607", Radio263607_PlaylistManager.class, Radio263607_PlaylistManager::setCurrentPlaylist,
				Radio263607_PlaylistManager::getCurrentPlaylist, Radio263607_PlaylistManager::getStatus,
				R.array.Radio263607_track_files, R.array.Radio263607_track_titles, R.array.Radio263607_track_descriptions,
				R.array.Radio263607_track_types, "Radio263607/radio_playlist_87") },
			{ new Station("Shoutcastradio_1628591633_1eef782af1", Shoutcastradio_1628591633_1eef782af1_PlaylistManager.class, Shoutcastradio_1628591633_1eef782af1_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628591633_1eef782af1_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628591633_1eef782af1_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628591633_1eef782af1_track_files, R.array.Shoutcastradio_1628591633_1eef782af1_track_titles, R.array.Shoutcastradio_1628591633_1eef782af1_track_descriptions,
				R.array.Shoutcastradio_1628591633_1eef782af1_track_types, "Shoutcastradio_1628591633_1eef782af1/radio_playlist_36") },
			{ new Station("Shoutcastradio_1607942833_fde8b5a95c", Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager.class, Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1607942833_fde8b5a95c_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1607942833_fde8b5a95c_track_files, R.array.Shoutcastradio_1607942833_fde8b5a95c_track_titles, R.array.Shoutcastradio_1607942833_fde8b5a95c_track_descriptions,
				R.array.Shoutcastradio_1607942833_fde8b5a95c_track_types, "Shoutcastradio_1607942833_fde8b5a95c/radio_playlist_60") },
			{ new Station("Shoutcastradio_1608663249_ac58150f56", Shoutcastradio_1608663249_ac58150f56_PlaylistManager.class, Shoutcastradio_1608663249_ac58150f56_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1608663249_ac58150f56_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1608663249_ac58150f56_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1608663249_ac58150f56_track_files, R.array.Shoutcastradio_1608663249_ac58150f56_track_titles, R.array.Shoutcastradio_1608663249_ac58150f56_track_descriptions,
				R.array.Shoutcastradio_1608663249_ac58150f56_track_types, "Shoutcastradio_1608663249_ac58150f56/radio_playlist_5") },
			{ new Station("Shoutcastradio_1588248484_666342c542", Shoutcastradio_1588248484_666342c542_PlaylistManager.class, Shoutcastradio_1588248484_666342c542_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1588248484_666342c542_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1588248484_666342c542_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1588248484_666342c542_track_files, R.array.Shoutcastradio_1588248484_666342c542_track_titles, R.array.Shoutcastradio_1588248484_666342c542_track_descriptions,
				R.array.Shoutcastradio_1588248484_666342c542_track_types, "Shoutcastradio_1588248484_666342c542/radio_playlist_97") },
			{ new Station("Shoutcastradio_1628598251_50e38b5dfc", Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.class, Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628598251_50e38b5dfc_track_files, R.array.Shoutcastradio_1628598251_50e38b5dfc_track_titles, R.array.Shoutcastradio_1628598251_50e38b5dfc_track_descriptions,
				R.array.Shoutcastradio_1628598251_50e38b5dfc_track_types, "Shoutcastradio_1628598251_50e38b5dfc/radio_playlist_67") },
			{ new Station("Shoutcastradio_1628596567_361f44350b", Shoutcastradio_1628596567_361f44350b_PlaylistManager.class, Shoutcastradio_1628596567_361f44350b_PlaylistManager::setLoadedPlaylist,
				Shoutcastradio_1628596567_361f44350b_PlaylistManager::getLoadedPlaylist, Shoutcastradio_1628596567_361f44350b_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628596567_361f44350b_track_files, R.array.Shoutcastradio_1628596567_361f44350b_track_titles, R.array.Shoutcastradio_1628596567_361f44350b_track_descriptions,
				R.array.Shoutcastradio_1628596567_361f44350b_track_types, "Shoutcastradio_1628596567_361f44350b/radio_playlist_50") },
			{ new Station("Shoutcastradio_1608746446_e9fc91fd4d", Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.class, Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager::setLoadedPlaylist,
				Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager::getLoadedPlaylist, Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_files, R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_titles, R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_descriptions,
				R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_types, "Shoutcastradio_1608746446_e9fc91fd4d/radio_playlist_78") },
			{ new Station("Shoutcastradio_1628602593_cc5d3f56bc", Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.class, Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_files, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_titles, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_descriptions,
				R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_types, "Shoutcastradio_1628602593_cc5d3f56bc/radio_playlist_81") },
			{ new Station("Shoutcastradio_1628604092_af67e01b5a", Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.class, Shoutcastradio_1628604092_af67e01b5a_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628604092_af67e01b5a_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628604092_af67e01b5a_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628604092_af67e01b5a_track_files, R.array.Shoutcastradio_1628604092_af67e01b5a_track_titles, R.array.Shoutcastradio_1628604092_af67e01b5a_track_descriptions,
				R.array.Shoutcastradio_1628604092_af67e01b5a_track_types, "Shoutcastradio_1628604092_af67e01b5a/radio_playlist_85") },
			{ new Station("Shoutcastradio_1627155748_c05edcf05c", Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.class, Shoutcastradio_1627155748_c05edcf05c_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1627155748_c05edcf05c_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1627155748_c05edcf05c_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1627155748_c05edcf05c_track_files, R.array.Shoutcastradio_1627155748_c05edcf05c_track_titles, R.array.Shoutcastradio_1627155748_c05edcf05c_track_descriptions,
				R.array.Shoutcastradio_1627155748_c05edcf05c_track_types, "Shoutcastradio_1627155748_c05edcf05c/radio_playlist_13") },
			{ new Station("Shoutcastradio_1627155374_03e8c6432f", Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.class, Shoutcastradio_1627155374_03e8c6432f_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1627155374_03e8c6432f_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1627155374_03e8c6432f_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1627155374_03e8c6432f_track_files, R.array.Shoutcastradio_1627155374_03e8c6432f_track_titles, R.array.Shoutcastradio_1627155374_03e8c6432f_track_descriptions,
				R.array.Shoutcastradio_1627155374_03e8c6432f_track_types, "Shoutcastradio_1627155374_03e8c6432f/radio_playlist_12") },
			{ new Station("Shoutcastradio_1607610125_8e909a6752", Shoutcastradio_1607610125_8e909a6752_PlaylistManager.class, Shoutcastradio_1607610125_8e909a6752_PlaylistManager::setSharedPlaylist,
				Shoutcastradio_1607610125_8e909a6752_PlaylistManager::getSharedPlaylist, Shoutcastradio_1607610125_8e909a6752_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1607610125_8e909a6752_track_files, R.array.Shoutcastradio_1607610125_8e909a6752_track_titles, R.array.Shoutcastradio_1607610125_8e909a6752_track_descriptions,
				R.array.Shoutcastradio_1607610125_8e909a6752_track_types, "Shoutcastradio_1607610125_8e909a6752/radio_playlist_27") },
			{ new Station("Shoutcastradio_1628543506_76463cc162", Shoutcastradio_1628543506_76463cc162_PlaylistManager.class, Shoutcastradio_1628543506_76463cc162_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628543506_76463cc162_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628543506_76463cc162_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628543506_76463cc162_track_files, R.array.Shoutcastradio_1628543506_76463cc162_track_titles, R.array.Shoutcastradio_1628543506_76463cc162_track_descriptions,
				R.array.Shoutcastradio_1628543506_76463cc162_track_types, "Shoutcastradio_1628543506_76463cc162/radio_playlist") },
			{ new Station("Shoutcastradio_1628594611_e89e87434b", Shoutcastradio_1628594611_e89e87434b_PlaylistManager.class, Shoutcastradio_1628594611_e89e87434b_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628594611_e89e87434b_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628594611_e89e87434b_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628594611_e89e87434b_track_files, R.array.Shoutcastradio_1628594611_e89e87434b_track_titles, R.array.Shoutcastradio_1628594611_e89e87434b_track_descriptions,
				R.array.Shoutcastradio_1628594611_e89e87434b_track_types, "Shoutcastradio_1628594611_e89e87434b/radio_playlist") },
			{ new Station("Shoutcastradio_1628593601_86fc9d15be", Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.class, Shoutcastradio_1628593601_86fc9d15be_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628593601_86fc9d15be_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628593601_86fc9d15be_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628593601_86fc9d15be_track_files, R.array.Shoutcastradio_1628593601_86fc9d15be_track_titles, R.array.Shoutcastradio_1628593601_86fc9d15be_track_descriptions,
				R.array.Shoutcastradio_1628593601_86fc9d15be_track_types, "Shoutcastradio_1628593601_86fc9d15be/radio_playlist_42") },
			{ new Station("Shoutcastradio_1628594410_8d5de715b6", Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.class, Shoutcastradio_1628594410_8d5de715b6_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628594410_8d5de715b6_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628594410_8d5de715b6_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628594410_8d5de715b6_track_files, R.array.Shoutcastradio_1628594410_8d5de715b6_track_titles, R.array.Shoutcastradio_1628594410_8d5de715b6_track_descriptions,
				R.array.Shoutcastradio_1628594410_8d5de715b6_track_types, "Shoutcastradio_1628594410_8d5de715b6/radio_playlist_44") },
			{ new Station("Shoutcastradio_1608033043_044e021a5d", Shoutcastradio_1608033043_044e021a5d_PlaylistManager.class, Shoutcastradio_1608033043_044e021a5d_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1608033043_044e021a5d_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1608033043_044e021a5d_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1608033043_044e021a5d_track_files, R.array.Shoutcastradio_1608033043_044e021a5d_track_titles, R.array.Shoutcastradio_1608033043_044e021a5d_track_descriptions,
				R.array.Shoutcastradio_1608033043_044e021a5d_track_types, "Shoutcastradio_1608033043_044e021a5d/radio_playlist_72") },
			{ new Station("Shoutcastradio_1627137094_524f674224", Shoutcastradio_1627137094_524f674224_PlaylistManager.class, Shoutcastradio_1627137094_524f674224_PlaylistManager::setLastPlaylist,
				Shoutcastradio_1627137094_524f674224_PlaylistManager::getLastPlaylist, Shoutcastradio_1627137094_524f674224_PlaylistManager::loadStatus,
				R.array.Shoutcastradio_1627137094_524f674224_track_files, R.array.Shoutcastradio_1627137094_524f674224_track_titles, R.array.Shoutcastradio_1627137094_524f674224_track_descriptions,
				R.array.Shoutcastradio_1627137094_524f674224_track_types, "Shoutcastradio_1627137094_524f674224/radio_playlist_11") },
			{ new Station("Shoutcastradio_1628599332_c7edffbac9", Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.class, Shoutcastradio_1628599332_c7edffbac9_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628599332_c7edffbac9_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628599332_c7edffbac9_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628599332_c7edffbac9_track_files, R.array.Shoutcastradio_1628599332_c7edffbac9_track_titles, R.array.Shoutcastradio_1628599332_c7edffbac9_track_descriptions,
				R.array.Shoutcastradio_1628599332_c7edffbac9_track_types, "Shoutcastradio_1628599332_c7edffbac9/radio_playlist_74") },
			{ new Station("Shoutcastradio_1628598438_95614c9d4b", Shoutcastradio_1628598438_95614c9d4b_PlaylistManager.class, Shoutcastradio_1628598438_95614c9d4b_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628598438_95614c9d4b_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628598438_95614c9d4b_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628598438_95614c9d4b_track_files, R.array.Shoutcastradio_1628598438_95614c9d4b_track_titles, R.array.Shoutcastradio_1628598438_95614c9d4b_track_descriptions,
				R.array.Shoutcastradio_1628598438_95614c9d4b_track_types, "Shoutcastradio_1628598438_95614c9d4b/radio_playlist_68") },
			{ new Station("Shoutcastradio_1628592000_0c16a29e3b", Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.class, Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628592000_0c16a29e3b_track_files, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_titles, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_descriptions,
				R.array.Shoutcastradio_1628592000_0c16a29e3b_track_types, "Shoutcastradio_1628592000_0c16a29e3b/radio_playlist_39") },
			{ new Station("Shoutcastradio_1628604830_75d3e3a8a6", Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.class, Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager::setSharedPlaylist,
				Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager::getSharedPlaylist, Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_files, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_titles, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_descriptions,
				R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_types, "Shoutcastradio_1628604830_75d3e3a8a6/radio_playlist_91") },
			{ new Station("Shoutcastradio_1628604320_640a567350", Shoutcastradio_1628604320_640a567350_PlaylistManager.class, Shoutcastradio_1628604320_640a567350_PlaylistManager::setSharedPlaylist,
				Shoutcastradio_1628604320_640a567350_PlaylistManager::getSharedPlaylist, Shoutcastradio_1628604320_640a567350_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628604320_640a567350_track_files, R.array.Shoutcastradio_1628604320_640a567350_track_titles, R.array.Shoutcastradio_1628604320_640a567350_track_descriptions,
				R.array.Shoutcastradio_1628604320_640a567350_track_types, "Shoutcastradio_1628604320_640a567350/radio_playlist_86") },
			{ new Station("Shoutcastradio_1628597145_8c285ea57e", Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.class, Shoutcastradio_1628597145_8c285ea57e_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628597145_8c285ea57e_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628597145_8c285ea57e_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628597145_8c285ea57e_track_files, R.array.Shoutcastradio_1628597145_8c285ea57e_track_titles, R.array.Shoutcastradio_1628597145_8c285ea57e_track_descriptions,
				R.array.Shoutcastradio_1628597145_8c285ea57e_track_types, "Shoutcastradio_1628597145_8c285ea57e/radio_playlist_51") },
			{ new Station("Radio251629", Radio251629_PlaylistManager.class, Radio251629_PlaylistManager::setSharedPlaylist,
				Radio251629_PlaylistManager::getSharedPlaylist, Radio251629_PlaylistManager::getStatus,
				R.array.Radio251629_track_files, R.array.Radio251629_track_titles, R.array.Radio251629_track_descriptions,
				R.array.Radio251629_track_types, "Radio251629/radio_playlist") },
			{ new Station("Shoutcastradio_1628599519_f32beda527", Shoutcastradio_1628599519_f32beda527_PlaylistManager.class, Shoutcastradio_1628599519_f32beda527_PlaylistManager::setCachedPlaylist,
				Shoutcastradio_1628599519_f32beda527_PlaylistManager::getCachedPlaylist, Shoutcastradio_1628599519_f32beda527_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628599519_f32beda527_track_files, R.array.Shoutcastradio_1628599519_f32beda527_track_titles, R.array.Shoutcastradio_1628599519_f32beda527_track_descriptions,
				R.array.Shoutcastradio_1628599519_f32beda527_track_types, "Shoutcastradio_1628599519_f32beda527/radio_playlist") },
			{ new Station("Shoutcastradio_1628599109_4ded5d99dd", Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager.class, Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager::setSharedPlaylist,
				Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager::getSharedPlaylist, Shoutcastradio_1628599109_4ded5d99dd_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628599109_4ded5d99dd_track_files, R.array.Shoutcastradio_1628599109_4ded5d99dd_track_titles, R.array.Shoutcastradio_1628599109_4ded5d99dd_track_descriptions,
				R.array.Shoutcastradio_1628599109_4ded5d99dd_track_types, "Shoutcastradio_1628599109_4ded5d99dd/radio_playlist") },
			{ new Station("Shoutcastradio_1628603724_c8b7ac05e0", Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager.class, Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager::setCurrentPlaylist,
				Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager::getCurrentPlaylist, Shoutcastradio_1628603724_c8b7ac05e0_PlaylistManager::readStatus,
				R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_files, R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_titles, R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_descriptions,
				R.array.Shoutcastradio_1628603724_c8b7ac05e0_track_types, "Shoutcastradio_1628603724_c8b7ac05e0/radio_playlist_83") },
			{ new Station("Shoutcastradio_1628545633_30abf9158d", Shoutcastradio_1628545633_30abf9158d_PlaylistManager.class, Shoutcastradio_1628545633_30abf9158d_PlaylistManager::setLoadedPlaylist,
				Shoutcastradio_1628545633_30abf9158d_PlaylistManager::getLoadedPlaylist, Shoutcastradio_1628545633_30abf9158d_PlaylistManager::getStatus,
				R.array.Shoutcastradio_1628545633_30abf9158d_track_files, R.array.Shoutcastradio_1628545633_30abf9158d_track_titles, R.array.Shoutcastradio_1628545633_30abf9158d_track_descriptions,
				R.array.Shoutcastradio_1628545633_30abf9158d_track_types, "Shoutcastradio_1628545633_30abf9158d/radio_playlist") },
		});
	}

	/**
	 * The row this instance runs for. Every helper below builds names from it.
	 */
	private final Station station;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last assertBroadcasts call, which clears the list.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Kept in a field so tearDown unregisters the same receiver that setUp registered.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	public ModelPlaylistManagerTest(Station station)
	{
		this.station = station;
	}

	@Before
	public void setUp()
	{
		// The current playlist is static and would outlive the test otherwise.
		station.setCurrentPlaylist.accept(null);
		IntentFilter filter = new IntentFilter();
		// A broadcast is filtered out unless the filter holds all of its categories. Adding
		// CATEGORY_DEFAULT lets broadcasts that carry that category through as well as those with
		// none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this station's five broadcast names are registered, so another station's broadcasts
		// never reach the list.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(broadcast(name));
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// Unregistering keeps receivers from piling up across tests. Clearing the static playlist
		// again leaves nothing for the next test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		station.setCurrentPlaylist.accept(null);
	}

	@Test
	public void firstStartExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() throws Exception
	{
		// The screen offers a refresh because the station has network tracks.
		assertTrue(Playlist.isExpandable(app, station.types, station.files));

		// First start: no saved file yet.
		run(loadIntent(ONE_DAY));
		// With no saved file, LOAD sends only PLAYLIST_NOT_LOADED, with STATUS "NOT_FOUND", and
		// the stored status is NOT_FOUND as well.
		assertEquals("NOT_FOUND", assertBroadcasts("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, station.readStatus.apply(app));

		// PLAYLIST_NOT_LOADED makes the screen expand its prototype and save the result. A play
		// asked for meanwhile waits in the audio service and gets the expanded tracks.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// The play names PACKAGE plus the station name as its playlist id, and it carries a
		// PendingIntent for the same LOAD, so the audio service waits for that playlist instead of
		// playing.
		audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, PACKAGE + station.name)
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, loadIntent(ONE_DAY), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// As the screen does, the test puts the prototype into the static slot. EXPAND needs it
		// there, and without it the later test gets ERROR_EXPANDING.
		station.setCurrentPlaylist.accept(prototype());
		// EXPAND with SAVE_AFTER_EXPANDING sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED. The
		// first of the two carries the playlist id.
		run(expandIntent());
		assertEquals(PACKAGE + station.name, assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, station.readStatus.apply(app));
		// EXPAND replaces the prototype in the static slot with the expanded playlist.
		Playlist expanded = station.getCurrentPlaylist.get();
		assertStationTracks(expanded);
		// The waiting play received the expanded list, because the audio service's playlist holds
		// every station track as well.
		assertStationTracks(audio.getPlaylist());
		// The audio service is destroyed before the restart that follows.
		audio.onDestroy();
		// The save wrote fileName() directly under getFilesDir().
		assertTrue(playlistFile().isFile());

		// Next start (a new process): the saved file is loaded while it is less than a day old.
		station.setCurrentPlaylist.accept(null);
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_LOADED");
		// A file younger than the max age reports FRESH, and the static slot then holds a playlist
		// that isSamePlaylist accepts as the one expanded.
		assertEquals(PlaylistStatus.FRESH, station.readStatus.apply(app));
		Playlist loaded = station.getCurrentPlaylist.get();
		assertTrue(loaded.isSamePlaylist(expanded));
		assertStationTracks(loaded);

		// The screen saves its list again when it stops.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName()));
		// SAVE takes only a file name and writes the current static playlist, sending
		// PLAYLIST_SAVED and storing SAVED.
		assertBroadcasts("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, station.readStatus.apply(app));
	}

	@Test
	public void loadAcceptsOnlyFilesWithinTheMaxAgeAndReportsUnreadableOnes() throws Exception
	{
		// The expand-and-save writes a valid file whose timestamp the steps below rewrite. Its two
		// broadcasts are dropped unchecked.
		station.setCurrentPlaylist.accept(prototype());
		run(expandIntent());
		broadcasts.clear();

		// The file is stamped 25 hours ago: 86,400,000 + 3,600,000 ms before now is past the
		// one-day max age. LOAD answers PLAYLIST_NOT_LOADED with STATUS "STALE".
		setSavedTimestamp(System.currentTimeMillis() - ONE_DAY - 3600000L);
		run(loadIntent(ONE_DAY));
		assertEquals("STALE", assertBroadcasts("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, station.readStatus.apply(app));

		// A file stamped in the future is not trusted either.
		setSavedTimestamp(System.currentTimeMillis() + 3600000L);
		// A timestamp one hour ahead of the clock also fails and is stored as STALE.
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.STALE, station.readStatus.apply(app));

		// createLoadIntent's max age 0 accepts any age.
		setSavedTimestamp(0L);
		// With max age 0, even timestamp 0 loads, and the status is FRESH.
		run(loadIntent(0L));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, station.readStatus.apply(app));

		// Once the file holds text that is not JSON, LOAD still answers PLAYLIST_NOT_LOADED, but
		// the stored status becomes ERROR_LOADING.
		Files.write(playlistFile().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.ERROR_LOADING, station.readStatus.apply(app));

		// A LOAD whose FILENAME extra is empty ends in an ERROR broadcast with STATUS
		// "ERROR_LOADING" rather than PLAYLIST_NOT_LOADED.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_LOADING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveWithoutACurrentPlaylistAndCancelledWorkReportErrors()
	{
		// setUp left the static slot null, so EXPAND has nothing to expand and reports
		// ERROR_EXPANDING through ERROR.
		run(expandIntent());
		assertEquals("ERROR_EXPANDING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, station.readStatus.apply(app));

		// SAVE with no current playlist reports ERROR, stores ERROR_SAVING and writes no file.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName()));
		assertBroadcasts("ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, station.readStatus.apply(app));
		assertFalse(playlistFile().exists());

		// CANCEL takes effect at once (onStartCommand), so the queued work that follows on the same
		// service reports itself cancelled, once, and nothing is saved.
		station.setCurrentPlaylist.accept(prototype());
		runAfterCancel(expandIntent());
		// The cancelled expansion sends exactly one ERROR, with STATUS "CANCELLED_EXPANDING", and
		// it saves no file despite SAVE_AFTER_EXPANDING.
		assertEquals("CANCELLED_EXPANDING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, station.readStatus.apply(app));
		assertFalse(playlistFile().exists());

		// No file exists at this point, yet the status is CANCELLED_LOADING, not NOT_FOUND: the
		// cancel decides the outcome of the queued LOAD.
		runAfterCancel(loadIntent(ONE_DAY));
		assertEquals("CANCELLED_LOADING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, station.readStatus.apply(app));
	}

	/** The prototype the station screen hands to its manager before EXPAND. */
	private Playlist prototype()
	{
		// The builder is made from the app context and then filled field by field instead of
		// through addTracks. EXPAND adds the tracks later from the resource arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The key names the playlist, and ownerClassName is the same PACKAGE-plus-station string
		// that the audio play uses as EXTRA_PLAYLIST_ID.
		builder.name = station.key;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Sequential order and repeat OFF keep the expanded tracks in array order, which
		// assertStationTracks relies on.
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = PACKAGE + station.name;
		return builder.build();
	}

	/** Every track of the station's arrays, in order; shipped tracks exist in the assets. */
	private void assertStationTracks(Playlist playlist) throws Exception
	{
		// Only files and titles are compared. Descriptions and types are not read back.
		String[] files = app.getResources().getStringArray(station.files);
		String[] titles = app.getResources().getStringArray(station.titles);
		// The playlist must hold exactly one item per entry of the files array. Each item's uri
		// and title must then match the entry at the same index.
		assertEquals(files.length, playlist.size());
		for (int i = 0; i < files.length; i++)
		{
			AudioItem item = playlist.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(titles[i], item.title);
			// An asset track must open under the playlist's folder and yield at least one byte.
			if (item.isAsset())
			{
				InputStream in = app.getAssets().open(playlist.folder + "/" + item.uri);
				assertTrue(in.read() != -1);
				in.close();
			}
			else
			{
				// A non-asset track must point at the loopback server the tests use. The URI is
				// the assertion message, so a failing row names the track.
				assertTrue(item.uri, item.uri.startsWith("http://127.0.0.1:"));
			}
		}
	}

	private void run(Intent intent)
	{
		// A fresh manager instance handles this one intent synchronously and is then destroyed.
		// Local broadcasts queued on the main looper are delivered by idle().
		Robolectric.buildIntentService(station.manager, intent).create().handleIntent().destroy();
		idle();
	}

	/** CANCEL reaches the service (onStartCommand) before the queued intent is handled. */
	private void runAfterCancel(Intent intent)
	{
		// create() builds the manager without handling anything, which leaves room to deliver
		// CANCEL first.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(station.manager, intent).create();
		// CANCEL goes straight to onStartCommand. handleIntent() afterward runs only the intent
		// the controller was built with.
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		controller.handleIntent().destroy();
		idle();
	}

	private void idle()
	{
		// Delivers queued main-looper work, including local broadcasts, so the list is complete
		// when it is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the broadcasts sent since the last check, in order, and returns the first. */
	private Intent assertBroadcasts(String... names)
	{
		// The full action lists are compared, so an extra broadcast, a missing one or a wrong
		// order fails. For example, assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")
		// expects exactly those two of this station's broadcasts.
		List<String> actual = new ArrayList<String>();
		for (Intent broadcast : broadcasts)
		{
			actual.add(broadcast.getAction());
		}
		List<String> expected = new ArrayList<String>();
		for (String name : names)
		{
			expected.add(broadcast(name));
		}
		assertEquals(expected, actual);
		// Null when nothing arrived, which can only pass when no names were expected.
		Intent first = broadcasts.isEmpty() ? null : broadcasts.get(0);
		// Clearing makes each check cover only what happened since the previous one.
		broadcasts.clear();
		return first;
	}

	private void setSavedTimestamp(long timestamp) throws Exception
	{
		// The file must already exist from an earlier EXPAND or SAVE. Only the top-level
		// "timestamp" field changes, so the file stays parseable and only its age moves.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", timestamp);
		Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Intent loadIntent(long maxAge)
	{
		// The max age is in milliseconds, and as the test shows, 0 accepts a file of any age.
		return intent("LOAD").putExtra(EXTRA + "FILENAME", fileName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expandIntent()
	{
		// Passes the four array resource ids, and with SAVE_AFTER_EXPANDING asks for a save to
		// fileName(). That is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return intent("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", station.files)
			.putExtra(EXTRA + "TITLES_RES_ID", station.titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", station.descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", station.types)
			.putExtra(EXTRA + "FILENAME", fileName())
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent intent(String action)
	{
		// An explicit intent to the station's manager. For a LOAD, the action is PACKAGE + station
		// name + ".PlaylistManager.action.LOAD".
		return new Intent(PACKAGE + station.name + ".PlaylistManager.action." + action, null, app, station.manager);
	}

	private String broadcast(String name)
	{
		// Built on the same scheme as the actions, with ".broadcast." in place of ".action.".
		// setUp registers these names, and assertBroadcasts compares against them.
		return PACKAGE + station.name + ".PlaylistManager.broadcast." + name;
	}

	private String fileName()
	{
		// The station name followed by "_playlist.json". SAVE and LOAD receive it as their
		// FILENAME extra.
		return station.name + "_playlist.json";
	}

	private File playlistFile()
	{
		// The manager is expected to write fileName() directly under getFilesDir().
		// setSavedTimestamp and the existence checks read this path.
		return new File(app.getFilesDir(), fileName());
	}
}
