/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track downloads through a bound AudioCacheService. onStart
 * binds both services and registers three local receivers: one for playback state, one for
 * ringtone results and one for playlist-manager results. onStop saves an expandable playlist,
 * unbinds both services and unregisters the receivers. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Radio263463_PlaylistManager, whose broadcasts
 * replace mPlaylist and sync it into the audio service. Per-track context-menu items set a
 * ringtone through SetRingtoneService after permission checks, share text, manage cached
 * downloads, or open a track-info dialog that background tasks fill. Shuffle and repeat modes are
 * kept in shared preferences and applied both to this activity's playlist and to the service's.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with the row's track index.
 */
public class Radio263463 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Builds the per-track menu with the track index as each item's id and a group id that selects
     * the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes that pair, so no other state is needed to know which row was
     * pressed. With the support flags as declared, only the info and share entries are added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // A missing playlist or an out-of-range index leaves the menu with no header and no items.
        if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex))
        {
            AudioItem item = mPlaylist.getItem(trackIndex);
            // A null item still gets the sound and share entries under a generic header, but no
            // info entry, because the info flow needs an AudioItem to fetch from.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony(), which reports true unless the device
            // says PHONE_TYPE_NONE.
            if (ringtoneSupported && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSupported)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSupported)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Groups 11 to 19 are
     * handled here too, with the same encoding, and cover download-and-play, queueing a download,
     * cancelling it, playing, pausing, stopping, resetting and deleting a cached file. Any group
     * not listed goes to the superclass. Only cases that start playback set sendPlayEvent, which
     * logs a single analytics event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        // An item id of -1 carries no track index, so the item is passed to the superclass
        // untouched.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // For track info, pendingItem must be set before showDialog, because onPrepareDialog for
        // DIALOG_PROGRESS reads pendingItem to choose and start the fetch task.
        if (groupId == 6)
        {
            // Show track info
            if (mPlaylist != null)
            {
                AudioItem item = mPlaylist.getItem(trackIndex);
                if (item != null)
                {
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            // Returns true even when there is no playlist or no item, so the superclass never sees
            // group 6.
            return true;
        }

        boolean sendPlayEvent = false;
        switch (groupId)
        {
            // Each sound case first needs system-settings write access. With it, the flow goes on
            // to the storage permission check; without it, the user is sent to the settings
            // screen. Both paths record the request code and track index so the flow can resume
            // from onActivityResult or onRequestPermissionsResult.
            case 1:
            {
                if (ringtoneSupported)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationSupported)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmSupported)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case 4:
            {
                // Builds plain-text share content from describeTrack. When that is empty, for
                // example a track with neither title nor URI, it falls back to "listening to" plus
                // the station name for stationId. msg stays 0 when there is no error, and a
                // non-zero msg is a string resource shown as a long toast instead of starting the
                // chooser.
                if (shareSupported)
                {
                    Intent shareIntent = null;
                    int msg = 0;
                    if (mPlaylist != null)
                    {
                        AudioItem item = mPlaylist.getItem(trackIndex);
                        if (item != null)
                        {
                            String text = describeTrack(item);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        msg = R.string.error_no_playlist;
                    }
                    if (msg != 0)
                    {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache side, which fires it once the file is cached. It carries the
            // track index, player type 3, the playlist id, the playlist manager's action prefix,
            // the title, and a second PendingIntent that asks the manager to load the playlist
            // file. Live streams and items that are not downloadable are skipped silently.
            case 11:
            {
                // Download the track and then play it
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // The request code for the play PendingIntent is drawn before the load
                        // intent draws its own, so each PendingIntent gets its own code from
                        // RequestCodes.next().
                        int rc = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263463_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent rather than sent as an
                        // empty extra.
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio263463_PlaylistManager.createLoadIntent(this, "Radio263463_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Sent to the audio service once the file has been cached
                        PendingIntent cbIntent = PendingIntent.getService(this, rc, playIntent, 0);
                        // A null PendingIntent is reported with a toast, and nothing is queued or
                        // logged.
                        if (cbIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent whose AUTOPLAY extras
                            // carry the callback, so the request is not lost while the service is
                            // unbound.
                            if (mCacheService != null)
                            {
                                mCacheService.download(item.uri, false, true, cbIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", cbIntent);
                                startService(cacheIntent);
                            }
                            sendPlayEvent = true;
                        }
                    }
                }
                break;
            }
            // Queues a download with no autoplay: a direct queueDownload call when bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
            // downloadable are ignored.
            case 12:
            {
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (mCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            mCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // item does nothing while unbound.
                if (mPlaylist != null && mCacheService != null)
                {
                    AudioItem item = mPlaylist.getItem(trackIndex);
                    if (item != null)
                    {
                        mCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track and count as a play event.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                sendPlayEvent = true;
                break;
            }
            // Pauses only when the service is playing this activity's playlist and the chosen row
            // is its current track; for any other row the item does nothing. Autoplay is turned
            // off before the pause action is sent.
            case 16:
            {
                // Pause audio if it's playing
                if (mAudioService != null &&
                    mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // Same guard as pause, but sends the service's stop action instead.
            case 17:
            {
                if (mAudioService != null &&
                    mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the current track of this playlist, playback is stopped directly on the service
            // before the cache progress is reset. For any other track only the progress reset is
            // done, and only while the cache service is bound. In the first branch cacheChanged is
            // set even when the cache service is null, so the list is redrawn anyway.
            case 18:
            {
                if (mAudioService != null && mPlaylist != null)
                {
                    boolean cacheChanged = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex))
                    {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        mAudioService.stopPlayback();
                        // Queue the requested download
                        if (mCacheService != null)
                        {
                            mCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    }
                    else if (mCacheService != null)
                    {
                        // Queue the requested download
                        mCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged)
                    {
                        // Changing the cache state will change the UI.
                        // Try to refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the item, through the bound service or, while unbound,
            // through a DELETE intent carrying the URI.
            case 19:
            {
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (mCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            mCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Logged once per handled play action, after the switch, so a case that fails to start
        // playback does not log.
        if (sendPlayEvent)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio263463");
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When it is denied and a
     * rationale should be shown, a dialog explains why; its OK button requests the permission.
     * When denied with no rationale needed, the request is made at once, and the result arrives in
     * onRequestPermissionsResult keyed by the REQUEST_ code. When already granted, the sound is
     * set immediately and the pending state is cleared. mPendingRingtoneType holds the track
     * index, not a ringtone type.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        mPermissionRequestCode = requestCode;
        mPendingRingtoneType = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // We need to explain to the user why permission is required, then
                // request it
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Make permission request
                                ActivityCompat.requestPermissions(Radio263463.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestCode);
                                break;
                            }
                            // The negative button, or any other button value, abandons the request
                            // by resetting both pending fields to -1.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                mPermissionRequestCode = -1;
                                mPendingRingtoneType = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener occ = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Manually cancelled - clear the request
                        mPermissionRequestCode = -1;
                        mPendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), ocl, occ);
            }
            else
            {
                // Make permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already granted
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Cleared here because the work has already been handed off synchronously, so a later
            // settings or permission result finds nothing to resume.
            mPermissionRequestCode = -1;
            mPendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony. Each failure shows a long toast and returns. On success it passes the
     * item, the playlist folder and the sound type to SetRingtoneService, which reports back
     * through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneOrSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (mPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (mPlaylist.isValidIndex(trackIndex))
        {
            item = mPlaylist.getItem(trackIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds pass this check on
        // any device.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(ringtoneIntent);
    }

    /**
     * Turns a RingtoneManager type into its display-name resource for the toasts. Any other value
     * throws, for example 99 gives "Invalid type: 99". The callers in this class pass only the
     * three RingtoneManager constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameId);
    }

    /**
     * Dispatches by view id; a null view is ignored, and ids not matched below fall through and do
     * nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Hands this activity's playlist to the service before sending PLAY, so the service plays
        // this list and not whatever it held before. The track index is the playlist's current
        // index, or 0 with no playlist. Nothing happens while the service is unbound.
        if (id == R.id.play)
        {
            if (mAudioService != null)
            {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = 3;
                Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263463");
            }
            return;
        }
        // Pause and stop are sent whenever the service is bound, without checking which playlist
        // it is playing.
        if (id == R.id.pause)
        {
            if (mAudioService != null)
            {
                Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (id == R.id.stop)
        {
            if (mAudioService != null)
            {
                Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        // When the service is playing this playlist, the service moves to the previous track.
        // Otherwise only the local playlist's current index moves, and a full redraw shows the new
        // selection. With no playlist at all a toast is shown.
        if (id == R.id.prev)
        {
            if (isPlayingOurPlaylist())
            {
                Intent prevIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(prevIntent);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.previous();
                // Force a full redraw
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
            return;
        }

        // Mirrors the previous button; a local advance passes AdvanceReason.MANUAL to
        // Playlist.next.
        if (id == R.id.next)
        {
            if (isPlayingOurPlaylist())
            {
                Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(nextIntent);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                // Force a full redraw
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
            return;
        }

        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. The
        // toast text confirms the new state.
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
        // null mode counts as OFF, so the first tap then sets ONE_TRACK.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null
                    ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Shows pause only when playback is running and the service is playing this playlist; in every
     * other case play is shown. The two buttons always have opposite visibility. Button fields are
     * looked up lazily because they may still be null at this point.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingOurPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view on first use; with no such view in the layout the text is dropped.
     */
    private void setTimeText(String currentTime)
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

    /**
     * Stores the text in mStatusText even when the view is missing, so it is saved in
     * onSaveInstanceState and compared with the no-track string in the Stopped handling.
     */
    private void setTrackTitle(String title)
    {
        mStatusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter rather than the
     * playlist. Only with an item and a service reference does it send PLAY with the track index.
     * If the service is not bound it binds with the same intent and returns; onServiceConnected
     * then refreshes the now-playing state. Otherwise updateNowPlaying runs at once.
     */
    private void playTrack(int trackIndex)
    {
        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && mAudioService != null)
        {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);
            Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clear the title view so the title is set again
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Saves the track-info dialog contents, fetch and refresh flags, and the status text so that
     * onCreate can restore them after recreation. pendingItem is stored only when non-null, so a
     * restore without it reads null.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the field's last value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_PROGRESS_ACTION_PENDING, progressActionPending);
        state.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        state.putString(STATE_STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is handing over a retained instance; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the radio controls into the stub, wires play, pause, stop and the seek bar, and
     * sets up the list. It then restores saved state and chooses where the playlist comes from: a
     * stored or expanded file through the playlist manager, or one built from resource arrays.
     * Finally it loads the content ad, records the display rotation and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263463_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View stubInflated = musicControls.inflate();
            // A null from inflate hides the stub so no empty control area is left.
            if (stubInflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        if (seekBarView != null)
        {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1; the default station index replaces it so share text can name a
        // station.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the info dialog was showing or a fetch was pending, that is when a saved
        // pendingItem exists. It decides the max age passed to loadPlaylist below.
        boolean isShowingOrGettingTrackInfo;
        if (savedInstanceState != null)
        {
            isShowingOrGettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                isShowingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (mStatusText != null)
            {
                setTrackTitle(mStatusText);
            }
            progressActionPending = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            isShowingOrGettingTrackInfo = false;
        }

        // The AutoPlayTrack extra is read only on a fresh start, not on recreation, so a rotation
        // does not queue the track again; -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null)
        {
            mAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        mPlayOnLoad = false;

        // While the manager is not already loading, an expandable playlist is loaded from its
        // saved file, and the refresh menu item is kept for it. Otherwise a fixed playlist is
        // built straight from the resource arrays and shown.
        if (!Radio263463_PlaylistManager.isLoading(this))
        {
            // See if there's an existing saved playlist
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio263463_track_types, R.array.Radio263463_track_files);
            if (playlistIsExpandable)
            {
                refreshNeeded = true;
                // Max age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or 24 hours. It is 0
                // while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !isShowingOrGettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Use the default: build a playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given to the prototype playlist in expandPlaylist.
                builder.name = "Radio263463/radio_playlist_73";
                builder = builder.addTracks(this, R.array.Radio263463_track_files,
                    R.array.Radio263463_track_titles, R.array.Radio263463_track_descriptions,
                    R.array.Radio263463_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                mPlaylist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start during a load, expandability is worked out here; after recreation
            // the restored flags are kept. A running expansion shows the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio263463_track_types, R.array.Radio263463_track_files);
                refreshNeeded = playlistIsExpandable;
            }

            if (Radio263463_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs once per id. The track-info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch, clears pendingItem and removes the
     * dialog, so the next showDialog builds a fresh one. When no task is running, cancelling
     * leaves pendingItem set.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list's first visible row and the playlist state to the activity's preferences on
     * every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainedInstance = false;
    }

    /**
     * Stores an empty prototype playlist with the same name, modes and owner as the built-in one
     * as the manager's current playlist. It then asks the manager to expand it from the four
     * resource arrays and to save the result under the playlist filename. The PLAYLIST_EXPANDED
     * broadcast later replaces mPlaylist and stops the spinner started here; an ERROR_EXPANDING
     * status stops it as well.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263463_PlaylistManager.class);

        // Prototype playlist for the playlist manager to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263463/radio_playlist_73";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist protoPlaylist = builder.build();

        // The prototype is passed through the manager's static current playlist rather than in the
        // intent.
        Radio263463_PlaylistManager.setCurrentPlaylist(protoPlaylist);

        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263463_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263463_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263463_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263463_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263463_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Only for an expandable playlist: refreshes the ad and checks the manager's saved status.
     * EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour max age, and any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio263463_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the newly-saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with a START intent (player type 3) and binds
     * the cache service. It registers the three local receivers and refreshes the now-playing
     * view. bindRequested stops a second bind while the first is still pending.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound keeps bindService's result, so a failed bind stays false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                mLocalBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns early until the audio service connects; onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync and unbinds both services. It unregisters all receivers, stops the time blink and the
     * progress updates, and stops the refresh spinner. mAudioService is left set here; onDestroy
     * clears it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Radio263463_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            mCacheService = null;
        }

        // The audio connection is also unbound when a bind was requested but has not connected
        // yet.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        // The time view is made visible again because the blinker may have stopped it while
        // invisible.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing these references makes updateNowPlaying set the title again and keeps a stale
        // seek bar from being written after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * True only when the service is bound, this activity has a playlist, and isSamePlaylist says
     * the service's playlist is the same one. It gates UI updates, prev and next routing, and
     * seeking.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean isMatch = (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
        return isMatch;
    }

    /**
     * Below API 23 (M) write access is assumed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * After the write-settings screen the result code is ignored and access is checked again. If
     * granted and a request is pending, setSoundWithPermission resumes with the stored request
     * code and track index; if not, the pending request is dropped. The superclass always sees the
     * result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (mPermissionRequestCode != -1 && mPendingRingtoneType != -1)
                    {
                        setSoundWithPermission(mPermissionRequestCode, mPendingRingtoneType);
                    }
                }
                else
                {
                    mPermissionRequestCode = -1;
                    mPendingRingtoneType = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a sound type and uses the stored track index. An empty
     * grantResults, as when the request is interrupted, counts as a denial. Unknown codes go to
     * the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPermissionRequestCode = -1;
        mPendingRingtoneType = -1;
    }

    /**
     * Shows share as an always-visible action with its icon when shareMenuVisible is set, and
     * removes it otherwise. The refresh item is kept only when refreshNeeded; its reference is
     * stored so the refresh animation methods can expand and collapse it. A spinner asked for
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending)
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
     * Handles share, stop, go to current track, repeat, shuffle and refresh. handled decides
     * whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // With a service that has a current track, the share text is the now-playing text,
            // unless it equals the no-track string, plus the item's URI when it can be shared.
            // This branch does not check which playlist the service is playing. Without such a
            // track, the playlist's current item is described. An empty result falls back to the
            // station name.
            case R.id.share:
            {
                String currentTrack = "";
                if (mAudioService != null && mAudioService.hasCurrentTrack())
                {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        currentTrack = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (currentTrack.length() > 0)
                        {
                            currentTrack = currentTrack + " ";
                        }
                        currentTrack = currentTrack + currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                {
                    currentTrack = describeTrack(mPlaylist.getCurrentItem());
                }
                if (currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                if (mAudioService != null)
                {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The repeat items need a playlist; without one they are left unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (mPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            // The shuffle items apply the mode and still mark the item unhandled, so the
            // superclass also receives it.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Saves the scroll position before expanding so the refreshed list can return to it,
            // then logs a Refresh event.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263463");
                break;
            }
            default:
            {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one Toast so quick mode toggles replace the text instead of queueing toasts; null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * bg of -1 means no background colour, so the controls bar keeps its own; fg is always passed
     * on as the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg)
    {
        if (bg != -1)
        {
            toolbarColor = bg;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fg);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Tints the play, pause and stop buttons and the title and time texts. The tint is taken from
     * the toolbar theme's text colour when -1 is passed, or used as given otherwise. When -1 is
     * passed but no toolbar theme is found, toolbarTint keeps its previous value.
     */
    private void applyThemeColor(int tint)
    {
        // -1 means: take the tint from the toolbar theme
        if (tint == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = tint;
            }
        }
        else
        {
            toolbarTint = tint;
        }

        // The accent starts as the tint and is replaced by the theme's accent colour when a
        // toolbar theme exists.
        toolbarAccent = toolbarTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTint);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(toolbarTint);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(toolbarTint);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Cancels any info fetch and drops pendingItem and the service reference before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        mAudioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio263463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] namesArray = getResources().getStringArray(R.array.activity_000_classes);
        return namesArray;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback never changes these controls. It handles playback state changes, position
     * ticks, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist())
            {
                // Don't bother updating the UI for stuff we don't currently own
                return;
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name; valueOf throws for a null
                // or unknown value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState)
                {
                    // Preparing counts as playing for the buttons. The title comes from the
                    // service, any blink stops, and the seek bar and time reset to zero.
                    case Preparing:
                    {
                        if (mAudioService != null)
                        {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // updateNowPlaying also schedules the once-a-second progress updates.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // A pause makes the time text blink until playback resumes or stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Resets the position display and buttons and stops the blink. The title is
                    // cleared unless it already shows the no-track string, so that message stays.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the text
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Refresh list to update any playing "sprites"
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionStr = TimeFormatter.format(position);
                    setTimeText(positionStr);
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String positionStr = TimeFormatter.format(position);
                    setTimeText(positionStr);
                }
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (npText == null || npText.length() == 0)
                {
                    npText = getString(R.string.no_track);
                }
                else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    {
                        // Clear the text
                        npText = "";
                    }
                }
                setTrackTitle(npText);
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded playlists become mPlaylist, with the
     * stored repeat mode and current shuffle mode applied, and are synced into the service. A
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlayingMatchingPlaylist = true;
                // Decided before mPlaylist is replaced, so the comparison is against the old
                // playlist. A service holding no playlist counts as matching; with no service it
                // does not.
                if (mAudioService == null ||
                        (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)))
                {
                    isPlayingMatchingPlaylist = false;
                }

                // The repeat and shuffle modes stored in the loaded file are overridden with the
                // saved repeat mode, else OFF, and the activity's shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio263463_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(mPlaylist);
                    refreshList();

                    // The loaded playlist is written back through savePlaylist, which also sets it
                    // as the manager's current playlist.
                    savePlaylist();
                    if (isPlayingMatchingPlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a reload onto a paused track the time text starts blinking again,
                    // matching the Paused broadcast handling.
                    if (mAudioService != null && isPlayingOurPlaylist()
                            && mAudioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingMatchingPlaylist = true;
                if (mAudioService == null ||
                        (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)))
                {
                    isPlayingMatchingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio263463_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(mPlaylist);
                    refreshList();

                    if (isPlayingMatchingPlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect here; a missing status is ignored, and a name
                // that is not a PlaylistStatus makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Asks the manager to load the playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.action.LOAD", null, this, Radio263463_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263463_playlist.json");

        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * The playlist to save goes through the manager's static current playlist, not the intent, and
     * is set before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263463.PlaylistManager.action.SAVE", null, this, Radio263463_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263463_playlist.json");
        Radio263463_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * A named preferences file for the PLAYLIST_MODE and REPEAT_MODE keys, separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row plays
     * and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263463");
    }

    /**
     * For the info dialog, each optional section (artist, album, year, shoutcast, description) has
     * a heading, a divider and a text view. All three are shown only when the value is non-empty
     * and hidden otherwise, and the title falls back to a no-title string. For the progress
     * dialog, the fetch is started from pendingItem each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeaderView != null)
                    {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeaderView != null)
                    {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeaderView != null)
                    {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeaderView != null)
                    {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeaderView != null)
                    {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeaderView != null)
                    {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeaderView != null)
                    {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeaderView != null)
                    {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeaderView != null)
                    {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the description's height is only known
                        // after layout; it restores trackInfoScrollY, which is 0 for a newly
                        // fetched track.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeaderView != null)
                    {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        // A failed fetch keeps the URL in lastBadHtml (Radio263463TrackListener)
                        // and still opens the info dialog, with empty info.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio263463TrackListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio263463TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filePath = item.uri;
                            // The asset path is the folder plus the URI; for example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            String audioFolder = mPlaylist != null ? mPlaylist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                filePath = audioFolder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio263463.this, getString(R.string.error_getting_asset_file, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item, for example after a restore where none was saved: the progress
                // dialog is removed and a not-available toast is shown on the next main-loop turn.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio263463.this, getString(R.string.track_info_not_available), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    //
    // TrackInfo
    //

    private String describeTrack(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the parts that are present, e.g. "Song (A, B,
        // Y)", "Song (B, Y)" or "Song (Y)", with no parentheses when all three are missing. The
        // URL follows after a space when the item shows it. Without a title only the URL is used.
        // A non-empty result goes through R.string.listening_to; otherwise it is empty.
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = text + " (";
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist)
                        {
                            text = text + ", ";
                            text = text + artist;
                        }
                        if (hasYear)
                        {
                            text = text + ", ";
                            text = text + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text = text + artist;
                        if (hasYear)
                        {
                            text = text + ", ";
                            text = text + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }

                    text = text + ")";
                }
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
            else
            {
                text = "";
            }
        }
        else
        {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Creates the adapter on first use with the radio row layout, or swaps in the current
     * playlist, and then restores the scroll position. With a bound service it may start playback:
     * a requested track (mAutoPlayTrack 0 or more) or, with mPlayOnLoad, track 0. Either plays
     * only when the service is stopped, or paused on a different playlist. Without a service
     * nothing plays here, and onServiceConnected handles autoplay instead.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio263463);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreScrollPosition();

        boolean currentIsPlaying = false;
        if (mPlaylist != null && mAudioService != null)
        {
            if (mAutoPlayTrack >= 0)
            {
                currentIsPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !currentIsPlaying))
                {
                    playTrack(mAutoPlayTrack);
                }
                // Reset to -1 so the requested track plays only once.
                mAutoPlayTrack = -1;
            }
            else if (mPlayOnLoad)
            {
                currentIsPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !currentIsPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            mPlayOnLoad = false;
        }
    }

    /**
     * Scrolls to the row saved as listIndex, or to row 0 when nothing is saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
     * playback state name and current index. commit writes synchronously before the pause
     * completes.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int visIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visIndex == RecyclerView.NO_POSITION)
            {
                visIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visIndex);
                    if (mPlaylist != null)
                    {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service is playing this playlist. It shows the position, or 0:00 for a
     * position of -1, and the play or pause button. The title is set only when trackTitleView is
     * null, so titles set by broadcasts are not overwritten. While playing, one progress update is
     * scheduled 1000 ms ahead.
     */
    private void updateNowPlaying()
    {
        if (mAudioService == null)
        {
            return;
        }
        else
        {
            boolean serviceIsForUs = isPlayingOurPlaylist();
            if (serviceIsForUs)
            {
                if (mAudioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int currentPosition = mAudioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String positionStr = TimeFormatter.format(currentPosition);
                        setTimeText(positionStr);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (mAudioService.isPlaying() && currentTimeView != null)
                    {
                        // Removing any pending update first keeps a single update chain running,
                        // no matter how often this method is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
            else
            {
                // Service is busy playing another playlist. Leave the buttons and current position text alone.
                return;
            }
        }
    }

    /**
     * Takes a fetch result, possibly delivered off the main thread, and does all UI work in a
     * runnable posted to mainHandler. Album, artist and year are cleared because stream info has
     * none. The description comes from the item, the scroll resets to the top, and the info dialog
     * opens.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String title = item.title;
                    String shoutcast = "";
                    // Empty info is detected by identity with StreamInfo.empty(), so only that
                    // shared instance skips the metadata section.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        shoutcast = info.getSongTitle();
                        // A non-empty song title is added to the title after two line
                        // separators, which leaves a blank line between them.
                        if (shoutcast.length() > 0)
                        {
                            title += line + line + shoutcast;
                            shoutcast = "";
                        }
                        String status = "";
                        // Any non-zero status value reports the stream as online.
                        if (info.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Each line holds one piece of stream data: status, current and unique
                        // listeners, peak listeners, maximum listeners, then bitrate.
                        shoutcast = status + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of showing a file's tags, called by Radio263463TrackInfoCallback (the results of
    // AssetInfoTask and RemoteTrackInfoTask arrive on the main thread).
    void hideTrackInfoProgress()
    {
        // Drops the task reference so a later cancel of the progress dialog does not reach a
        // finished task.
        trackInfoTask = null;
    }

    /**
     * Clears the item so onPrepareDialog does not start another fetch for it.
     */
    void resetTrackInfoState()
    {
        pendingItem = null;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL; otherwise true when it differs from lastBadHtml, the last URL whose
     * stream info could not be read. lastBadHtml is volatile so a value written on another thread
     * is seen here.
     */
    private boolean isNewHtml(String htmlString)
    {
        boolean newHtml = false;
        if (htmlString != null)
        {
            newHtml = !htmlString.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * False for a null service or a null or empty path; otherwise checks whether a file exists at
     * the service's cache path for that name.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Gives the service this playlist while keeping the service's position. When the service
     * already holds a playlist that no longer matches mPlaylist but is the same playlist, the
     * service's current track is carried over. If it holds a different playlist, the method
     * returns without handing anything over. With no service or no playlist it does nothing. For
     * example, if the service is at index 3 but its current item is now at index 5 of the new
     * list, index 5 becomes current.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (mAudioService == null || playlist == null)
        {
            return;
        }

        Playlist servicePlaylist = mAudioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object)mPlaylist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }
                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when its item there is still the one playing;
                // otherwise the current item is searched by identity, then by URI. An index that
                // stays invalid, such as -1, leaves the new playlist's own index unchanged.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
                {
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = playlist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index))
                {
                    playlist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state so rows draw the right play state.
            playlist.playbackState = mAudioService.getState();
        }
        mAudioService.setPlaylist(playlist);
        mAudioService.playerType = 3;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling by back or outside touch goes to cancelHandler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Records the pending request, then explains the need. OK opens the system's write-settings
     * screen for this app, and the outcome comes back in onActivityResult as
     * REQUEST_WRITE_SYSTEM_SETTINGS. Cancel or dismissal drops the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        mPermissionRequestCode = requestCode;
        mPendingRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // Open settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        mPermissionRequestCode = -1;
                        mPendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener occ = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPermissionRequestCode = -1;
                mPendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, ocl, occ);
    }

    /**
     * Loads the content ad into the same layout used in onCreate once the superclass signals the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * built yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else
        {
            // Start once the menu item exists
            progressActionPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner asked for before the menu existed will not
     * start later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Applies the mode to this activity's playlist and to whatever playlist the service holds,
     * even another screen's. It is stored under PLAYLIST_MODE so getShuffleMode returns it next
     * time. Menu callers pass null text, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the mode comes from this playlist, then from the
     * service, then defaults to SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // If we need to specify a mode, get it here.
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null)
        {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null)
        {
            if (mPlaylist != null)
            {
                mode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null)
            {
                mode = mAudioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and this playlist and stores it under REPEAT_MODE, which
     * PlaylistManagerReceiver reads back after a load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (mAudioService != null)
        {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    //
    // Cache services
    //

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the service from the binder, switches it to the shared cache index and merges this
        // activity's own cache file into it. It then starts CacheSyncTask to bring cache records
        // in line with files on disk and with playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            mCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            mCacheService.switchCache(CACHE_INDEX_FILENAME);

            mCacheService.mergeCache("Radio263463_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio263463.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    //
    // Audio services
    //

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Stores the service, refreshes the now-playing view and restarts the blink when paused on
        // this playlist. When the service already holds the same non-empty playlist, that instance
        // is adopted so both sides share one current index; when it holds none or an empty one,
        // this playlist is handed over. A service busy with another non-empty playlist is left as
        // is. A requested autoplay track takes priority over mPlayOnLoad, and both are cleared
        // once used.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            mAudioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // If the service is paused on our playlist, restart the blink.
            if (mAudioService != null && isPlayingOurPlaylist()
                    && mAudioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (mPlaylist != null && mAudioService != null)
            {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (mPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        mPlaylist = servicePlaylist;
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                }

                if (mAutoPlayTrack >= 0)
                {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mPlayOnLoad = false;
                    return;
                }
                if (mPlayOnLoad)
                {
                    playTrack(0);
                    mPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Control views are looked up lazily in several methods, since they may still be null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Each tick flips the time view between visible and invisible; INVISIBLE keeps its layout
     * space. titleBlinkVisible starts false, so the first tick hides the text.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener()
    {
        @Override
        AudioService getAudioService()
        {
            return isPlayingOurPlaylist() ? mAudioService : null;
        }
    };
    /**
     * While playing, updates the seek bar and time text every 1000 ms and stops rescheduling once
     * playback is not running. A position of -1 shows 0:00. It reschedules on the seek bar when
     * there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (mAudioService == null)
            {
                return;
            }
            else if (seekBar != null)
            {
                int currentPosition = mAudioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String positionStr = TimeFormatter.format(currentPosition);
                    setTimeText(positionStr);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (mAudioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                int currentPosition = mAudioService.getPosition();
                if (currentPosition != -1)
                {
                    String positionStr = TimeFormatter.format(currentPosition);
                    setTimeText(positionStr);
                }
                else
                {
                    setTimeText("0:00");
                }
                if (mAudioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Inflated info-dialog content, kept so onPrepareDialog and onSaveInstanceState can reach it.
     */
    private View trackInfoView;
    /**
     * These fields hold what the info dialog shows, filled by showTrackInfo or the tag callbacks
     * and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the menu choice until a result, failure
     * or cancel clears it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed; a matching URL skips a new fetch and shows
     * empty info.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's file; it enables saving in onStop and the
     * status check in onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean mPlayOnLoad;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressActionPending;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist mPlaylist;
    private Radio263463.CacheSyncTask cacheSyncTask;

    private AudioCacheService mCacheService;
    private boolean cacheBound;
    private TrackInfoHolder cacheTask;
    /**
     * -1 until onCreate picks the default station index.
     */
    int stationId = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Both are -1 when no ringtone request is pending; otherwise they hold a REQUEST_ code and the
     * track index.
     */
    private int mPermissionRequestCode = -1;
    private int mPendingRingtoneType = -1;
    private AudioService mAudioService;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarTint = 0xdfffffff;
    private int toolbarAccent = 0xdfffffff;
    /**
     * serviceBound is set on connect; bindRequested is set when a bind is started, so both onStart
     * and onStop cover a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Whether ringtone is supported by this activity.
    // Declared here because it affects menu items.
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;
    private boolean shareMenuVisible = true;
    private static boolean sControlsEnabled = true;
    private boolean titleBlinkVisible = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    private int mAutoPlayTrack = -1;
    private String mStatusText;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Managed dialog ids used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * These codes serve both as permission request codes and as the context-menu sound actions; 50
     * is kept apart for the write-settings activity result.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Bundle keys; onSaveInstanceState and onCreate must use the same strings or restored values
     * come back as defaults.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The shared cache index that cacheConnection switches the cache service to before merging
     * this activity's cache file.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

    /**
     * Reconciles cache records with files on disk and with the service's playback, off the main
     * thread. It returns whether any record changed so onPostExecute can redraw the list. It reads
     * the activity's playlist and service fields through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio263463 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.mPlaylist;
            final AudioCacheService cache = activity.mCacheService;
            boolean needsRefresh = false;
            if (playlist != null && cache != null)
            {
                boolean isConnected = NetworkState.isConnected();

                final AudioService service = activity.mAudioService;
                if (service != null)
                {
                    // When the service is not on this playlist, every item is compared with
                    // AudioItem.empty() instead of a real current item.
                    boolean audioPlaylistIsCuedUp = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem;
                    if (audioPlaylistIsCuedUp)
                    {
                        currentItem = service.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isItemCurrent = item.matches(currentItem);
                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);

                                // A record with a file stays cached only while the file exists;
                                // otherwise it is marked uncached.
                                if (cacheItem.cached)
                                {
                                    if (!activity.cacheFileExists(cache, cacheItem.fileName))
                                    {
                                        cache.setCached(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure nothing stays DOWNLOADED without a usable file
                                    if (activity.cacheFileExists(cache, cacheItem.fileName))
                                    {
                                        cache.setCached(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // The state used below is read from the record fetched at the top
                                // of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued records are queued again only while the network is
                                // connected, and only for downloadable items that are not live
                                // streams.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!audioPlaylistIsCuedUp || !isItemCurrent))
                                {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current item's record takes STREAMING, PLAYING or PAUSED from
                            // the service; a service that is neither playing nor paused leaves the
                            // record as it is.
                            if (audioPlaylistIsCuedUp && isItemCurrent)
                            {
                                CacheItem.CacheState playState;
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!service.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, playState);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Not playing
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (activity.cacheFileExists(cache, cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cache, cacheItem.fileName))
                                    {
                                        cache.setCached(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null)
            {
                AudioCacheService cacheService = activity.mCacheService;
            }
            return needsRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the whole list only when the task was not cancelled, something changed and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object pObject)
        {
            Boolean refreshNeeded = (Boolean)pObject;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
            {
                // Full list refresh so that the list can revert to live buttons if needed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
