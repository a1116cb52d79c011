/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding and
 * saving through the Radio263608_PlaylistManager service. The playlist comes either straight from
 * resource arrays or from the manager, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Playback changes come back as local broadcasts in AudioServiceReceiver,
 * which updates the title, time, seek bar and buttons only while the service plays this activity's
 * playlist. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service references are only meaningful between a connection callback and the
 * next onStop. Context menu groups select actions for a row, and the track info lookup runs
 * through dialogs 3 and 2, async tasks and nested callbacks that write the trackInfo fields the
 * result dialog reads.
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

/**
 * Activity that is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so refreshPlaylistView passes this three times when
 * it builds the adapter. Most UI updates are gated on isPlayingOwnPlaylist, so another playlist
 * playing in the shared service leaves this screen's controls alone.
 */
public class Radio263608 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assumed non-null after onCreate: playTrack, the receivers and several menu cases call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState and restoreListScroll can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Index into StationNames; -1 means unset, and onCreate replaces it with
     * StationNames.getDefaultIndex. Share text falls back to the station name at this index.
     */
    int themeId = -1;
    /**
     * Ringtone kind waiting on a permission step, coded 1, 2 or 3 like the context menu groups; -1
     * means nothing is pending. It doubles as the request code of the storage permission request.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row the pending ringtone applies to; set together with pendingRingtoneType and
     * reset to -1 together with it after every outcome.
     */
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;

    /**
     * Color applied to the play, pause and stop icons and the title and time text;
     * applyToolbarTint overwrites this starting value.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Derived from tintColor through the toolbar theme's accent in applyToolbarTint.
     */
    private int secondaryTintColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop, and it decides
     * whether playTrack has to bind first.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return in onStart, so it is true as soon as the bind request is
     * accepted, before the connection callback has run.
     */
    private boolean cacheServiceBound;
    /**
     * Marks a bindService call that has not yet connected, so onStart does not bind twice; onStop
     * unbinds when this or serviceBound is set.
     */
    private boolean bindPending = false;
    /**
     * Together with the next two flags, gates the ringtone, notification sound and alarm entries
     * in onCreateContextMenu and the matching cases in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the Share entry of the row context menu and its handler.
     */
    private boolean contextShareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar action or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the time view; flipped after each tick so the view
     * alternates.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Null whenever not registered; onStart registers a new one and onStop unregisters it and sets
     * the field back to null, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; track info
     * results use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready; read from the launch
     * intent only on a fresh start and reset to -1 after use, so a reconnect or rotation does not
     * play it again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to play row 0 when no specific index was given; consumed by the same two places as
     * autoPlayTrackIndex.
     */
    private boolean pendingAutoPlay;
    /**
     * These six strings are the contents of the track info result dialog; they are filled by
     * showTrackInfo or the nested callbacks and carried across recreation in the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the result dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the result dialog's scroll view, restored by a posted scrollTo after the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; a non-null value in saved state tells onCreate a lookup
     * was in progress, which makes it request the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled by onDestroy and by cancelling the progress dialog, and
     * cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the result dialog is meant to be on screen; both of its dismiss paths set it back
     * to false.
     */
    boolean showingTrackInfo;
    /**
     * Value StreamInfoCallback.onError stores for certain error codes; isNewHtml compares item
     * URIs with it to skip a repeat stream lookup. Volatile so a write made on any thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; decides
     * between the load path and the direct build in onCreate, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh action item, or null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, so
     * code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Cleared in onStop on unbind, since unbinding does not call onServiceDisconnected.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoHolder cacheConnectionState;

    /**
     * On connection, grabs the service, refreshes the now-playing UI, then reconciles this
     * activity's playlist with whatever the service holds before running any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can return null, which is why the following steps test audioService
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            // When the service is paused on this playlist the blinker is stopped so the time stays
            // steady instead of flashing.
            if (audioService != null && isPlayingOwnPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.stop();
                }
            }

            // Connect a waiting playlist to the service and start playing if requested
            if (null != playlist && null != audioService) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced by ours without starting
                // playback.
                if (null == playingPlaylist || 0 == playingPlaylist.size()) {
                    // Service isn't playing a playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // Service is playing our playlist
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // Autoplay runs here only if it was not already consumed by refreshPlaylistView;
                // playTrack hands our playlist to the service, so it also runs when the service
                // held a different playlist. Example: AutoPlayTrack 2 calls playTrack(2) and
                // resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference, and calls on it
            // later rely on the service object still answering.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: stores the service, then calls switchCache with the shared cache file name
     * before mergeCache with this station's own file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263608_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the binding so no stale connection state survives a
            // disconnect.
            cacheConnectionState = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; nothing happens while
     * the view has not been looked up yet.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingOwnPlaylist() ? audioService : null;
        }
    };
    /**
     * Repaints the time, and the seek bar when present, from the service's position, then reposts
     * itself every 1000 ms while the service is playing; once playback stops, the chain ends after
     * one last repaint.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService)                           return;

            if (null != seekBar) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time reads "0:00".
                if (-1 != position) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    final int delayMillis = 1000;
                    // With a seek bar the chain runs on the seek bar's queue, otherwise on the
                    // time view's.
                    seekBar.postDelayed(this, delayMillis);
                }
            } else {
                int position = audioService.getPosition();
                if (-1 != position) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    final int delayMillis = 1000;
                    currentTimeView.postDelayed(this, delayMillis);
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist row's cache entry with files on disk, the
     * network and the service's playback, returning true when any entry changed so onPostExecute
     * redraws the list. Its activity field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio263608 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Reads the activity's playlist and service fields directly from the worker thread;
            // rows are fetched by index on every pass through the loop.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (null != currentPlaylist && null != activity.audioCacheService) {
                // Network status is taken once per run, so a change during the loop does not
                // affect this pass.
                final boolean onWifi = NetworkState.isWifi();
                final boolean onNetwork = NetworkState.isConnected();
                if (null != activity.audioService) {
                    // The service's current item only counts when the service plays this same
                    // playlist; otherwise AudioItem.empty() is what each row is compared with.
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each row, so onStop's cancel stops the
                        // pass between rows.
                        if (isCancelled())                      break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)                       continue;

                        String uri = item.uri;
                        boolean matchCurrent = item.matches(currentItem);
                        if (activity.audioCacheService.isCached(uri)) {
                            // Sync downloaded state
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached flag survives only on Wi-Fi with the file present; for
                            // example a cached row checked while on mobile data gets setCached
                            // false even if its file exists.
                            if (cacheItem.cached) {
                                if (!(onWifi && activity.isLocalFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Sync download queue state
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are queued again with the service whenever there is a
                            // network, but only for downloadable items that are not live streams;
                            // this does not set modified.
                            if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !matchCurrent)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Sync playback state
                        if (playlistMatches && matchCurrent) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playbackState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setState(uri, playbackState);
                            modified = true;
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())                      break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)                       continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (onWifi && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    // Nothing to change for a flagged entry whose file is present
                                    // on Wi-Fi, so the row is skipped before modified is set.
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Entries that are neither flagged nor DOWNLOADED are left as
                                    // they are.
                                    continue;
                                }
                                if (onWifi && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone; a finished one redraws all rows only if the
            // pass changed something.
            if (isCancelled())                  return;
            if (result && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's cache path for it exists.
     */
    private boolean isLocalFileAvailable(String localPath) {
        return null != audioCacheService
                && null != localPath
                && localPath.length() > 0
                && new File(audioCacheService.getCachePath(localPath)).exists();
    }

    /**
     * Starts playback of one row: moves the local current index, checks through the adapter that
     * the row exists, hands the playlist to the service and sends it a play intent carrying
     * TRACK_INDEX. Nothing happens when the adapter has no item at that index or the service is
     * not connected.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (null == item)
            return;

        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes updateNowPlayingUi look it up again and write
            // the service's now-playing text into it.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind; the UI is then refreshed
            // by the connection callback.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Repaints the title, time and buttons from the service, only when the service is playing this
     * activity's playlist.
     */
    private void updateNowPlayingUi() {
        if (null == audioService)                           return;
        if (!isPlayingOwnPlaylist())                        return;

        if (audioService.hasCurrentTrack()) {
            // The title is only written when the view reference was cleared, as playTrack does;
            // otherwise the now-playing broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            if (-1 != position) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && null != currentTimeView) {
                final int delayMillis = 1000;
                // Removing before posting keeps a single progressUpdater chain running even when
                // this is called repeatedly.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, delayMillis);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the text in statusText, which is saved with the instance state and compared with
     * no_track by the receiver, then writes it into the lazily looked-up title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up on first use, so calls made before the controls are inflated or after
     * onStop only try again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, read through
     * Settings.System.canWrite; older releases grant it with the app and return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows an OK/Cancel prompt; both buttons go to acceptListener, which tells them apart by its
     * which argument, and back or outside touches go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener acceptListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, acceptListener)
                .setNegativeButton(android.R.string.cancel, acceptListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets a ringtone once storage write permission is present, asking for it first when missing.
     * The request code is the ringtone kind, so onRequestPermissionsResult can map 1, 2 or 3 back
     * to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is made only after the
            // user accepts the explanation; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio263608.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
                // Pending values stay set here because the permission callback still needs the row
                // position.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            // setRingtone will be called in onRequestPermissionsResult
            return;
        }

        // Example: kind 2 becomes RingtoneManager.TYPE_NOTIFICATION; an unknown kind sets nothing
        // and the pending values are still cleared.
        switch (ringtoneType) {
            case 1: // Ringtone
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification sound
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm sound
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Used when WRITE_SETTINGS is missing: stores the pending request, explains, and on OK opens
     * the system screen for this app's package with request code 50, which onActivityResult checks
     * before resuming.
     */
    private void setRingtoneWithPermissionRequest(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev513556.app519050");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no cellular radio; with no telephony service at all
     * the method answers true.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephony) {
            // Service is unavailable - assume we can set a ringtone
            return true;
        }
        int phoneType = telephony.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at a valid index, not a live
     * stream, and a cellular radio when the type is a ringtone. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type. Example: on a device without a
     * radio, a notification sound proceeds but a ringtone shows unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (null != playlist) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (null != item) {
                if (!item.type.isLiveStream()) {
                    if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a RingtoneManager type, not the 1 to 3 kind codes; any other value throws
     * IllegalArgumentException, so callers only pass the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(ringtoneTypeResId);
    }

    /**
     * Lower-cases the fixed word and appends "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id,
     * the way onCreateContextMenu adds them. An id of -1 or an unknown group goes to super;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (-1 != position) {
            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    // When settings may already be written, the flow goes straight to the storage
                    // permission step; otherwise the WRITE_SETTINGS prompt comes first and
                    // onActivityResult resumes it.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            setRingtoneWithPermissionRequest(1, position);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            setRingtoneWithPermissionRequest(2, position);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            setRingtoneWithPermissionRequest(3, position);
                        }
                    }
                    break;
                case 4: // Share item
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // getNowPlayingText returns an empty string when the item has
                                // neither title nor URI, which is when the station name is used
                                // instead.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String stationName = StationNames.getName(Radio263608.this, themeId);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // trackInfoItem to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_SEARCHING);
                        }
                    }
                    break;
                // Downloads a row and plays it afterwards: a PLAY intent with the row index,
                // playlist id, manager prefix and title is wrapped in a PendingIntent that the
                // cache side receives with the download. Only downloadable rows that are not live
                // streams qualify.
                case 11: // Cache audio item and play
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent loadIntent;
                                // Two separate RequestCodes.next values keep the play and load
                                // PendingIntents from being treated as the same intent.
                                int intentRequestCode = RequestCodes.next();
                                Playlist ownerPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, Radio263608.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                if (null != ownerPlaylist) {
                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", ownerPlaylist.id);
                                }
                                String managerPrefix = Radio263608_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                }
                                // A PendingIntent that loads this station's playlist file through
                                // the manager travels inside the play intent as an extra.
                                loadIntent = Radio263608_PlaylistManager.createLoadIntent(Radio263608.this, "Radio263608_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(Radio263608.this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(Radio263608.this, intentRequestCode, playIntent, 0);
                                if (null != playPendingIntent) {
                                    // A bound cache service gets the call directly; otherwise the
                                    // service is started with a DOWNLOAD intent that carries
                                    // AUTOPLAY true and the play PendingIntent.
                                    if (null != audioCacheService) {
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(startIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    // Play is logged only when a download was actually requested.
                                    Analytics.logEvent("Radio", "Play", "Radio263608");
                                } else {
                                    Toast.makeText(Radio263608.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without playback; unbound, the service is started with
                // AUTOPLAY false.
                case 12: // Cache audio item
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (null == audioCacheService) {
                                    Intent startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                } else {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Unqueue audio item
                    // Cancelling needs the bound cache service; otherwise the choice does nothing.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem song = playlist.getItem(position);
                        if (null != song) {
                            audioCacheService.cancelDownload(song.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263608");
                    break;
                case 16: // Pause
                    // Pause is only sent when the service plays this playlist and the row is its
                    // current one, so pausing another row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    // Stop follows the same rule as pause: only for the current row of this
                    // playlist in the service.
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 18: // Play cached
                    // For the row now playing from this playlist, playback is stopped and its
                    // stored progress reset to 0; for any other row only the progress is reset,
                    // and only with a bound cache service. The list is redrawn when either
                    // happened.
                    if (null != audioService && null != playlist) {
                        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = playlistMatches && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                playable = true;
                            }
                        }
                        if (playable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete cached
                    // Deletes the row's cached copy, through the bound service or by starting the
                    // service with a DELETE intent.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            if (null == audioCacheService) {
                                Intent startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent screen can be reached, using the
        // "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in order: inflate controls, wire buttons, seek bar and list, restore saved
     * state, read the launch extras, then obtain the playlist by one of three paths before ads,
     * rotation and tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263608_activity_title);

        boolean showTrackInfo = false;

        // The stub is swapped for the radio controls layout; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();
            if (null == inflated) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout, so a missing one just gets no listener.
        playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list is set up unguarded, so the layout has to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = StationNames.getDefaultIndex(Radio263608.this);

        // Restores state written by onSaveInstanceState; the keys here must stay identical to the
        // ones written there.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was under way, which later forces a fresh playlist load
            // with max age 0.
            if (null != trackInfoItem)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writing the restored text puts the title back before the service reconnects.
            if (null != statusText)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so a recreated activity does not autoplay a
        // second time.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading, no new load starts and the result arrives through
        // PlaylistManagerReceiver; on a fresh start the refresh item's visibility is still
        // decided, and an expansion in progress restarts the animation.
        if (Radio263608_PlaylistManager.isLoading(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio263608_track_types,
                        R.array.Radio263608_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio263608_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263608_track_types,
                    R.array.Radio263608_track_files);
            // An expandable playlist is requested from the saved JSON file with a max age of
            // 86,400,000 ms, 24 hours; a pending or visible track info dialog passes 0 instead.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000;
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio263608.this);
                builder.name = "Radio263608/radio_playlist_82";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Radio263608.this,
                        R.array.Radio263608_track_files,
                        R.array.Radio263608_track_titles,
                        R.array.Radio263608_track_descriptions,
                        R.array.Radio263608_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTint take its colors from the toolbar theme until a swatch arrives.
        applyToolbarTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when the base class asks for a delayed load.
        super.onDelayedAdLoad();
        // Load the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running lookup, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (null != titleBlinker)
            titleBlinker.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list scroll and playback state to preferences each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info dialog state and menu flags so onCreate can rebuild them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != trackInfoItem)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only taken while the dialog is showing; otherwise no value is
        // written and onCreate reads the default of 0.
        if (showingTrackInfo) {
            // Save track info scroll position
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers three local receivers and repaints; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType prefPlayerType = PodcastPreferences.getPlayerType(this);
        if (prefPlayerType != playerType) {
            playerType = prefPlayerType;
        }
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // The START intent with a PLAYER_TYPE extra is used only to bind; bindPending blocks a
        // second bind until the connection arrives or onStop runs.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, which onStop
        // resets, so no receiver is registered twice.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (null == playlistManagerReceiver) {
            // These five playlist manager actions are the ones PlaylistManagerReceiver tells
            // apart.
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this returns early; the connection callback repeats the
        // call.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out unless the manager is already saving.
        if (playlistExpandable && !Radio263608_PlaylistManager.isSaving(this))
            savePlaylist();

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, then both flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Unbinding does not call onServiceDisconnected, so the reference is cleared here.
            audioCacheService = null;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress chain posted on the time view.
        if (null != currentTimeView)
            currentTimeView.removeCallbacks(progressUpdater);

        // The view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The refresh animation is collapsed; startProgressWhenReady is cleared with it.
        stopRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences() {
        // The repeat and shuffle settings are stored here under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies playback broadcasts from the service to this screen, ignoring all of them while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio263608.this.isPlayingOwnPlaylist()) return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: shows the service's title, the pause button and a blinking time,
                    // and zeroes the progress before playback begins.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != titleBlinker && null != currentTimeView) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (null != titleBlinker && null != currentTimeView) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the play button returns and the time stops blinking but stays
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != titleBlinker) {
                            titleBlinker.stop();
                        }
                        if (null != currentTimeView) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: progress and time are zeroed, the play button returns, the time
                    // blinks, and the title is blanked unless it already reads no_track.
                    case Stopped:
                        if (null == seekBar)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != titleBlinker && null != currentTimeView) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                int offset;
                if (null != seekBar) {
                    offset = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.format(offset));
                } else {
                    offset = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(offset));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title does not already read no_track, so a stopped player shows
                // no stale title.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else {
                    if (null != audioService
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != statusText
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title with their message; a broadcast
                // without a message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing saved file triggers an expansion, and errors end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is pointed at the new
                // playlist only if it has none or holds the old one.
                boolean autoplay = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // valueOf throws if the saved REPEAT_MODE names no RepeatMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio263608_PlaylistManager.getCurrentPlaylist();

                // A loaded playlist gets the saved repeat mode, else OFF, and the shuffle from
                // getShuffleMode. The service is pointed at it, the list redrawn and the playlist
                // saved.
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync before the redraw so the new rows show the service's current index and
                    // state.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (null != audioService && isPlayingOwnPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio263608_PlaylistManager.getCurrentPlaylist();

                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation ends even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws for a STATUS value that names no PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load this station's JSON file, telling it the largest acceptable age in
     * milliseconds; the result comes back as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.LOAD", null, this, Radio263608_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263608_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores a playlist built without addTracks as the manager's current playlist, then sends
     * EXPAND with the four resource array ids, asking the manager to save the result; the refresh
     * animation runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263608_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263608/radio_playlist_82";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist offlinePlaylist = builder.build();
        Radio263608_PlaylistManager.setCurrentPlaylist(offlinePlaylist);
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263608_track_files);
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263608_track_titles);
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263608_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263608_track_types);
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263608_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * The manager saves the playlist it holds, so this activity's playlist has to be handed over
     * before the SAVE intent starts it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263608.PlaylistManager.action.SAVE", null, this, Radio263608_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263608_playlist.json");
        Radio263608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Installs or updates the adapter, restores the scroll, then runs a pending autoplay if the
     * service is free for it.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView)                           return;

        if (null == recyclerView.getAdapter()) {
            // Set up the adapter for the first time
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio263608));
        } else {
            // Update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (null != playlist && null != audioService) {
            if (autoPlayTrackIndex >= 0) {
                boolean playListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped or paused on another playlist;
                // otherwise the request is dropped. Example: the service playing any playlist
                // means autoPlayTrackIndex is reset without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatches)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE preference, then the playlist, then the service,
     * then SEQUENTIAL. A saved value naming no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (null != saved) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; without a service playlist the new
        // one is handed over directly.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // Reaching the index logic needs a service playlist that fails matches against the
                // old playlist but isSamePlaylist with the new one; one that is a different list
                // makes the method return without handing anything over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only when it points at the service's current
                    // item; otherwise the item is searched in the new playlist by identity, then
                    // by URI. Example: service index -1 with its current item's URI at row 6 of
                    // the new list gives index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show the same
                // playing or paused mark.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(firstPos);
        }
    }

    /**
     * Writes the first fully visible row, and with a playlist its playback state name and current
     * index, into this activity's private preferences.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and 0 is stored instead.
            if (firstPos == RecyclerView.NO_POSITION)
                firstPos = 0;
            android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is either forced into the toolbar with its icon or removed; refresh is kept only when
     * refreshNeeded is set and starts its animation if one was requested before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (null != actionItem) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != actionItem) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar and overflow items; the shuffle cases leave isHandled false, so their return
     * value comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll is saved first so the list returns to the same row after the expanded
                // playlist is shown.
                saveListState();
                expandPlaylist();
                isHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263608");
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text wrapped in listening_to,
                // followed by a shareable URI; example: text "Song" with a shareable URI "u" gives
                // listening_to("Song") then " u". Without a current track the playlist's current
                // row is used, and with no text at all the station name.
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (null != playerTitle && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, playerTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    String stationName = StationNames.getName(Radio263608.this, themeId);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.goto_current_track:
                // The menu answer is only a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * When an expandable playlist's screen comes back, the ad is refreshed and the playlist
     * requested again: expanded status expands again, saved status loads with a 24-hour max age,
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263608_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Called when the user taps a list item
        if (position < 0)
            return;
        // playTrack does nothing when the adapter has no item for the row.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263608");
    }

    /**
     * Adds entries with the action as group id and the row as item id, matching
     * onContextItemSelected; track info needs a non-null row, and the ringtone entry also needs a
     * cellular radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // Indeterminate progress shown while a lookup runs; cancelling it cancels the task and
            // forgets the item, but only if a task exists.
            case DIALOG_TRACK_INFO_SEARCHING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_SEARCHING);
                        }
                    }
                });
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; both dismiss paths clear showingTrackInfo.
            case DIALOG_TRACK_INFO_RESULT: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Starts the lookup each time dialog 3 is shown: live streams through StreamInfoTask,
            // assets through AssetInfoTask, anything else through RemoteTrackInfoTask.
            case DIALOG_TRACK_INFO_SEARCHING: {
                AudioItem item = trackInfoItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml is not fetched again; its dialog
                        // is shown at once with StreamInfo.empty().
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetSource = item.uri;
                                // Asset paths are prefixed with the playlist folder, or the
                                // default folder without a playlist; for example folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                String packagePath = null != playlist ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (null != packagePath && !"".equals(packagePath))
                                    assetSource = packagePath + "/" + assetSource;
                                AssetFileDescriptor assetFd = getAssets().openFd(assetSource);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The error dialog is posted instead of shown inline, so removing
                                // dialog 3 happens after the current showDialog call returns.
                                if (null != handler)
                                    handler.post(new AssetErrorRunnable(this, item));
                            }

                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up; the posted runnable removes
                    // dialog 3 and shows a toast.
                    if (null != handler)
                        handler.post(new ClearTrackInfoRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO_RESULT: {
                // Fills the result dialog; each section is shown with its text when the field is
                // non-empty and hidden otherwise, and an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != titleTextView) {
                        titleTextView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (null != artistLine)
                            artistLine.setVisibility(View.VISIBLE);
                        if (null != artistTextView) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading)
                            artistHeading.setVisibility(View.GONE);
                        if (null != artistLine)
                            artistLine.setVisibility(View.GONE);
                        if (null != artistTextView)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (null != albumLine)
                            albumLine.setVisibility(View.VISIBLE);
                        if (null != albumTextView) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading)
                            albumHeading.setVisibility(View.GONE);
                        if (null != albumLine)
                            albumLine.setVisibility(View.GONE);
                        if (null != albumTextView)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (null != yearLine)
                            yearLine.setVisibility(View.VISIBLE);
                        if (null != yearTextView) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading)
                            yearHeading.setVisibility(View.GONE);
                        if (null != yearLine)
                            yearLine.setVisibility(View.GONE);
                        if (null != yearTextView)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (null != shoutcastLine)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (null != shoutcastTextView) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (null != shoutcastLine)
                            shoutcastLine.setVisibility(View.GONE);
                        if (null != shoutcastTextView)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (null != descriptionLine)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (null != descriptionTextView) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier could clamp to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading)
                            descriptionHeading.setVisibility(View.GONE);
                        if (null != descriptionLine)
                            descriptionLine.setVisibility(View.GONE);
                        if (null != descriptionTextView)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * The nested callbacks remove dialog 3 and show dialog 2 by literal number, so these values
     * have to stay in step with them.
     */
    private static final int DIALOG_TRACK_INFO_SEARCHING = 3;
    private static final int DIALOG_TRACK_INFO_RESULT = 2;

    void hideTrackInfoProgress() {
        // Forgets the running task once its result or error has arrived.
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        // The result dialog opens scrolled to the top for a newly shown result.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        // Clearing the item stops a later saved state from restarting the lookup.
        trackInfoItem = null;
    }

    /**
     * Builds and shows the stream result; task and item are cleared at once, and the dialog work
     * is posted to handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_SEARCHING);
                    String title = null;
                    String shoutcast = null;
                    // StreamInfo.empty() is compared by reference, marking a result with no stream
                    // data: the dialog then shows only the item title and an empty stream section.
                    if (null == streamInfo || streamInfo == StreamInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A song title goes under the item title after a blank line; example: item
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0)
                            title = item.title + sep + sep + streamInfo.getSongTitle();
                        else
                            title = item.title;
                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_RESULT);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null value new, and a null argument always gives false.
     */
    private boolean isNewHtml(String item) {
        if (null != item) {
            if (!item.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: title "T", artist "A", year "Y", no album and URI "u" give "T (A, Y) u" inside
     * listening_to. Without a title only the URI is used. A null item yields an empty string.
     */
    private String getNowPlayingText(AudioItem song) {
        // Artist, album and year are only read when the title is non-empty; a row without a title
        // falls back to its raw URI. Example: title "T" with only year "Y" gives "T (Y)" inside
        // listening_to.
        String title = "";
        if (null != song) {
            String artist = "";
            String album = "";
            String year = "";
            boolean hasSong = false;
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            if (null != song.title) {
                if (song.title.length() > 0) {
                    title = song.title;
                    hasSong = true;
                    artist = song.artist;
                    album = song.album;
                    year = song.year;
                }
            }
            if (hasSong) {
                if (null != artist && artist.length() > 0)
                    hasArtist = true;
                if (null != album && album.length() > 0)
                    hasAlbum = true;
                if (null != year && year.length() > 0)
                    hasYear = true;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (song.hasShareableUri())
                    title += (title.length() > 0 ? " " : "") + song.uri;
            } else {
                String uri = song.uri;
                if (null != uri && uri.length() > 0)
                    title = song.uri;
            }
        }
        String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return text;
    }

    /**
     * Applies the repeat mode to the service and this playlist, stores it as REPEAT_MODE for the
     * playlist receiver to reuse, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores it as PLAYLIST_MODE, the first source getShuffleMode checks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceplaylist = null;
        if (null != audioService) {
            serviceplaylist = audioService.getPlaylist();
        }
        if (null != serviceplaylist) {
            serviceplaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(Radio263608.this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio263608.this, audioService.getClass());
                    int trackIndex = 0;
                    if (null != playlist)
                        trackIndex = playlist.getCurrentIndex();
                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263608");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Radio263608.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingOwnPlaylist also guarantees audioService is non-null here; when another
                // playlist plays, only the local index moves and the rows are redrawn.
                if (isPlayingOwnPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, Radio263608.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, Radio263608.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    private boolean isPlayingOwnPlaylist() {
        // True only with a service and a playlist whose isSamePlaylist matches the service's
        // playlist; most UI updates and the seek listener depend on it.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist; in every other case play is shown.
        // Example: playing another station shows the play button here.
        boolean matchCurrent = false;
        if (isPlaying) {
            if (isPlayingOwnPlaylist())
                matchCurrent = true;
        }
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton) {
            if (matchCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton) {
            if (matchCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int titleColor, final int bodyColor) {
        // A title color of -1 means the swatch has none, and the controls background is left as it
        // is.
        if (-1 != titleColor) {
            toolbarColor = titleColor;
            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControlsContainer)
                musicControlsContainer.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(bodyColor);
    }

    /**
     * Recolors the controls; -1 takes the text color of the toolbar theme, and when the theme
     * attribute is missing the previous tintColor is kept. The accent color of the same theme
     * becomes secondaryTintColor.
     */
    private void applyToolbarTint(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        secondaryTintColor = this.tintColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.tintColor);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (null != playImageView)
            playImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (null != pauseImageView)
            pauseImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (null != trackTitle)
            trackTitle.setTextColor(this.tintColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (null != currentTime)
            currentTime.setTextColor(this.tintColor);
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (null != stopImageView)
            stopImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the code used when opening the WRITE_SETTINGS screen; if the grant is now present
        // the pending ringtone request resumes with its storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds passed by setRingtoneWithPermission, and the
        // stored row is set only when the first result is a grant.
        switch (requestCode) {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every permission result, including ones for other
        // request codes.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    // The track info helpers below are nested: the top-level names for these jobs
    // (StreamInfoListener, TrackInfoLoadedCallback, ShowTrackInfoRunnable, TrackInfoFailedRunnable)
    // are other stations'.

    /** Shows a live stream's info once it arrives; keeps the failed page for codes -3 and -1. */
    static final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
        final Radio263608 radio;
        final AudioItem item;

        StreamInfoCallback(Radio263608 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            // showTrackInfo does its dialog work through handler.post, so this callback only
            // passes the item and info along.
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // The stored message is what isNewHtml later compares item URIs with.
            if (code == -3 || code == -1) {
                radio.lastBadHtml = message;
            }
        }
    }

    /** Fills the track fields from a file's tags and shows dialog 2. */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio263608 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio263608 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // 3 and 2 here are DIALOG_TRACK_INFO_SEARCHING and DIALOG_TRACK_INFO_RESULT.
            radio.removeDialog(3);
            radio.hideTrackInfoProgress();
            radio.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year empty.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.prepareTrackInfoDialog();
            radio.showingTrackInfo = true;
            // Clearing the item before showing the result keeps a later recreation from starting
            // the lookup again.
            radio.resetTrackInfoState();
            radio.showDialog(2);
        }
    }

    /** An asset that cannot be opened: shows the item's own title and description only. */
    static final class AssetErrorRunnable implements Runnable {
        final Radio263608 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio263608 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs through the handler after the asset failed to open, so dialog 3 is removed
            // after it has been prepared.
            radio.removeDialog(3);
            radio.hideTrackInfoProgress();
            radio.resetTrackInfoState();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.prepareTrackInfoDialog();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** No item to look up: removes dialog 3 and tells the user. */
    static final class ClearTrackInfoRunnable implements Runnable {
        final Radio263608 radio;

        ClearTrackInfoRunnable(Radio263608 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Removes the progress dialog and tells the user the info could not be fetched.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
