/*
 * Runs a radio playlist screen: it shows the playlist's tracks in a RecyclerView, binds to
 * AudioService to play them and to AudioCacheService to track cached copies, and keeps the title,
 * time text, seek bar and play/pause buttons in step with local broadcasts from those services. A
 * static station list is built at once from resource arrays; an expandable one is loaded or
 * expanded by the Radio251813_PlaylistManager service, which reports back through
 * PlaylistManagerReceiver and hands over the result through its static getCurrentPlaylist. onStart
 * binds both services and registers the receivers, and onStop undoes each of those steps and saves
 * the playlist, so the two calls must stay paired. Track info uses two managed dialogs: preparing
 * PROGRESS_DIALOG starts a background fetch whose result reaches showTrackInfo, which opens
 * TRACK_INFO_DIALOG. Ringtone, notification and alarm actions pass a write-settings check and a
 * storage permission check before SetRingtoneService is started.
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
 * All three listener roles land here: button clicks come through onClick, and row taps and row
 * context menus from PlaylistAdapter come through onItemClick and onCreateContextMenu.
 */
public class Radio251813 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Task that checks the cached audio files and keeps their state and the list up to date.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Activity whose playlist, services and list view the task reads on every step, so it has
		 * to be set before execute is called.
		 */
		Radio251813 activity;
		
		/**
		 * Runs off the UI thread and returns true when any cache entry or play state was written,
		 * which is the only case in which onPostExecute redraws the list; the loop also checks
		 * isCancelled between items, so a cancel stops it early.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			// Starts false and is set by every branch that calls setCached or setState, so a pass
			// that finds nothing to fix returns false.
			boolean changes = false;
		
			// Without both a playlist and a bound cache service there is nothing to compare
			// against, so the task returns false.
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both flags come from the same Wi-Fi check: cacheAllowed decides whether an
				// existing cache file still counts, and wifiConnected decides whether queued
				// downloads start, so off Wi-Fi every cached entry is marked not cached even when
				// its file is still on disk.
				boolean cacheAllowed = NetworkState.isWifi();
				boolean wifiConnected = NetworkState.isWifi();
				
				// With the audio service bound the pass also reconciles playing, streaming and
				// paused states; the else branch below only reconciles cache flags.
				if (activity.audioService != null)
				{
					// The service's current item only counts when the service holds this same
					// list. Otherwise AudioItem.empty() is used, so no row is treated as the
					// current track.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					// Process all the tracks in the current playlist.
					for (int k = 0, count = activity.playlist.size(); k < count && !isCancelled(); ++k)
					{
						// A null item is skipped without touching the cache database.
						AudioItem item = activity.playlist.getItem(k);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean currentTrack = item.matches(currentItem);
						
							// Only tracks already known to the cache database get their cache flag
							// and queued state checked; any track can still reach the
							// current-track update further down.
							if (activity.audioCacheService.contains(fromUri))
							{ 
								// This track is in the audio cache database.
								// Get the current status.
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);
								// A cached entry keeps its flag only while caching is allowed and
								// the file exists; for example, a file removed from storage turns
								// the flag off and marks the pass as changed.
								if (cacheInfo.cached)
								{
									if (!(cacheAllowed && activity.cacheFileExists(cacheInfo.fileName)))
									{
										activity.audioCacheService.setCached(fromUri, false);
										changes = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If the cache file is there, make sure the status is "downloaded".  If not, clear the info
									// from the cache database.
									if (cacheAllowed && activity.cacheFileExists(cacheInfo.fileName))
									{								
										activity.audioCacheService.setCached(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									
									// Set in both branches because either setCached or setState
									// has changed this row's stored state.
									changes = true;
								}
								
								// If it's on WiFi and it's queued for auto-download, start downloading it.
								CacheItem.CacheState state = cacheInfo.state;
								
								// state is the value read before the writes above, so a DOWNLOADED
								// entry reset to NONE is still tested against QUEUED and PLAYING
								// here; only downloadable, non-live queued tracks start
								// downloading, and only on Wi-Fi.
								if (wifiConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Queue up a request to download the file.
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !currentTrack))
								{
									// The status says it's playing or streaming this track, but that's
									// either not the current playlist or not the current track.  Make sure the status
									// says "stopped".
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									// A row that claims to be playing or streaming but is not the
									// service's current track is reset to STOPPED so the list
									// shows a single active row.
									changes = true;
								}
							}
							
							// Update the status of the track the audio service is on.
							if (isCurrentPlaylist && currentTrack)
							{
								// This update runs even for tracks the contains check above did
								// not find, and a service that is neither playing nor paused
								// leaves the stored state as it is.
								if (activity.audioService.isPlaying())
								{
									// Streaming and local playback get different states so the row
									// can tell them apart.
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									}
									
									// Set on every pass while the service plays, so each run of
									// the task during playback ends with a list redraw.
									changes = true;
								}
								else if (activity.audioService.isPaused())
								{
									// A paused service marks its row PAUSED; this state is not
									// reset by the stale-state check above because that check only
									// handles PLAYING and STREAMING.
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service there is no current track to compare with, so only
					// cache flags and DOWNLOADED entries are reconciled and play states stay as
					// stored.
					for (int k = 0, count = activity.playlist.size(); k < count && !isCancelled(); ++k)
					{
						AudioItem item = activity.playlist.getItem(k);
						if (item != null)
						{
							String fromUri = item.uri;
						
							if (activity.audioCacheService.contains(fromUri))
							{ 
								// This track is in the audio cache database.
								// Get the current status.
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheInfo.cached)
								{
									// The continue skips the changes flag at the end of the block
									// because nothing was written for this track.
									if (cacheAllowed && activity.cacheFileExists(cacheInfo.fileName))
									{
										continue;
									}
									
									activity.audioCacheService.setCached(fromUri, false);
								}
								else
								{
									// Entries that are neither cached nor DOWNLOADED need no
									// change, so they skip the write and the changes flag.
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									// If the cache file is there, make sure the status is "downloaded".  If not, clear the info
									// from the cache database.
									if (cacheAllowed && activity.cacheFileExists(cacheInfo.fileName))
									{								
										activity.audioCacheService.setCached(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}
								
								// Reached only after one of the setCached or setState calls above.
								changes = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// False when nothing changed, when the playlist or cache service was missing, or when
			// the task was cancelled before any write.
			return changes;
		}
		
		@Override 
		protected void onPostExecute(Boolean changes)
		{
			// Runs on the UI thread; a cancelled task skips the redraw, and since the task does
			// not record which rows changed the whole adapter is refreshed.
			if (!isCancelled() && changes && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing is undone on cancel: writes made for earlier items before the cancel stay in the
		 * cache database.
		 */
		@Override
		protected void onCancelled()
		{
		}
	}

	// Helper class for processing audio service broadcasts.
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Delivered on the main thread through LocalBroadcastManager; every action is dropped
         * while the service plays some other playlist, so another station's events never touch
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();
			
			// If the audio service's playlist isn't the one we're displaying, we
			// don't care about its messages.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			// The STATE extra must be a PlaybackState name; a missing or unknown name makes
			// valueOf throw.
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateStr = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
				// Preparing shows the pause button, clears any pause blink and resets the bar and
				// time, since a new track starts from zero; the title comes from the service
				// because its text is already known.
				case Preparing:
				        if (audioService != null)
				        {
				                setTrackTitle(audioService.getNowPlayingText());
				        }
				
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
					break;
				// seekBar is set to null in onStop, so it is looked up again before the reset.
				case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared on stop unless it already shows the no_track text,
						// so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					break;
				// updatePlaybackUi also restarts the once-a-second progressUpdater chain while the
				// service plays.
				case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					break;
				// The paused state is signalled by a blinking time text and the play button.
				case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
					break;
				default:
					break;
				}
			
				// Update the list so it shows which track is playing.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        // recyclerView is read without a null check; onCreate assigns it before onStart
		        // registers this receiver.
		        if (adapter != null)
		        {
		            adapter.notifyDataSetChanged();
		        }
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when missing and is used both as seek bar
					// progress and as the time passed to TimeFormatter, so both share one unit.
					int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track placeholder; a non-empty text that arrives
				// while the service is stopped blanks the title instead, unless the placeholder is
				// showing; for example, a stopped service with a song title on screen ends with an
				// empty title.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				if (null == nowPlaying || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title in place.
				String errorMsg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
        }
    }
	
	// Helper class for processing audio cache service broadcasts.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	// Helper class for processing SetRingtoneService broadcasts.
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Registered in onStart for RINGTONE_SET and ERROR; neither action changes the screen
			// here.
			String action = intent.getAction();
			
			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action))
			{
			}
		}	
	}
	
	/**
	 * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist; the resulting playlist
	 * is read from the manager's static getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the old list:
				// true when the service is bound and holds no playlist or this same one; for
				// example, a service playing another station gives false and is left alone.
				final boolean serviceUsesPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
			
				// A loaded list starts with the saved repeat mode, else off, and its shuffle mode
				// comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
				// Get the new playlist.
				Playlist newPlaylist = Radio251813_PlaylistManager.getCurrentPlaylist();
					
				// We might need to modify the playlist state before handing it off
				// to the audio service.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// bindPlaylist passes the service's current track and state into the new list
					// before updatePlaylistView rebuilds or updates the adapter and runs any
					// pending autoplay.
					bindPlaylist(playlist);
					updatePlaylistView();
					
					// Make sure the loaded playlist gets saved.
					savePlaylist();
					
					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					
					// After the new list is shown, the controls are refreshed and the time text
					// blinks again if the service is paused on this list.
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && 
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays; that
				// request later answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case except that no save request is sent here, because
				// expandPlaylist already asks for SAVE_AFTER_EXPANDING.
				final boolean serviceUsesPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
			
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			
				// Get the new playlist.
				Playlist newPlaylist = Radio251813_PlaylistManager.getCurrentPlaylist();
					
				// We might need to modify the playlist state before handing it off
				// to the audio service.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylist(playlist);
					updatePlaylistView();
					
					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				
				// The spinner stops even when no playlist came back, so the refresh item never
				// keeps spinning.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must name a PlaylistStatus or valueOf throws; only ERROR_EXPANDING stops
				// the spinner, other errors leave the screen as it is.
				String statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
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

    // Used to check whether the parent of this activity can be reached.
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean ready = true;

    // Player type the audio service uses for this activity.
    private static final int PLAYER_TYPE_RADIO = 3;

    // List view for the audio tracks.
    protected RecyclerView recyclerView;
    /**
     * Used to store and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;

    // Current playlist.  The UI code in this activity is playlist-based.
    private Playlist playlist;

    // The audio service is used to play tracks from the playlist.
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind whose connection never
     * arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connect it first refreshes the controls, then settles which playlist object the service
     * and this screen share, then runs a one-shot autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder holds a reference whose get may return null, which is why audioService is
            // checked before use below.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
		    audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// The service might already be playing the current playlist.  If so, make sure
			// we update the title and controls.
			updatePlaybackUi();
			
			if (audioService != null && isPlayingCurrentPlaylist() && 
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If the service already holds a non-empty copy of this playlist, its instance is
			// adopted so both share one current index and state; if it holds nothing or an empty
			// list, this list is handed over; a different non-empty list is left playing
			// untouched.
			if (playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist != null && otherPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(otherPlaylist))
					{
						playlist = otherPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						
						// Update the UI for the bound playlist.
					    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				
				// autoPlayIndex comes from the starting intent and autoPlayPending requests the
				// first track; both are cleared after use so a later rebind does not start
				// playback again.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
        }
    };
    
    // The cache service is used to cache remote tracks for later playback.
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart and set again on connect; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    private TrackInfoHolder pendingCacheRequest;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // Both calls run on every connection, so each bind repeats the switch and the merge.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio251813_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
			// A cache request waiting on the connection is dropped when the connection goes.
			pendingCacheRequest = null;
        }
    };

    // Broadcast manager to get our own broadcasts that do not leave the application.
    private LocalBroadcastManager broadcastManager;
    
    // Receivers for various broadcasts.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    
    // Task that processes the cached files, updating the cache database and
    // UI as necessary.
    private CacheSyncTask cacheTask;
    
    /**
     * Toolbar swatch color last applied as the controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the title text; it is saved across rotation and compared with the no_track string to
     * decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;

    // Track info popup.
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved on rotation and applied after the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for PROGRESS_DIALOG reads it, and it is
     * saved as a parcelable so a rotation during the fetch starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled with interruption in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask pendingTask;
	/**
	 * URI for which stream info is skipped: hasNewHtml is false for it, so its info dialog opens
	 * without a new fetch; it is saved across rotation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

    // Status of the playlists.
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; cleared after
     * use.
     */
    private boolean autoPlayPending;

    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel both
     * reset it.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;
    
    // Pending refresh animation on the refresh menu item.
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * acts on it and the start and stop methods clear it.
     */
    private boolean startProgressWhenReady;

    // Used for static vs. dynamic menu items.
    private boolean needRefreshAction;

    // UI for audio status.
    private TextView trackTitleView;
    /**
     * Stays -1 until onCreate picks the default station; used to name the station in share text
     * when there is nothing better.
     */
    int stationIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Requests to write to external storage.
    private int permissionRequestCode = -1;
    /**
     * Playlist index waiting on a permission answer; -1 means none, and every path that ends a
     * request resets it together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Which context menu and options menu actions are offered.
    private boolean ringtoneAllowed = false;
    /**
     * These fixed flags decide which context menu entries are added, and the matching handlers in
     * onContextItemSelected check them again.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    
    // Blinker for the current time text control.
    private boolean blinkOn = false;
    /**
     * Each tick flips the time text between visible and invisible, so it blinks while paused;
     * stopBlinking forces it visible so a stop never leaves it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
			    currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
			    blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts the blink whether or not the time view has been found yet; the tick checks for it.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Needs currentTimeView; while that view has not been found, the blinker is left as it is.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // A toast that we change the text on dynamically for shuffle mode, repeat mode, etc.
    private Toast toast = null;

    // For dynamically coloring this activity's UI.
    private int themeColor = -536870913;
    /**
     * Both colors are replaced by the applyThemeColor(-1) call at the end of onCreate.
     */
    private int themeAccentColor = -536870913;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * The first call creates the adapter with this activity as its click and context menu
     * listener; later calls only swap the playlist, then the saved scroll position and any pending
     * autoplay are applied.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251813));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restored after the adapter has its data, so the scroll target row exists.
        restoreListPosition();

        // Now that we have the bound playlist and the list view, autoplay the selected
        // track if requested.
        if (playlist != null && audioService != null)
        {
            // Autoplay only starts when the service is stopped, or paused on another list, so
            // reopening the screen does not interrupt a station already playing; the index is
            // dropped either way.
            if (autoPlayIndex >= 0)
            {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no autoplay request there is nothing to clear, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }
	
    /**
     * A named preferences file for repeat and shuffle modes, separate from the per-activity
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // Incoming intent has the initial track to play.
    private int autoPlayIndex = -1;
    
    /**
     * Order matters: controls and list view are wired first, rotation state is restored, then the
     * playlist is loaded, expanded or built, and last the theme colors are applied to the views
     * found earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251813_activity_title);

        // The controls layout is put into the stub; NO_ID keeps the inflated root's own id, and a
        // null result hides the stub.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControlsView != null)
		{
	        musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null)
            {
                musicControlsView.setVisibility(View.GONE);
			}
		}
		
        // Tie our controls to the onClick handler.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The seek listener only moves playback when the service plays this playlist.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null)
        {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// On a new instance stationIndex still holds its -1 initializer, so the default station is
		// chosen.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

        // True when the track info dialog was open or its fetch was underway at save time; it
        // selects the max age passed to loadPlaylist below.
        boolean trackInfoPending;

        // Restore the track info and UI state after a rotation.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
        
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted by the rotation, so the info is
            // treated as pending.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The saved title is shown again before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not repeat the
        // autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved form with a
        // maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed instead when
        // the track info dialog or its fetch survived the rotation.
        if (!Radio251813_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251813_track_types, R.array.Radio251813_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // This is a static radio feed.  Build the playlist and show it right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, source and modes are used by expandPlaylist, so both paths build
                // the same kind of playlist.
                builder.name = "Radio251813/radio_playlist_53";
                // The four resource arrays are parallel: entry k of each describes track k.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio251813_track_files, R.array.Radio251813_track_titles,
                        R.array.Radio251813_track_descriptions, R.array.Radio251813_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                updatePlaylistView();
            }
        }
        else
        {
            // After a rotation the expandable flag comes from the bundle; only a fresh start
            // recomputes it here.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251813_track_types, R.array.Radio251813_track_files);
            }

            // If we're still working on the playlist, make sure we start the progress
            // animation.
            if (Radio251813_PlaylistManager.isExpanding(this))
            {
                // startRefreshAnimation only sets a flag when the menu does not exist yet, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }
        
        // Set our volume controls to the music stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up the banner ad, if any.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Track the current display rotation.
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
	    // The rotation is recorded only when the default display is available.
	    if (display != null)
	    {
	        displayRotation = display.getRotation();
	    }
	    
        // Set the controls to the default color from the styles.
        applyThemeColor(-1);
    }
    
    // Updates the UI to the given theme color.
    private void applyThemeColor(int color)
    {
	    // -1 asks for the text color of the toolbar theme; when that theme is missing, themeColor
	    // keeps its previous value.
	    if (color == -1)
	    {
            // Get the default color from the styles.
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.themeColor = color;
            }
	    }
	    else
	    {
	        this.themeColor = color;
	    }
	    
	    // Get the accent color from the styles.
	    themeAccentColor = themeColor;
        // The accent falls back to themeColor when the toolbar theme cannot be resolved.
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }
	    
	    // Set the audio control text and icons to the theme color.
	    ImageView ic = (ImageView)findViewById(R.id.play);
	    if (ic != null)
	    {
	        // SRC_IN replaces the icon's visible pixels with the theme color and keeps its shape.
	        ic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ic = (ImageView)findViewById(R.id.pause);
	    if (ic != null)
	    {
	        ic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView tv = (TextView)findViewById(R.id.track_title);
	    if (tv != null)
	    {
	        tv.setTextColor(themeColor);
	    }
	    
	    tv = (TextView)findViewById(R.id.time_current);
	    if (tv != null)
	    {
	        tv.setTextColor(themeColor);
	    }
	    
	    ic = (ImageView)findViewById(R.id.stop);
	    if (ic != null)
	    {
	        ic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
    }

    /**
     * A swatch of -1 leaves the background unchanged, but the text color is always applied, and a
     * textColor of -1 restores the theme's default color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            // Set the audio controls background to the toolbar color.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            // The stub itself is gone after inflation and NO_ID left the root its own id, so this
            // finds a view only if the controls layout's root carries the music_controls id.
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates the reachability test to the shared static checker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio251813_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // Saves the list position and player state.
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, -1, occurs for an empty list or when no row is fully visible, and is
            // stored as 0 so restoring scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            // Save the result in the shared preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();

                if (null != prefEditor)
                {
                    prefEditor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        // Playback state and current index are stored along with the list index in
                        // the same commit.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * A missing key gives 0, the top of the list.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // True if we're playing the current playlist.
    private boolean isPlayingCurrentPlaylist()
    {
        // Same-playlist identity is decided by isSamePlaylist, so a copy of this list held by the
        // service still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Forced to false while the service plays another list, so that case shows the play
        // button; exactly one of the two buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
	    if (playButton == null)
	    {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    
	    if (playButton != null)
	    {
	        playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
	    }
	    
	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    
	    if (pauseButton != null)
	    {
	        pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	    }
    }
    
    private void setTrackTitle(String trackTitle)
    {
		// statusText is updated even when the view is missing, so the saved title stays current.
		statusText = trackTitle;
	    
	    if (trackTitleView == null)
	    {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    
	    if (trackTitleView != null)
	    {
	        trackTitleView.setText(trackTitle);
	    }
    }
    
    /**
     * The view is looked up lazily because onStop and onCreate timing can leave it unset.
     */
    private void setCurrentTimeText(String currentTime)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
	    
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
    }
    
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        
        // The analytics event is logged after the play request, whether or not playback could
        // start.
        playTrack(index);
        
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251813");
    }

    /**
     * Each entry's item id is the playlist index and its group is the action, which
     * onContextItemSelected reads back; an invalid index gives an empty menu with no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int playlistIndex)
    {
        if (playlist == null || !playlist.isValidIndex(playlistIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(playlistIndex);

        if (null != item)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the row has an item.
            menu.add(TRACK_INFO_GROUP, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with phone capability.
        if (ringtoneAllowed && isPhoneDevice())
        {
            menu.add(RINGTONE_GROUP, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(NOTIFICATION_GROUP, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed)
        {
            menu.add(ALARM_GROUP, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(SHARE_GROUP, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // The share item is pinned to the action bar with its icon; when sharing is off it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels an info fetch still running and drops its item; the service reference is cleared
     * here, while unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back in onCreate, so names must stay in step; the scroll offset is
     * written only while the dialog view exists, otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the track info, if any, in case of rotation.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

		outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is taken from the live scroll view so the restored dialog opens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
                trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; the info view is kept
     * in trackInfoView so onPrepareDialog can fill it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                      .setTitle(R.string.track_info_dialog_title)
                                      .setView(trackInfoView)
                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface di, int which) { showingTrackInfo = false; }})
                                      .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface di) { showingTrackInfo = false; }})
                                      .create();
			break;
        // Cancelling the progress dialog cancels the task with interruption and removes the
        // dialog, so no info dialog follows.
        case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
			break;
        default:
			dialog = super.onCreateDialog(id);
			break;
        }

        return dialog;
    }

    /**
     * Runs before every showing: the info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title shows the no-title text rather than a blank line.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                // Each section's heading, divider line and text change visibility together, and an
                // empty or null value hides all three; the same pattern repeats for album, year,
                // the trackInfoShoutcast text and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
		                ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                if (sv != null)
	                    {
			                // The scroll is posted so it runs after layout, when the scroll view
			                // knows its content height; it is done only when a description exists.
			                sv.post(new Runnable(){ @Override public void run() { sv.scrollTo(0, trackInfoScrollY); } });
	                    }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
			break;
        case PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
			    if (item == null)
			    {
				    // With no pending item there is nothing to fetch; the removal is posted so it
				    // runs after this callback returns.
				    if (handler != null)
				    {
				        handler.post(new Runnable(){ @Override public void run() { removeDialog(PROGRESS_DIALOG); }});
				    }
				    
				    return;
			    }
			    
				// Live streams fetch stream info only when hasNewHtml is true for their URI;
				// otherwise the dialog opens at once with StreamInfo.empty().
				if (item.type.isLiveStream())
				{
                    if (hasNewHtml(item.uri))
                    {
                        // Read the stream info on a separate thread.
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio251813DownloadListener(this, item));

                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // Just show track info without updating the current stats.
                        showTrackInfo(item, StreamInfo.empty());
                    }
				}
				else
				{
                    // File tracks use AssetInfoTask with an asset file descriptor for bundled
                    // assets and RemoteTrackInfoTask with the URI otherwise; both report through
                    // the same callback.
                    pendingItem = item;

                    TrackInfoCallback listener = new Radio251813TrackInfoCallback(this, item);

					if (item.isAsset())
					{
					    AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
						
						try
						{
						    String name = item.uri;
							// An empty or null folder uses the name alone; for example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String dir = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							String fileName = (dir != null && !"".equals(dir)) ? (dir + "/" + name) : name;
						
							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened the pending state is cleared and the
							// dialog still opens, with null stream info, posted so it runs after
							// this preparation.
							ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable(){ @Override public void run() { showTrackInfo(item, null); }});
						    }
						}
					}
					else
					{
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
					}
				}
			break;
        default:
			break;
        }
    }
    
    /**
     * Static helpers take the activity as an argument and are package-private, so callback classes
     * in this package can reach its fields.
     */
    static void resetTrackInfoDisplay(Radio251813 radio)
    {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /**
     * Resets the saved offset so a newly shown dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Radio251813 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoDisplay(Radio251813 radio)
    {
        // The views are filled from the fields in onPrepareDialog; an open view is laid out again.
        if (radio.trackInfoView != null)
        {
            radio.trackInfoView.requestLayout();
        }
    }

    /**
     * Clears the pending fetch first, then posts the dialog switch to the main thread: the
     * progress dialog is removed, fields are filled, scroll is reset and the info dialog is shown,
     * which makes onPrepareDialog fill its views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
	    pendingTask = null;
	    pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                    {
                        @Override
                        public void run()
					    {
						    removeDialog(PROGRESS_DIALOG);
						    setTrackInfo(item, streamInfo);
							trackInfoScrollY = 0;
							
	                        showingTrackInfo = true;
							
	                        // Show the track metadata.
							showDialog(TRACK_INFO_DIALOG);

                            hasNewHtml(item.uri);
						}
                    });
        }
    }

    // Fills in the track info fields from the item and its stream info, if any.
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        // With real stream info the title gets the song on a separate paragraph, for example
        // "Station", a blank line, then "Tune", and a five-line status block; without it only the
        // item title is used.
        String shoutcastInfo;

        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            shoutcastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every track shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * A null URI gives false; any other URI gives true unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(String fromUri)
	{
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

    // True if the cache file with this name exists.
    private boolean cacheFileExists(String fileName)
    {
        // A null or empty name gives false without touching storage; otherwise the cache service
        // maps the name to a path and the file's existence is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it's in the list.
    private void bindPlaylist(Playlist newPlaylist)
    {
        // Needs both a bound service and a new list; otherwise the service is not touched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null)
            {
                Playlist.prepare();
                // Compares with the playlist field, which the receiver has already set to
                // newPlaylist; when the service holds a list that is neither this one nor the same
                // playlist as the new one, the method returns and the service keeps its own list.
                if (!svcList.matches((Object)playlist))
                {
                    if (!svcList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only if it points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // For example, the service at index 3 whose playing item sits at 5 in
                            // the new list leaves the new list's current index at 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list also takes the service's playback state, so the rows show the right
                // play state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * The mode goes to this list, to the service's list (which may be the same object) and to the
     * preferences, so a later load or expansion picks it up through getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcList != null)
        {
            svcList.shuffleMode = shuffleMode;
        }
        
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (null != prefEditor)
            {
                prefEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (null != msg && msg.length() > 0)
        {
            showToast(msg);
        }
    }
    
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved preference wins; a name that is not a ShuffleMode makes valueOf throw.
        String modeName = getPlayerPreferences().getString(PLAYLIST_MODE_KEY, null);
        if (modeName != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
    
        // Without a saved value the order is this playlist's mode, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Unlike shuffle, the repeat mode reaches the service through its setter rather than through
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (null != prefEditor)
            {
                prefEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefEditor.commit();
            }
        }
        
        if (null != msg && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // The scroll position is saved before the list is expanded again, so it can be restored
        // when the new list arrives.
        case R.id.refresh:
            // Expand the playlist again.
            saveListState();
            expandPlaylist();
            
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio251813");

            handled = true;
            break;

        case R.id.share:
            String shareMsg = "";

            // Share text prefers the service's now-playing text plus its shareable URI, for
            // example "Song" and URI U give the listening-to text for "Song", a space, then U; the
            // placeholder no_track text is never shared.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    shareMsg = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri())
                {
                    if (shareMsg.length() > 0)
                    {
                        shareMsg += " ";
                    }
                    shareMsg += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is described instead.
                shareMsg = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            String msg = shareMsg;
            // When both sources gave nothing, the station name is shared.
            if (shareMsg.length() == 0)
            {
                msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);

            startActivity(share);
            handled = true;
            break;

        // Playlist modes.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat modes.
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            // This item always shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Stopping goes through a service intent built from the bound service's own stop action
        // and class.
        case R.id.stop:
            // If the service is still alive, tell it that we want to stop the player.
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            
            handled = true;
            break;
        default:
            break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the scroll position when the user leaves the list or rotates the screen.
        saveListState();

        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service, binds the cache service, then registers three receivers; each step
     * is guarded so a repeated onStart does not bind or register twice, and onStop undoes each
     * one.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Connect to the audio service if needed.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            // The START action carries the radio player type so the service knows which player
            // bound it.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // False when the cache service cannot be bound, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // onStop clears seekBar, so it is looked up again here.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        // Set up the audio service broadcast listener.
        if (audioServiceReceiver == null)
        {
            // Only these five actions reach AudioServiceReceiver; the DEFAULT category is added to
            // the filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Set up the ringtone creation broadcast listener.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		// Playlist manager replies are registered here, so a load or expand that finishes while
		// the activity is stopped reaches no receiver.
		if (playlistReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
			    broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}
        
        // On the first start the service is not yet bound, so this does nothing and
        // onServiceConnected refreshes the controls instead.
        updatePlaybackUi();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // If the playlist manager isn't busy with the playlist, save it to the disk cache.
        if (playlistExpandable && !Radio251813_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saving is skipped while the manager is saving or expanding, since that work ends in
            // a save of its own.
            savePlaylist();
        }
        
        // Cancelling stops the cache sync between items and makes onPostExecute skip the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service.
        if (serviceBound || bindRequested)
        {
            // Unbinds even when only a bind was requested, which pairs with the bindService call
            // made in onStart or playTrack.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Remove the audio service broadcast listener.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Remove the ringtone creation broadcast listener.
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		
		if (playlistReceiver != null)
		{
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
		}
        
        // Blinking and the progress chain stop with the activity, so no view is updated while
        // stopped.
        stopBlinking();
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        
        // Dropping these references makes the next use look the views up again, and a null
        // trackTitleView makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    // Display rotation at creation time.
    private int displayRotation = -1;

    // Starts the refresh animation on the refresh menu item, or defers it until the item exists.
    private void startRefreshAnimation()
    {
        // Without the menu item the request is stored in startProgressWhenReady and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    // Stops the refresh animation on the refresh menu item.
    private void stopRefreshAnimation()
    {
        // Clearing the flag also cancels a spinner that was requested but never started.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

        // The menu might have been invalidated before the progress spinner was started,
        // so make sure we don't spin it later.
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    // Updates the track title, time and play/pause controls from the audio service.
    private void updatePlaybackUi()
    {
        // Only acts when the service plays this screen's playlist.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is taken from the service only when the view reference was cleared, as
                // onStop and playTrack do.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int currentTime = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (-1 != currentTime)
				{
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
			
				// removeCallbacks before postDelayed keeps a single progress chain running, one
				// tick per 1000 ms; currentTimeView was looked up by setCurrentTimeText just
				// above.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
            }
            else
            {
                setCurrentTimeText("0:00");
            }
			
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener()
    {
        // Returns null while the service plays another list, so dragging the bar never moves
        // another station.
        @Override
        AudioService getAudioService()
        {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };
    /**
     * Each tick reads the position, updates the bar and time text and reposts itself 1000 ms later
     * while the service plays; the chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
					// A position of -1 is passed to the bar unchanged, where setProgress clamps it
					// to 0, and the text shows "0:00".
					if (-1 != currentTime)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					
					// The next tick is posted on the seek bar here and on the time view in the
					// branch below.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
                }
                else
                {
                    int currentTime = audioService.getPosition();
					if (-1 != currentTime)
					{
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
					    currentTimeView.postDelayed(progressUpdater, 1000);
					}
                }
			}
		}
	};
    
    /**
     * Sets the index on this list, then asks the service to play it with an explicit PLAY intent
     * through startService, so playback is not tied to the binding; nothing is sent without an
     * adapter item and a bound service.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

	    // recyclerView is read without a null check; onCreate assigns it.
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
	    if (currentItem != null && audioService != null)
	    {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
			
			startService(intent);
			
		    // Clearing the view reference makes updatePlaybackUi write the new track's title.
		    trackTitleView = null;

			// When not bound yet, the same intent is used to bind, and the controls are refreshed
			// in onServiceConnected instead.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
            }

            updatePlaybackUi();
		}
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int nameIndex = 0;
        
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameIndex = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameIndex = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameIndex = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types have names; callers pass only those.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameIndex);
    }
    
    // Loads the current playlist from its saved form.
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager loads the saved JSON and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the max age is passed through unchanged.
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.action.LOAD", null, this, Radio251813_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251813_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }
	
    // Starts expanding the playlist from its track resources.
    private void expandPlaylist()
    {
        // The application context is used for the intent so the request does not hold this
        // activity.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251813_PlaylistManager.class);
        
        Playlist.PlaylistBuilder playlistTemplate = new Playlist.PlaylistBuilder(this);
        playlistTemplate.name = "Radio251813/radio_playlist_53";
        playlistTemplate.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistTemplate.shuffleMode = getPlaylistMode();
        playlistTemplate.repeatMode = Playlist.RepeatMode.OFF;
        playlistTemplate.ownerClassName = getClass().getName();
        
        // The empty template is published through the static slot before startService, so it is in
        // place when the request is handled.
        Radio251813_PlaylistManager.setCurrentPlaylist(playlistTemplate.build());
        
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251813_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251813_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251813_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251813_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251813_playlist.json");
    	// Asks for a save after expanding, which is why the PLAYLIST_EXPANDED handler does not
    	// call savePlaylist.
    	intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // Show a spinner to indicate refresh progress.
        startRefreshAnimation();
    }

    /**
     * These group ids also serve as permission request codes: saveWithPermission passes the group
     * as the code, and onRequestPermissionsResult switches on the same values.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * These groups are handled in onContextItemSelected, each using the item id as the playlist
     * index.
     */
    private static final int SELECT_DOWNLOAD_GROUP = 11;
    private static final int START_DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_CACHE_GROUP = 14;
    private static final int PLAY_STREAM_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESET_POSITION_GROUP = 18;
	private static final int DELETE_DOWNLOAD_GROUP = 19;
    
    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles, while cancel or the negative
     * button clear the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
    
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE: 
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50); 
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
				{
				    permissionRequestCode = -1;
				    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Stores the request first so a later permission answer can act on it; when storage permission
     * is already granted the sound is set at once and the stored request is cleared.
     */
    private void saveWithPermission(final int requestCode, final int contextMenuItemId)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = contextMenuItemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog is shown when the system says one is due; its OK button makes the
            // real request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE: 
                                    ActivityCompat.requestPermissions(Radio251813.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
		                        pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
		                }
                    });
            }
            else
            {
                // The group id is the request code, so onRequestPermissionsResult knows which
                // sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
	    {
            switch (requestCode)
            {
            case RINGTONE_GROUP:
                setAsSound(contextMenuItemId, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case NOTIFICATION_GROUP:
                setAsSound(contextMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case ALARM_GROUP:
                setAsSound(contextMenuItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Play sends this list to the service and plays its current index, 0 without a playlist; prev
     * and next move the service when it plays this list, and otherwise only move this list's index
     * and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        
        int id = v.getId();
		switch (id)
		{
		case R.id.play:
			if (audioService != null)
			{
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
				
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The player type is sent in the intent as well as set on the service field.
				final int currentItemIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentItemIndex);
				audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(audioIntent);
				
				getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251813");
			}
			
			break;
			
		case R.id.pause:
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			
			break;
		
		// prev and next move the service only when it plays this screen's list, so another
		// station's playback is never skipped.
		case R.id.prev:
			if (isPlayingCurrentPlaylist())
			{
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else
			{
			    if (playlist != null)
			    {
				    playlist.previous();
					
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			break;
			
		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else
			{
			    if (playlist != null)
			    {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
					
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
			break;
			
        // Shuffle flips between SEQUENTIAL and SHUFFLE, reading the current mode through
        // getPlaylistMode.
        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off)); 
            }
        }
			break;
		
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
		// is no playlist or mode.
		case R.id.indicator_repeat:
		    {
		        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
				case OFF:
				    mode = Playlist.RepeatMode.ONE_TRACK;
				    setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
				    mode = Playlist.RepeatMode.ALL_TRACKS;
				    setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
				    mode = Playlist.RepeatMode.OFF;
				    setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			
			break;

		default:
			break;
		}
    }

    // Builds the "listening to" text for the given item.
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "Title (Album, Artist, Year)" from whatever parts are present; for example, only
        // an artist and a year give "Title (Artist, Year)", and with none of the three no brackets
        // are added.
        String nowPlaying = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean isAlbumNotEmpty = (album != null && album.length() > 0);
                boolean isArtistNotEmpty = (artist != null && artist.length() > 0);
                boolean isYearNotEmpty = (year != null && year.length() > 0);

                if (isAlbumNotEmpty || isArtistNotEmpty || isYearNotEmpty)
                {
                    nowPlaying += " (";
                    if (isAlbumNotEmpty)
                    {
                        nowPlaying += album;
                        if (isArtistNotEmpty)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (isYearNotEmpty)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (isArtistNotEmpty)
                    {
                        nowPlaying += artist;
                        
                        if (isYearNotEmpty)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (isYearNotEmpty)
                    {
                        nowPlaying += year;
                    }
                    
                    nowPlaying += ")";
                }
                
                // A shareable URI is appended after a space.
                if (item.hasShareableUri())
                {
                    nowPlaying = (nowPlaying.length() > 0) ? (nowPlaying + " " + item.uri) : item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // An untitled item falls back to its URI, whether or not the URI is shareable.
                nowPlaying = item.uri;
            }
        }
        
        // A non-empty result is wrapped in the listening-to text; an empty one stays empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    // Hands the current playlist to the playlist manager to save it.
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Radio251813.PlaylistManager.action.SAVE", null, this, Radio251813_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251813_playlist.json");
        // The manager reads the list from the static slot, so it is set before the service is
        // started.
        Radio251813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    /**
     * Coming back from stopped, an expandable list is refreshed based on the manager's status:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and other statuses leave
     * the list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio251813_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = null;
        final int itemId = item.getItemId();

        // An item id of -1 is not a playlist index, so the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the fetch.
                        pendingItem = audioItem;
						
                        // Show the progress dialog until we get track info.
                        showDialog(PROGRESS_DIALOG);
                    }
                }

                break;
                
		case RINGTONE_GROUP:
            if (ringtoneAllowed)
            {
                // Write-settings access is checked first; without it the system screen is opened,
                // and onActivityResult goes on to saveWithPermission once access is granted.
                if (canWriteSettings())
                {
                    saveWithPermission(RINGTONE_GROUP, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                }
            }
        
            break;
            
        case NOTIFICATION_GROUP:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    saveWithPermission(NOTIFICATION_GROUP, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                }
            }
            
            break;
            
		case ALARM_GROUP:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    saveWithPermission(ALARM_GROUP, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_GROUP, itemId);
                }
            }
            
            break;
            
        case SHARE_GROUP:
            if (shareAllowed)
            {
            	Intent share = null;
            	
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String shareMsg = buildNowPlayingText(audioItem);
                        // When the item gives no text, the station name is shared.
                        if (shareMsg.length() == 0)
                        {
                            shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}
						
            			share = new Intent(Intent.ACTION_SEND);
		  	        	share.setType("text/plain");
		  	        	share.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

		  		if (share != null)
		  		{
            		startActivity(share);
				}
			}
            
            break;
            
        // Builds a PLAY intent for this track and list and wraps it in a PendingIntent that the
        // cache service can fire when the download ends; the intent also carries a second
        // PendingIntent that reloads the saved playlist.
        case SELECT_DOWNLOAD_GROUP: // Download the track and play it when the download is done.
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code, so with flags 0 no earlier
                    // PendingIntent with different extras is matched and reused.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251813_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio251813_PlaylistManager.createLoadIntent(this, "Radio251813_playlist.json");
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with the autoplay intent attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio251813");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
			
            break;
        
        case START_DOWNLOAD_GROUP:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Without a bound cache service the download starts through an intent with
                    // autoplay off; a bound one queues it instead.
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                    {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
            }
		
			break;
            
        // Cancelling needs a bound cache service; otherwise nothing happens.
        case CANCEL_DOWNLOAD_GROUP:
            if (playlist != null && audioCacheService != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;

        // Both play choices go through playTrack with the row index.
        case PLAY_CACHE_GROUP:
        case PLAY_STREAM_GROUP:
            playTrack(itemId);

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio251813");
            break;

        // Pause and stop act only when the row is the service's current track on this same
        // playlist.
        case PAUSE_GROUP:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            break;

        case STOP_GROUP:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            break;
			
        // For the service's current track, playback stops before the saved position is set to 0;
        // for any other track only the position is reset, which needs the cache service; the list
        // is redrawn when anything changed.
        case RESET_POSITION_GROUP:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }

                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            
			break;
		
		// A bound cache service deletes directly; otherwise a DELETE intent is sent.
		case DELETE_DOWNLOAD_GROUP:
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(itemId);
				if (playlistItem != null)
				{ 
					if (audioCacheService == null)
					{
				        // Ask the cache service to delete the selected cache item.
				        Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", playlistItem.uri);
			            startService(intent);
					}
					else
					{
					    audioCacheService.delete(playlistItem.uri);
					}
				}
            }
			
			break;
        
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Dialog ids for showDialog; they are separate from the context menu group ids even where the
     * values match.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // Shared preferences keys
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the getPlayerPreferences file, read back by getPlaylistMode and the playlist
     * receiver.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    // Returns true if the user has allowed the app to change system settings.
	private boolean canWriteSettings()
	{
	    // Before Android 6.0 (API 23) there is no separate write-settings grant, so the answer is
	    // true.
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
    
    // Returns true if the device has phone capability.
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone entry is still offered in
        // that case.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a fully mounted state counts; read-only media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and phone
     * capability for ringtones; each failure shows its own toast and stops.
     */
    private void setAsSound(int contextMenuItemId, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

		if (playlist == null)
		{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
        AudioItem item = playlist.isValidIndex(contextMenuItemId) ? playlist.getItem(contextMenuItemId) : null;
		if (item == null)
		{
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
		}

        if (item.type.isLiveStream())
		{
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, its folder and the sound type go to SetRingtoneService, whose result
        // broadcasts reach SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Code 50 is the one used by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen.
        if (requestCode == 50)
        {
			// The settings screen gives no grant result, so access is checked again; when granted,
			// the stored request goes on through the storage permission step.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
			        saveWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group, so it selects the sound type; denial or an empty result
     * array, as when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case RINGTONE_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
            
        case NOTIFICATION_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
            
        case ALARM_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            
            break;
            
        default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The stored request is cleared after every answer, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Loads the content ad again once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    private void showToast(String msg)
    {
        if (null != msg && msg.length() > 0)
	    {
	        // One Toast is reused, so quick mode changes replace its text instead of queueing
	        // separate toasts.
	        if (toast == null)
	        {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        
	    	if (toast != null)
	    	{
                toast.setText(msg);
                toast.show();
	    	}
	    }
    }
}
