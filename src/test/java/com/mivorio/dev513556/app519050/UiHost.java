package com.mivorio.dev513556.app519050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as the device would, under Robolectric: the launcher Activity, the services the
 * screens bind (AudioService, AudioCacheService) and those they start (playlist managers and the
 * rest), and the stand-in stream server on loopback. Used by the start command (AppStart) and the
 * screen tests (UiStationTest, TrackInfoTest, RingtoneTest).
 */
final class UiHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	private final StandInStreamServer server;
	private int startId;

	UiHost() throws Exception
	{
		server = StandInStreamServer.start(app);
		// MediaPlayer is shadowed: any source is a 60 s track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// bindService hands each screen the binder of the one running service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
	}

	/** Ends playback and the stand-in server. */
	void close()
	{
		try
		{
			audio.get().stopPlayback();
		}
		finally
		{
			server.stop();
		}
	}

	/** The launcher Activity of the manifest, created and shown. */
	ActivityController<? extends Activity> launch() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ComponentName launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.getComponentName();
		return open(new Intent(main).setComponent(launcher));
	}

	/** Starts the Activity an Intent names, shown, with the services it started run. */
	@SuppressWarnings("unchecked")
	ActivityController<? extends Activity> open(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Taps the home screen's row of a station class and opens what the tap started. */
	ActivityController<? extends Activity> openStation(Activity home, Class<?> station) throws Exception
	{
		int index = Arrays.asList(home.getResources().getStringArray(R.array.station_classes)).indexOf(station.getName());
		RecyclerView list = (RecyclerView)home.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		idle();
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Lets the main looper run, and hands each Intent the app started with startService to its
	 * service (the bound ones to their running instance), until none is left. Robolectric lists
	 * bindService's Intents with the started ones: those (no action, or AudioService's START) are
	 * binds, which start no command.
	 */
	void idle() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			boolean bind = intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction());
			if (bind && (cls == AudioService.class || cls == AudioCacheService.class))
			{
				continue;
			}
			if (cls == AudioService.class)
			{
				audio.withIntent(intent).startCommand(0, ++startId);
			}
			else if (cls == AudioCacheService.class)
			{
				cache.withIntent(intent).startCommand(0, ++startId);
			}
			else if (IntentService.class.isAssignableFrom(cls))
			{
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> serviceClass = (Class<? extends IntentService>)cls;
				Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Long-presses a list row and chooses the titleRes item of the context menu it opens. */
	static void chooseFromContextMenu(View row, int titleRes)
	{
		if (!row.performLongClick())
		{
			throw new AssertionError("the row took no long press");
		}
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		String title = row.getContext().getString(titleRes);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			if (title.equals(((MenuItem)menu.getAdapter().getItem(i)).getTitle().toString()))
			{
				menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Waits (10 s at most) for the fetch to end and the track info dialog to show; returns its view. */
	static View awaitTrackInfo() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null)
			{
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the track info dialog never showed");
	}

	/** The text of a view of the track info dialog, which must be shown. */
	static String shownText(View info, int id)
	{
		TextView view = (TextView)info.findViewById(id);
		if (view.getVisibility() != View.VISIBLE)
		{
			throw new AssertionError(info.getResources().getResourceEntryName(id) + " is not shown");
		}
		return view.getText().toString();
	}

	/** The texts a screen shows, top to bottom: its text views and its buttons' descriptions. */
	static List<String> texts(Activity activity)
	{
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			texts.add(((TextView)view).getText().toString());
		}
		else if ((view instanceof ImageView || view instanceof TextView) && view.isClickable() && view.getContentDescription() != null)
		{
			texts.add("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
