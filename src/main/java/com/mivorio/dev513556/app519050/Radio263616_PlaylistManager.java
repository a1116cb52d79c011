/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so other components can poll it through the
 * static readStatus and is... helpers. The loaded or expanded playlist is kept in a static field,
 * which is the input for later expand and save requests. A cancel request is handled in
 * onStartCommand on the main thread: it sets volatile flags that the worker checks after loading
 * or building.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263616_PlaylistManager extends IntentService {
private LocalBroadcastManager broadcastManager;
/**
 * Written only through setStatus, which mirrors it to preferences; broadcastError and the
 * not-loaded broadcast copy its name into EXTRA_STATUS.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so it outlives this service instance; it is replaced only after a successful load or
 * expand.
 */
private static Playlist currentPlaylist;
/**
 * Volatile because onStartCommand and onDestroy read or cancel it on the main thread while the
 * worker thread is using it.
 */
private volatile Playlist.PlaylistLoader playlistLoader;

/**
 * Set by a cancel request in onStartCommand, then checked by the worker before expanding and after
 * loading.
 */
private volatile boolean cancelled;
private volatile Playlist.PlaylistBuilder playlistExpander;


public Radio263616_PlaylistManager() {
super("Radio263616_PlaylistManager");
}

/**
 * A max age of 0 turns off the staleness check, so a playlist of any age is accepted; an intent
 * without the extra gets one day instead.
 */
static Intent createLoadIntent(Context context, String filename) {
Intent intent = new Intent(Radio263616_PlaylistManager.ACTION_LOAD,
    null, context, Radio263616_PlaylistManager.class);
intent.putExtra(Radio263616_PlaylistManager.EXTRA_FILENAME, filename);
intent.putExtra(Radio263616_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
return intent;
}

/**
 * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. It sets
 * STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled loader that throws nothing leaves the
 * status as the caller set it; a failed one sets ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
PlaylistStatus tempStatus = PlaylistStatus.ERROR_LOADING;
if (loader != null) {
Playlist newPlaylist = null;
try {
// Published before load starts so that a cancel arriving on the main thread can mark this loader
// cancelled.
this.playlistLoader = loader;
// Taken before loading, so age is measured from when the request began; with max age 86400000 and
// a timestamp 90000000 ms earlier, age exceeds the limit and the result is STALE.
long now = System.currentTimeMillis();
loader.load(this,
filename);
if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
long age = now - this.playlistLoader.timestamp;
// A positive max age rejects playlists that are too old or dated in the future.
if (maxAgeMillis > 0
&& (age < 0 || age > maxAgeMillis)) {
setStatus(PlaylistStatus.STALE);
} else {
newPlaylist = this.playlistLoader.getPlaylist(this);
setStatus(PlaylistStatus.FRESH);
// AudioService is told here; the loaded broadcast is sent later by onHandleIntent.
AudioService.onPlaylistLoaded(newPlaylist);
}
} else if (this.playlistLoader.hasFailed()) {
setStatus(PlaylistStatus.ERROR_LOADING);
}
return newPlaylist;
} catch (FileNotFoundException e) {
// This catch must stay before the IOException one, because FileNotFoundException is a subclass.
tempStatus = PlaylistStatus.NOT_FOUND;
} catch (IOException e) {
e.printStackTrace();
}
// Any other IOException leaves the ERROR_LOADING default set before the try.
setStatus(tempStatus);
}
return null;
}

/**
 * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if the
 * stored text is not a constant name.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = contextWrapper
.getSharedPreferences(
"com.mivorio.dev513556.app519050.Radio263616.PlaylistManager",
Context.MODE_PRIVATE);
if (prefs != null) {
if (prefs.contains("STATUS")) {
status = PlaylistStatus.valueOf(prefs.getString(
"STATUS", PlaylistStatus.UNKNOWN.name()));
}
}
return status;
}

/**
 * Returns the same text as PRIVATE_PREFIX, ending in a dot.
 */
public static String getPrefsName() {
return "com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.";
}

static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}

/**
 * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
 * error broadcast.
 */
private void savePlaylist(Playlist playlist, String filename) {
Playlist.PlaylistLoader saver = null;
if (playlist != null && filename != null && !"".equals(filename)) {
// The SAVING status also stops onDestroy from cancelling this loader, so a save that has started
// is left to finish.
setStatus(PlaylistStatus.SAVING);
this.playlistLoader = saver = new Playlist.PlaylistLoader(
playlist);
if (this.playlistLoader == null) {
return;
}
try {
saver.save(this,
filename);
setStatus(PlaylistStatus.SAVED);
broadcastSaved(filename);
return;
} catch (IOException e) {
e.printStackTrace();
}
}
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}

/**
 * The preference write uses commit, which blocks, so readStatus in another component sees the new
 * value as soon as this returns.
 */
private void setStatus(PlaylistStatus status) {
this.status = status;
writeStatus("STATUS", status);
}

private void broadcastSaved(String filename) {
final Intent intent = new Intent();
intent.setAction(BROADCAST_PLAYLIST_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME, filename);
this.broadcastManager.sendBroadcast(intent);
}

private void writeStatus(String statusKey, PlaylistStatus newStatus) {
SharedPreferences prefs = getSharedPreferences(
"com.mivorio.dev513556.app519050.Radio263616.PlaylistManager",
Context.MODE_PRIVATE);
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString(statusKey,
newStatus.name());
editor.commit();
}
}
}

/**
 * The current status name goes into every error broadcast so receivers can tell which step failed;
 * filename and playlist id are added only when non-null.
 */
private void broadcastError(
String filename, String playlistId) {
final Intent intent = new Intent();
intent.setAction(BROADCAST_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_STATUS, this.status.name());
if (filename != null) {
intent.putExtra(EXTRA_FILENAME, filename);
}
if (playlistId != null) {
intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
}
this.broadcastManager.sendBroadcast(intent);
}

static Playlist getCurrentPlaylist() {
return currentPlaylist;
}

static boolean isExpanding(ContextWrapper contextWrapper) {
return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING is counted as loading as well.
 */
static boolean isLoading(ContextWrapper contextWrapper) {
PlaylistStatus status = readStatus(contextWrapper);
return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSaving(ContextWrapper contextWrapper) {
PlaylistStatus status = readStatus(contextWrapper);
return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

/**
 * Actions and broadcasts share this prefix, while extras use the shorter package-based prefix.
 */
private static final String PRIVATE_PREFIX = "com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.";
public static final String BROADCAST_PLAYLIST_LOADED = PRIVATE_PREFIX + "broadcast.PLAYLIST_LOADED";

public static final String BROADCAST_PLAYLIST_NOT_LOADED = PRIVATE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
public static final String ACTION_LOAD = PRIVATE_PREFIX + "action.LOAD";
public static final String ACTION_CANCEL = PRIVATE_PREFIX + "action.CANCEL";
public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";

public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";

public static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

public static final String BROADCAST_PLAYLIST_EXPANDED = PRIVATE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

public static final String ACTION_EXPAND = PRIVATE_PREFIX + "action.EXPAND";
public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID";

public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID";

public static final String ACTION_SAVE = PRIVATE_PREFIX + "action.SAVE";

public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.PlaylistManager.extra.PLAYLIST_ID";

public static final String BROADCAST_PLAYLIST_SAVED = PRIVATE_PREFIX + "broadcast.PLAYLIST_SAVED";

public static final String BROADCAST_ERROR = PRIVATE_PREFIX + "broadcast.ERROR";

@Override
public void onCreate() {
super.onCreate();
// Must be set before onHandleIntent runs, because every broadcast helper uses it; onCreate runs
// before any intent is delivered.
this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
// Stops a pending or running load when the service is destroyed, except during a save.
if (this.status != PlaylistStatus.SAVING
&& this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
this.playlistExpander.cancel();
}
super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
if (intent != null) {
String action = intent.getAction();
if (ACTION_LOAD.equals(action)) {
setStatus(PlaylistStatus.LOADING);
String filename = intent
.getStringExtra(EXTRA_FILENAME);
// The default of one day applies only when the extra is absent.
long maxAgeMillis = intent.getLongExtra(
EXTRA_MAX_AGE_MILLISECS, 86400000L);
if (filename == null || "".equals(filename)) {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
return;
}
Playlist p = loadPlaylist(filename, maxAgeMillis);
// Cancellation is checked after loading, so a load cancelled partway reports CANCELLED_LOADING and
// overwrites whatever status loadPlaylist set.
if (!this.cancelled
&& (this.playlistLoader == null || !this.playlistLoader.isCancelled())
&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
if (p != null) {
if (p != null) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// Stored before the broadcast, so receivers that call getCurrentPlaylist see the new playlist.
currentPlaylist = p;
broadcastIntent.putExtra(EXTRA_FILENAME, filename);
broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
this.broadcastManager.sendBroadcast(broadcastIntent);
}
} else {
// A null result covers the stale, not-found and error cases; the status that loadPlaylist set
// tells receivers which one it was.
final Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
broadcastIntent.putExtra(EXTRA_FILENAME, filename);
this.broadcastManager.sendBroadcast(broadcastIntent);
}
} else {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
}
} else if (ACTION_EXPAND.equals(action)) {
setStatus(PlaylistStatus.EXPANDING);
// Expanding works on the playlist left by an earlier load or expand; without one it goes straight
// to ERROR_EXPANDING.
Playlist originalPlaylist = currentPlaylist;
if (originalPlaylist != null) {
String originalPlaylistId = originalPlaylist.id;
// All four ids must name string-array resources, because getStringArray throws
// Resources.NotFoundException for an id that does not exist, such as the default 0.
int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
String newPlaylistFilename = intent
.getStringExtra(EXTRA_FILENAME);

// A null filename passes this test, but savePlaylist then rejects it and sets ERROR_SAVING.
boolean savePlaylist = !"".equals(newPlaylistFilename)
&& intent
.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
String[] files = null;
String[] titles = null;
String[] descriptions = null;
String[] trackTypes = null;
Playlist.PlaylistBuilder builder = null;
Resources resources = null;
Playlist newPlaylist = null;
if (this.cancelled) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, originalPlaylistId);
return;
} else {
if (originalPlaylist != null) {
resources = getResources();
if (resources != null) {
// Publishing the builder lets a cancel reach it. It copies the original id and name, so the
// expanded playlist keeps the same id.
this.playlistExpander = builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
if (builder != null) {
files = resources.getStringArray(filesResId);
titles = resources.getStringArray(titlesResId);
descriptions = resources.getStringArray(descriptionsResId);
trackTypes = resources.getStringArray(trackTypesResId);
builder.link = originalPlaylist.link;

builder.imageUrl = originalPlaylist.imageUrl;
builder.description = originalPlaylist.description;
builder.author = originalPlaylist.author;
newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
}
}
}
}
// A cancel that arrives while building takes precedence over a built playlist.
if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, originalPlaylistId);
} else if (newPlaylist != null) {
setStatus(PlaylistStatus.EXPANDED);
AudioService.onPlaylistExpanded(newPlaylist);
if (newPlaylist != null) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
currentPlaylist = newPlaylist;
broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
this.broadcastManager.sendBroadcast(broadcastIntent);
}
// Saving runs on the same worker thread right after expanding, so the status moves from EXPANDED
// to SAVING and then to SAVED or ERROR_SAVING.
if (savePlaylist) {
savePlaylist(newPlaylist, newPlaylistFilename);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, originalPlaylistId);
}
} else {
// Reached when there is no current playlist to expand.
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
}
} else if (ACTION_SAVE.equals(action)) {
setStatus(PlaylistStatus.SAVING);
// Saves the shared current playlist under the given filename; savePlaylist handles a missing
// playlist or filename.
this.savePlaylist(currentPlaylist, intent
.getStringExtra(EXTRA_FILENAME));
} else if (ACTION_CANCEL.equals(action)) {
// Cancellation is handled in onStartCommand.
}
}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {

// Runs on the main thread before the intent is queued, so a cancel can reach the loader or builder
// that the worker is running.
if (intent != null) {
if (ACTION_CANCEL.equals(intent.getAction())) {
this.cancelled = true;
if (this.playlistLoader != null) {
this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
if (this.playlistExpander != null) {
this.playlistExpander.cancel();
}
// The intent is still passed to super below, so it is queued and reaches onHandleIntent, where the
// cancel branch does nothing.
stopSelf();
}
}
return super.onStartCommand(intent, flags, startId);
}

}
