/*
 * Drives Radio263463 through UiHost under Robolectric: it opens the station from the launcher,
 * long-presses recycler rows to use the context menu, and checks which sound ends up set, which
 * dialogs and permission requests appear, and whether SetRingtoneService is started. Shadows set
 * the system state (external storage, the storage permission, the write-settings app op and the
 * phone type), and tests change it between steps to steer each branch. The last test runs the
 * service directly against a cache map placed in AudioCacheService and records the local
 * broadcasts it sends. setUp and tearDown restore storage, the permission and the static cache so
 * that no test leaks state into the next.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A track set as ringtone, notification or alarm sound from Radio263463's context menu,
 * through its permission steps and refusals, and SetRingtoneService itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Adapter positions of the station's first two rows: the live stream, which cannot become a
	 * sound, and a bundled asset track.
	 */
	private static final int LIVE_STREAM = 0;
	private static final int ASSET_TRACK = 1;

	private Application app;
	/**
	 * Set by openStation and closed in tearDown; it stays null in a test that never opens the
	 * station, such as the service test.
	 */
	private UiHost host;
	private Radio263463 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The default is mounted storage with write access already granted, so the happy path
		// shows no prompts; the refusal tests flip these.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void ringtoneFromTheContextMenuBecomesTheDefaultRingtone() throws Exception {
		openStation();

		chooseFromContextMenu(ASSET_TRACK, R.string.audio_context_menu_ringtone);
		// The default is read only after host.idle, which the test relies on to finish the work
		// that the menu choice started.
		host.idle();

		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		ContentValues row = mediaStoreRow(ringtone);
		// The default ringtone uri has to resolve to a media-store row flagged as a ringtone whose
		// file is a byte-for-byte copy of the asset, stored in a folder named after
		// DIRECTORY_RINGTONES.
		assertEquals("1", row.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
		assertArrayEquals(assetBytes("audio/sample_track.mp3"), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void permissionStepsLeadThroughTheSettingsScreenAndTheStorageRequest() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the activity see no write-settings access, and the rationale flag
		// makes the storage explanation appear as well, so both prompts are shown in order.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		openStation();
		ShadowActivity shadowActivity = shadowOf(activity);

		// Without write-settings access a dialog explains it and opens this app's settings page.
		chooseFromContextMenu(ASSET_TRACK, R.string.audio_context_menu_notification_sound);
		// clickPositive first checks the dialog's message, so this step also confirms which
		// explanation is shown.
		clickPositive(app.getString(R.string.write_settings_permission_request));
		Intent settings = shadowActivity.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// Back from settings with access granted, the storage rationale comes next, then the request.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The settings screen's result is delivered only after access is switched on, so the
		// activity moves on to the storage step instead of asking again.
		shadowActivity.receiveResult(settings, Activity.RESULT_OK, null);
		clickPositive(app.getString(R.string.file_save_permission_request));
		ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Nothing may start while the storage request is still unanswered.
		assertNull(startedSetRingtoneService());

		// The granted answer starts SetRingtoneService for the notification sound of that track.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent started = startedSetRingtoneService();
		// The notification type chosen in the menu has to survive the whole detour through
		// settings and the permission request.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
		AudioItem item = started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
		assertTrue(item.isAsset());
	}

	@Test
	public void refusalsShowTheirToastAndStartNothing() throws Exception {
		openStation();

		chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_ringtone);
		// The live stream is refused with a toast that names the sound type, before any permission
		// step.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(startedSetRingtoneService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, an alarm sound is refused the same way.
		chooseFromContextMenu(ASSET_TRACK, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(startedSetRingtoneService());
		// Storage is restored so that the next part reaches the permission request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Without telephony the menu offers no ringtone, and a ringtone request whose storage
		// answer arrives after telephony is gone is refused.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseFromContextMenu(ASSET_TRACK, R.string.audio_context_menu_ringtone);
		// The pending request is captured before telephony is removed, so its answer can be
		// delivered after the change.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenuTitles(ASSET_TRACK).contains(app.getString(R.string.audio_context_menu_ringtone)));
		// The reopened menu is closed before the answer is delivered.
		dismissContextMenu();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(startedSetRingtoneService());
	}

	@Test
	public void serviceCopiesACachedTrackAndReportsATrackWithoutAFile() throws IOException {
		String uri = "http://127.0.0.1/files/cached_track.mp3";
		// setFileName and setCached mark the uri as cached, and getPath gives the file the service
		// will look for; five known bytes are written there to compare with the copy.
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFileName(uri, "cached_track.mp3");
		cache.setCached(uri, true);
		File cached = new File(cache.getPath(uri));
		cached.getParentFile().mkdirs();
		byte[] bytes = {1, 2, 3, 4, 5};
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(bytes);
		}
		// Registered statically under this name so the service finds it; tearDown clears it again.
		AudioCacheService.putCache("audio_cache.dat", cache);
		// Registered before both calls so that each broadcast is recorded in the order it is sent.
		List<String> broadcasts = recordBroadcasts();

		setSound(new AudioItem(AudioItem.Type.REMOTE_FILE, uri, "Cached", ""), RingtoneManager.TYPE_NOTIFICATION);
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		File copy = new File(mediaStoreRow(notification).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		// This uri has no cache entry or file, so the alarm stays unset and the service sends
		// ERROR instead of RINGTONE_SET.
		setSound(new AudioItem(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1/files/other.mp3", "Other", ""), RingtoneManager.TYPE_ALARM);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
	}

	/**
	 * Opens the station from the launcher as the user does, with its sound actions switched on
	 * (all 94 stations ship them off).
	 */
	private void openStation() throws Exception {
		host = new UiHost();
		Activity home = host.launch().get();
		activity = (Radio263463) host.openStation(home, Radio263463.class).get();
		// The fields are set by name through reflection, so renaming them in the activity breaks
		// these tests at run time, not at compile time.
		ReflectionHelpers.setField(activity, "ringtoneSupported", true);
		ReflectionHelpers.setField(activity, "notificationSupported", true);
		ReflectionHelpers.setField(activity, "alarmSupported", true);
	}

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
		// The cache maps are static: none is left for the next test.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	private static void layout(View view) {
		// A fixed 480x800 measure and layout makes the RecyclerView bind its rows; without it
		// findViewHolderForAdapterPosition returns null.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** Long-presses the row, which opens the station's context menu as a dialog. */
	private ListView openContextMenu(int position) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		layout(recycler);
		View row = recycler.findViewHolderForAdapterPosition(position).itemView;
		assertTrue(row.performLongClick());
		// Idling the main looper shows the dialog that the long press posted, so getLatestDialog
		// returns the menu.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// The context menu is a framework AlertDialog, unlike the support AlertDialog that
		// clickPositive expects for permission explanations.
		return ((android.app.AlertDialog) menu).getListView();
	}

	private List<String> contextMenuTitles(int position) {
		ListView list = openContextMenu(position);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is the MenuItem behind a row, so its title is what the user sees.
			titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	private void dismissContextMenu() {
		ShadowDialog.getLatestDialog().dismiss();
		// The menu is closed and the looper idled so that later steps do not run against an open
		// menu.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void chooseFromContextMenu(int position, int titleRes) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		layout(recycler);
		// UiHost performs the long press and selects the item whose title matches the resource.
		UiHost.chooseFromContextMenu(recycler.findViewHolderForAdapterPosition(position).itemView, titleRes);
	}

	private void clickPositive(String message) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedSetRingtoneService() {
		Intent intent;
		// getNextStartedService removes entries as it reads them, so each call drains the queue up
		// to the first SetRingtoneService start; null means none was started since the previous
		// drain.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "audio");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// onHandleIntent runs synchronously on the test thread, and the idle afterwards delivers
		// the local broadcasts, which LocalBroadcastManager posts to the main looper.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> recordBroadcasts() {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only actions are recorded, in the order they arrive, so tests can compare
				// against an ordered list.
				actions.add(intent.getAction());
			}
		}, filter);
		return actions;
	}

	/** The media-store row behind a sound uri. */
	private ContentValues mediaStoreRow(Uri uri) {
		// A missing default fails here instead of at the query.
		assertNotNull(uri);
		try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			ContentValues row = new ContentValues();
			// Only the first row is copied, and the try block closes the cursor before the values
			// are returned.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			return row;
		}
	}

	private byte[] assetBytes(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}
}
