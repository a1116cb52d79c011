/*
 * Shows a list of radio stations with play, pause and stop controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads. The playlist is either
 * built at once from resource arrays or, when it is expandable, requested from the
 * Radio263444_PlaylistManager service, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes that, so the service fields are usable only in between. A pending auto-play request is
 * consumed by whichever of updateAdapter or the service connection first sees both a playlist and
 * the service. Context menu actions share, download, purge, fetch track info for dialogs, or set a
 * track as a sound after permission steps.
 */
package com.mivorio.dev513556.app519050;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Radio activity: station list with player controls
public class Radio263444 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate before anything reads it; playTrack, the receivers and the purge action read
     * its adapter directly, so they rely on that.
     */
    protected RecyclerView recyclerView;
    /**
     * Tracks the scroll position for saveListPosition and restoreListPosition, which store and
     * restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and both
     * share paths pass it to StationNames.getName when no track text is available.
     */
    int themeColor = -1;
    /**
     * The list shown in the recycler. It is replaced by each list the playlist manager delivers,
     * and by the service's own instance in onServiceConnected when both describe the same
     * playlist, so the activity and service then change one shared object.
     */
    private Playlist playlist;

    /**
     * These two carry the context-menu group and track index across the write-settings screen and
     * the storage permission dialog; -1 in either means nothing is pending, and the paths that end
     * a request reset both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    // Reload or expand the playlist when the activity is restarted.
    private boolean playlistExpandable;
    // Play the first track once both the playlist and the audio service are available.
    private boolean needsPlaylistRefresh;
    // Set while the activity is being recreated for a configuration change.
    private boolean retainingInstance;
    /**
     * The refresh action from the options menu; null until onCreateOptionsMenu runs and whenever
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start it later; it is also saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Local broadcast hub; the three receivers are registered on it in onStart and unregistered in
     * onStop, so they hear nothing while the activity is stopped.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel listeners
     * clear it, and a restored true selects a zero max age when onCreate loads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle; saved in instance state and shown again by onCreate after
     * recreation.
     */
    private String statusText;
    /**
     * Track info dialog content: showTrackInfo fills these on the main thread and onPrepareDialog
     * reads them to show or hide each section; all are saved and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and applied
     * by a posted scrollTo in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; parcelled on save and read back in onCreate, where
     * its presence also selects a zero max age for loading. Cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml with a live stream's URI; a stream whose URI equals this value gets
     * empty stream info instead of a new StreamInfoTask. It is saved and restored with the
     * instance under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    // Read from the podcast preferences in onStart()
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new prompt replaces the text of the one toast instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * The last vibrant swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces this initial value when
     * given a color or when the toolbar theme resolves.
     */
    private int tintColor = -536870913;
    /**
     * Recomputed by applyToolbarColor from tintColor and the toolbar theme's accent.
     */
    private int tintColorDark = -536870913;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True from onServiceConnected until onStop or a disconnect. playTrack binds when it is false,
     * and onStart binds only when neither it nor bindPending is set.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and cleared in onStop, which
     * unbinds if either flag is set, so a bind still in flight is released as well.
     */
    private boolean bindPending = false;
    /**
     * Obtained from the binder's serviceRef in onServiceConnected; null before that and after
     * onDestroy, so uses check it or rely on a check that implies it.
     */
    private AudioService audioService;
    /**
     * Set on connection and cleared in onStop; actions that can work without it fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from the return value of bindService in onStart and set again on connection, so onStop
     * unbinds only a bind that was started.
     */
    private boolean cacheServiceBound;

    /**
     * These flags gate the ringtone, notification and alarm context-menu entries, the per-track
     * share entry and the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private TrackInfoHolder pendingRefresh;
    /**
     * Fetched in onStart and set to null in onStop; the Stopped broadcast looks it up again when
     * needed.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the blinker and progressUpdater act on it once found.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, and
     * updatePlaybackUi uses null as the cue to reload the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created during construction on the main thread, so runnables posted to it from track info
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Index of track to play when playlist is first loaded (or <0 for no auto play).
    private int autoPlayTrack = -1;

    /**
     * Reloads the content ad into contentAdLayout after the base class has done its delayed ad
     * work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the "listening to" text for an item. A title with album "A", artist "B" and year
     * "1999" gives "Title (A, B, 1999)", and a title with only a year gives "Title (1999)". A
     * remote item gets a space and its URI appended. With no title the URI alone is used, and a
     * null item or empty URI gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // An empty description stays empty rather than becoming a bare listening_to sentence, so
        // callers can detect it and fall back to the station name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Maps a RingtoneManager sound type to its display name for the toasts in setRingtoneOrSound;
     * its callers pass only the three types below, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion: a playlist with the name, order and owner below is placed in the
     * manager's static slot, then the EXPAND intent carries the resource array ids. The spinner
     * runs until PlaylistManagerReceiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING, or until
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio263444_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263444/radio_playlist_55";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        // Radio playlist never repeats
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // Set before startService is called, so the static slot already holds this list when the
        // intent is sent.
        Radio263444_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263444_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263444_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263444_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263444_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263444_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old it may be. onCreate and
     * onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 when track info was
     * showing or pending. A PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent(
            "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.LOAD",
            null,
            this,
            Radio263444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263444_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode and read back by getPlaylistOrder and the playlist receiver.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the play order with this precedence: saved PLAYLIST_MODE, then the activity's list,
     * then the service, then SEQUENTIAL. For example, with no saved mode, no list and a service in
     * SHUFFLE, the result is SHUFFLE. A saved name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            order = Playlist.ShuffleMode.valueOf(saved);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a list and a bound service it consumes any auto-play request:
     * autoPlayTrack wins over needsPlaylistRefresh, and the track starts only when the service is
     * stopped, or paused on a different playlist. Without the service the request is kept for
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio263444));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: autoPlayTrack 2 with the service paused on this same playlist
                    // starts nothing, yet the request is still cleared below.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!needsPlaylistRefresh) return;
                else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                // Reached after either branch, so a handled request does not fire again from
                // onServiceConnected.
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service. When the service's list does not match the
     * activity's current one but is the same playlist as the loaded one, the track it is on is
     * selected in the new list; when it is another playlist, the method returns without touching
     * the service. The service's playback state is copied onto the list before setPlaylist.
     */
    private void applyLoadedPlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new list
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is used only if it points at the item the service
                    // reports as current; otherwise the loaded list is searched by item and then
                    // by URI, giving -1 when neither is found or there is no current item.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index in
                    // place.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                loadedList.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply takes the loaded one.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the toolbar items. Shuffle items set the mode and then report unhandled, so the base
     * class also receives them; repeat items go to the base class when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareMessage = "";
                // Share text comes from the service when it has a current track, from the selected
                // list item otherwise, and falls back to the station name when both yield nothing.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String music = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as nothing playing.
                    if (music != null && music.length() > 0 && !music.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, music);
                    }
                    // For a remote item the URI follows the text after a space, or stands alone
                    // when the text is empty.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
            }
            break;

            case R.id.refresh:
                // Saves the scroll position first so updateAdapter can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263444");
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // handled stays false so super.onOptionsItemSelected also sees the item after the mode
            // change.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            default:
                handled = false;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }


    /**
     * Each item's id carries the row position and its group id the action, which
     * onContextItemSelected reads back. Rows outside the list get no menu; a null item gets the
     * generic header and no track info entry, and the ringtone entry also requires isPhone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the row position;
     * an id of -1 and unknown groups go to the base class. The sound actions recheck their flag,
     * then either set the sound now or send the user to the write-settings screen first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_MENU_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsThenSet(CONTEXT_MENU_SET_RINGTONE, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_MENU_SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_MENU_SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsThenSet(CONTEXT_MENU_SET_ALARM_SOUND, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        // A missing list or item shows a toast and no share sheet; an empty
                        // description falls back to the station name.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareMessage = describeItem(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download the track, then play it
                case 11:
                    // Download then play: a PLAY intent for this row, wrapped as a PendingIntent,
                    // is given to the cache service, or to a DOWNLOAD intent with AUTOPLAY when
                    // the service is not bound. A second PendingIntent, carried inside the PLAY
                    // intent, wraps a LOAD intent for the playlist file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps PendingIntent.getService with flags 0
                            // from returning an earlier matching PendingIntent whose extras name a
                            // different track, since extras take no part in that match.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev513556.app519050.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra(
                                    "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            intent.putExtra(
                                "com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263444_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                            }
                            Intent refreshPlaylist = Radio263444_PlaylistManager.createLoadIntent(
                                this,
                                "Radio263444_playlist.json");
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), refreshPlaylist, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio263444");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download the track without playing it
                case 12:
                    // Download without playing: queued through the bound cache service, or sent as
                    // a DOWNLOAD intent with AUTOPLAY false when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the row and log a Play event.
                    playTrack(id);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263444");
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track; auto-play is turned off before the action is sent.
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentTrack && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentTrack && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Purge from the cache
                case 18:
                    // Resets the row's cache progress to 0; when the row is the track being
                    // played, playback is stopped first. The list is redrawn when the row was the
                    // current track or the cache service was bound.
                    if (audioService != null && playlist != null) {
                        boolean purged = false;
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingCurrentTrack && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            purged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            purged = true;
                        }
                        if (purged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                default:
                    // If we didn't handle the context menu item, default to the superclass behavior
                    return super.onContextItemSelected(item);
            }
        } else {
            // If we didn't handle the context menu item, default to the superclass behavior
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the mode to the service and the activity's list, then persists it with commit, which
     * writes synchronously before returning. Loaded and expanded lists take this saved value back
     * in PlaylistManagerReceiver. A non-empty prompt is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by its which argument; cancelling
     * the dialog, for example with back, calls cancelListener instead.
     */
    private void showPermissionDialog(
        String message, 
        DialogInterface.OnClickListener okListener, 
        DialogInterface.OnCancelListener cancelListener) 
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the order on the activity's list and on the service's list, which may be the same
     * object, then saves PLAYLIST_MODE, which getPlaylistOrder reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Creates the toast on first use and afterwards only changes its text, so rapid prompts
     * replace one another.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with a share icon when shareActionEnabled, and
     * removed otherwise. The refresh item is kept only when needRefreshAction, and a spinner
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collapses the refresh item's action view, which startRefreshSpinner expands as the spinner,
     * and drops any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Treats a device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as a phone. Decides whether the ringtone entry appears and whether a ringtone may be
     * set.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage must be mounted for setRingtoneOrSound to proceed.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return isMounted;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions need the
     * Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Tries to set the selected track as a ringtone. That operation requires the WRITE_SETTINGS
     * permission so if the app does not have that permission yet, request it.
     */
    private void requestWriteSettingsThenSet(int menuGroup, int index) {
        // Stored first so onActivityResult can resume the request when the user returns from the
        // settings screen.
        pendingRingtoneType = menuGroup;
        pendingItemIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                // Ok listener
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package URI opens the write-settings page for this app; request
                            // code 50 is matched in onActivityResult.
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // Any answer but OK drops the pending request.
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                // Cancel listener
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. The menu group doubles as the permission
     * request code, so onRequestPermissionsResult maps it back to a sound type. With the
     * permission already held the sound is set now and the pending fields are cleared; otherwise a
     * rationale dialog appears first when the platform asks for one.
     */
    private void setAsSound(int menuGroup, int index) {
        pendingRingtoneType = menuGroup;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        // Ok listener
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingRingtoneType holds the menu group here, so the
                                    // request code matches the cases in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                            Radio263444.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        // Cancel listener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuGroup);
            }
        } else {
            // Menu groups 1 to 3 map to the three RingtoneManager types; other values set nothing.
            switch(menuGroup) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks storage, list, index and stream type in that order and shows a toast naming the first
     * failure. Otherwise SetRingtoneService receives the item, the list's folder and the sound
     * type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Reached for any type on a phone, and for notification or alarm sounds on
                        // other devices; a ringtone on a device that is not a phone gets the wifi
                        // message below.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Unable to set sound type because no external storage is available
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Request codes 1 to 3 are the sound menu groups passed from setAsSound, and a grant sets the
     * pending row as that sound. The pending fields are cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch(requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not consulted;
     * canWriteSettings is checked again, and on success setAsSound continues with the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAsSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info lookup, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Publishes the list through setCurrentPlaylist before starting the SAVE intent that names the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.action.SAVE",
                null,
                this,
                Radio263444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263444_playlist.json");
        Radio263444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been
     * resumed and is covering this one. This may happen because one activity is being started, or
     * one that was previously in the foreground is being destroyed.
     * <p>
     * Derived activities should always call through to the super class implementation of this
     * method.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position and player state whenever the activity leaves the foreground, so
        // updateAdapter can restore the scroll position later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for example in an empty
     * list, in the activity's own preferences. With a list it also stores its playback state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the fields onCreate reads back; the keys here and there must match, including the
     * spelling LastBad7Html. The track info scroll offset is read from the live scroll view when
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the track info dialog and playlist state so it can be restored in onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshSpinning lets a spinner request survive recreation until the new menu item
        // exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263444_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the shared checker this activity and the material theme name.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Parent candidates come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wires the controls and list, restores saved state, then obtains a playlist. When the manager
     * is idle an expandable list is requested from it and any other list is built at once from
     * resource arrays; when the manager is busy the activity waits for its broadcast. Service
     * binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio263444_activity_title);
        // Replaces the music_controls stub with radio_controls; NO_ID keeps the id set inside that
        // layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after inflation because they live in the inflated controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the recycler that adapter changes do not change its own size, so
        // it can skip relaying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }
        // baby records that a track info lookup was pending at save time.
        boolean baby = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            baby = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text again before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        // Auto-play is read from the launching intent only on a fresh start, so recreation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;
        if (!Radio263444_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio263444_track_types, R.array.Radio263444_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing or pending, otherwise 86400000 ms, which
                // is 24 hours.
                loadPlaylist((showingTrackInfo || baby) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio263444/radio_playlist_55";
                // Non-expandable lists are built from the four resource arrays directly, ordered
                // by getPlaylistOrder and with repeat off.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                    this,
                    R.array.Radio263444_track_files,
                    R.array.Radio263444_track_titles,
                    R.array.Radio263444_track_descriptions,
                    R.array.Radio263444_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistOrder();
                // Radio playlist never repeats
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // Shows the list now; with no service bound yet, any auto-play request waits for
                // onServiceConnected.
                updateAdapter();
            }
        } else {
            // The playlist manager is still loading or expanding the playlist.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation the restored
                // values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio263444_track_types, R.array.Radio263444_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner going, or pending until the menu exists, while an expansion is
            // still running.
            if (Radio263444_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mWinMgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the initial tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * True only with a bound service whose list is the same playlist as the activity's; it gates
     * the service receiver, the play and pause buttons, seeking, and the previous and next
     * buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A cache entry counts as present only when the service is bound, the file name is non-empty
     * and the file exists at the service's cache path.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Group ids for the context menu; they must not clash with the literal groups 11 to 19 handled
     * in onContextItemSelected, and groups 1 to 3 also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Row taps play the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio263444");
        }
    }

    /**
     * Selects the row in the activity's list even without a service, then, when both the row's
     * item and the service exist, hands the list to the service and starts PLAY with the track
     * index. The title view is reset so updatePlaybackUi reloads the title. If the service is not
     * bound, the PLAY intent is also used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so a row index with no adapter item starts nothing.
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, onPrepareDialog runs before
     * every showing, and removeDialog discards the instance.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // The info dialog's buttons only clear showingTrackInfo; its content is set in
        // onPrepareDialog.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        // Indeterminate progress shown while the lookup runs; the lookup itself starts in
        // onPrepareDialog.
        case DIALOG_PROGRESS_GETTING_TRACK_INFO:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, but only when a task is
            // recorded.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section, made of heading, divider line and text, is shown only
     * when its field is non-empty. For the progress dialog, the lookup for pendingItem is started
     * each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // The title row is not hidden; an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set text fields
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // lets the saved offset apply.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
            {
                // Live streams start a StreamInfoTask unless their URI equals lastBadHtml, in
                // which case empty info is shown at once. Other items use an asset lookup or a
                // remote lookup.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String badHtml = item.uri;
                        if (isNewBadHtml(badHtml)) {
                            pendingItem = item;
                            Radio263444DownloadListener callback = new Radio263444DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback callback = new Radio263444TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String src = item.uri;
                                // The asset path is the list's folder, or the default folder
                                // without a list, joined to the URI; with a null or empty folder
                                // the bare URI is used. For example folder audio and URI a.mp3
                                // give audio/a.mp3.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !("".equals(folder))) {
                                    src = folder + File.separator + src;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(src);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }

                    }
                } else if (handler != null) {
                    // No item to look up: the progress dialog is removed on a later main-thread
                    // turn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
                break;
        }
    }

    /** The track info helpers: the lookup is over, so nothing waits on its task any more. */
    void restoreLastAudioStatusMessage() {
        infoTask = null;
    }

    /** No item is waiting for track info any more. */
    void scrubTrackInfoDescription() {
        pendingItem = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    void finishLoadingTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * A non-null URI differing from lastBadHtml counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog and
     * fills the dialog fields. With stream info, the title becomes the item title, two line
     * separators and the song title, and the stream section lists status, listeners, peak, maximum
     * and bitrate; for example title Radio and song Tune give Radio, a blank line, Tune. Artist,
     * album and year are cleared, so those sections stay hidden.
     */
    void showTrackInfo(
        final AudioItem item,
        final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String div = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + div + div + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int ids[] = {
                            R.string.metadata_status_online,
                            R.string.metadata_status_offline,
                        };
                        // A nonzero status selects the online string at index 0; zero selects
                        // offline.
                        int id = ids[info.status != 0 ? 0 : 1];
                        shoutcastInfo = getString(id) + div;
                        shoutcastInfo += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + div;
                        shoutcastInfo += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + div;
                        shoutcastInfo += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + div;
                        shoutcastInfo += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String badHtml = item.uri;
                    isNewBadHtml(badHtml);
                }
            });
        }
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is in flight, binds
     * the cache service, registers each receiver not yet registered, and refreshes the playback
     * UI. playerType is re-read on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Pick up preference changes, if any
        playerType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev513556.app519050.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService reports whether the bind started; onStop unbinds only in that case.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup broadcast receivers
        if (audioReceiver == null) {
            // The audio receiver listens for state, text, position, track and error broadcasts;
            // the null check keeps it from being registered twice.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Reconciles cache entries for the list's URIs on a background thread: flags for downloaded
     * files are matched to files on disk, and states are adjusted to what the player is doing. It
     * returns whether anything changed, and onPostExecute then redraws the list on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio263444 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist list = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            boolean recheckAdapter = false;
            if (list != null && cacheService != null) {
                // Queued downloads are resent only over wifi.
                boolean bCanDownload = NetworkState.isWifi();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean curPlaylist = list.isSamePlaylist(player.getPlaylist());
                    // When the player is on another playlist, the empty item matches no row, so no
                    // row counts as current.
                    AudioItem currentItem = curPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    recheckAdapter = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.matches(currentItem);
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // A downloaded entry keeps its flag only while its file exists
                                    // at the cache path. Otherwise it is marked as not downloaded.
                                    if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(key, false);
                                        recheckAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag gets the flag
                                    // when its file exists and drops to NONE when it does not.
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    recheckAdapter = true;
                                }
                                // Make sure we aren't blocked waiting for something
                                CacheItem.CacheState state = cacheItem.state;
                                if (bCanDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!curPlaylist || !current)) {
                                    // A PLAYING or STREAMING row that is not the player's current
                                    // track is set to STOPPED.
                                    cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    recheckAdapter = true;
                                }
                            }
                            // Not an else block, so the current track's state overrides the cache state
                            if (curPlaylist && current) {
                                // The current row takes STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped player leaves its cache state as
                                // set above.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    recheckAdapter = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    recheckAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only file presence is reconciled; rows whose flags already
                    // agree with the disk are skipped with continue.
                    int count = list.size();
                    recheckAdapter = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                recheckAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // False when there is no list or no cache service.
            return recheckAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean recheckAdapter = (Boolean) result;
            if (!isCancelled() && recheckAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters the receivers, and stops the
     * blinker, progress updates and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio263444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        // A bind still in flight is unbound too, since bindService was already called for it.
        if (serviceBound || bindPending) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            // Removes the progress updater posted on the time view and makes the time visible,
            // since the blinker may have left it hidden.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Views are looked up again after the next start; a null trackTitleView also makes
        // updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Non-null while registered; onStart creates and registers them and onStop unregisters them
     * and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current time while playback is paused
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the time text between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows pause while this playlist is playing and play otherwise; playback of another playlist
     * counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means the tint comes from the toolbar theme's text color, and a missing theme
     * attribute keeps the previous tint. tintColorDark starts equal to tintColor and is replaced
     * by ThemeUtils.getAccentColor only when the theme exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        tintColorDark = tintColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }
        // SRC_IN paints the icons wholly in the tint while keeping their shapes.
        ImageView thumbView = (ImageView)findViewById(R.id.play);
        if (thumbView != null) {
            thumbView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        thumbView = (ImageView)findViewById(R.id.pause);
        if (thumbView != null) {
            thumbView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        thumbView = (ImageView)findViewById(R.id.stop);
        if (thumbView != null) {
            thumbView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A vibrant color of -1 leaves the controls' background as it is; color is passed on, and -1
     * there makes applyToolbarColor read the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int color) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * Control clicks. Previous and next move the activity's own selection when the service is not
     * on this playlist, and send the service's previous or next action otherwise. Play hands the
     * list to the service and plays its current index, or 0 without a list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // isPlayingThisPlaylist being true means audioService is non-null here.
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio263444");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                // Toggles against the order resolved by getPlaylistOrder, so a saved preference
                // decides the current state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistOrder();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.next:
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
            }
        }
    }

    /**
     * For an expandable list, returning from the background refreshes the ad and acts on the
     * manager's last status: EXPANDED expands again and SAVED reloads the file with a 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner when the item exists; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only when the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Preparing shows pause, stops blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Redraws the list after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar follows the position when present; the time text is set either way.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(time);
                    seekBar.setProgress(time);
                    setTimeText(timeStr);
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(time);
                    setTimeText(timeStr);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked when a title other than no_track is already shown; for example a stopped
                // service sending Song while Song is shown gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored; ERROR shows its message, when present, as the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns manager broadcasts into list updates. LOADED and EXPANDED adopt the manager's current
     * list with the saved repeat mode and resolved order, pass it through applyLoadedPlaylist and
     * show it; NOT_LOADED starts an expansion; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = true;
                // && binds tighter than ||: shouldPlay is false with no service or with a service
                // on a different playlist, and stays true when the service has no list. It is
                // computed against the old list before that list is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldPlay = false;
                }
                // Repeat mode comes from REPEAT_MODE, defaulting to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode orderMode = getPlaylistOrder();
                Playlist newList = Radio263444_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Every loaded or expanded list takes the saved repeat mode, else OFF,
                    // whatever mode its file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    // A loaded list is saved back right away; an expanded one is not saved here.
                    savePlaylist();
                    // audioService is non-null whenever shouldPlay is true.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes blinking when the adopted list is paused in the service.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode orderMode = getPlaylistOrder();
                Playlist newList = Radio263444_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // An unknown status name makes valueOf throw; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, only when it is on this playlist. The
     * title is reloaded only when trackTitleView is null, a position of -1 shows 0:00, and while
     * playing progressUpdater is posted after 1000 ms with any earlier posting on the time view
     * removed first.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    String timeStr = TimeFormatter.format(seekPosition);
                    setTimeText(timeStr);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the cast expects the binder
            // to be a ServiceBinder for an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // An empty service list takes the activity's list; a same-playlist service list
            // replaces the activity's list and the adapter's, so both sides share one object.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // autoPlayTrack wins over needsPlaylistRefresh, and both are cleared once a track
                // is played so updateAdapter does not start it again. Unlike updateAdapter, this
                // path plays without checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        // Marks the audio service unbound; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches to audio_cache.dat and then merges Radio263444_cache.dat,
            // in that order, before a new CacheSyncTask reconciles the list against it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio263444_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio263444.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingRefresh = null;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Seeking reaches the service only when it is on this playlist; otherwise the listener
            // gets null.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service position once a second while it is playing and stops rescheduling once it
     * is not. It posts on the seek bar when present, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeStr = TimeFormatter.format(seekPosition);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeStr = TimeFormatter.format(seekPosition);
                        setTimeText(timeStr);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
