package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A station's tracks with a current index and its shuffle and repeat modes. Built from the
 * station's four resource arrays (PlaylistBuilder), or read from and written to a JSON file in
 * the app's files directory (PlaylistLoader).
 */
public class Playlist
{
	/**
	 * Folder inside assets/ that holds the shipped tracks; an asset item's uri is relative to it.
	 */
	public static final String DEFAULT_AUDIO_FOLDER = "audio";

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		AUTOMATIC
	}

	/** The owner activity's class name. */
	public String id;
	/** The playlist's key, e.g. "Radio263463/radio_playlist_73". */
	public String name;
	public String folder = DEFAULT_AUDIO_FOLDER;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** Indexes played in the current shuffle round. */
	private final Set<Integer> shufflePlayed = new HashSet<Integer>();
	private final Random random = new Random();

	private Playlist(List<AudioItem> items)
	{
		this.items = new ArrayList<AudioItem>(items);
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the station's track arrays are usable (same non-zero length) and hold at least one
	 * network track (live stream or remote file), so the playlist manager has something to refresh.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		String[] types;
		String[] files;
		try
		{
			Resources resources = context.getResources();
			types = resources.getStringArray(typesResId);
			files = resources.getStringArray(filesResId);
		}
		catch (Resources.NotFoundException e)
		{
			return false;
		}
		if ((types.length == 0) || (types.length != files.length))
		{
			return false;
		}
		for (int i = 0; i < types.length; i++)
		{
			if (AudioItem.Type.fromTrackType(types[i], files[i]) != AudioItem.Type.ASSET)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before playlists are compared. Nothing needs preparing here.
	 */
	public static void prepare()
	{
	}

	public synchronized int size()
	{
		return items.size();
	}

	public synchronized boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * Null when the index is out of range.
	 */
	public synchronized AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * -1 only when the playlist is empty.
	 */
	public synchronized int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index out of range is ignored.
	 */
	public synchronized void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public synchronized AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public synchronized boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	/**
	 * Moves to the next track and returns its index, or returns -1 and stays where it is when there
	 * is no next track. A MANUAL advance always moves, wrapping at the end. An AUTOMATIC one stays on
	 * the track with ONE_TRACK, wraps with ALL_TRACKS and ends after the last track with OFF. With
	 * SHUFFLE the next track is a random one not yet played in this round; a round ends when every
	 * track has been played.
	 */
	public synchronized int next(AdvanceReason reason)
	{
		int count = items.size();
		if (count == 0)
		{
			return -1;
		}
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		boolean mayWrap = (reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS);
		int nextIndex;
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1))
		{
			shufflePlayed.add(currentIndex);
			if (shufflePlayed.size() >= count)
			{
				shufflePlayed.clear();
				if (!mayWrap)
				{
					return -1;
				}
				shufflePlayed.add(currentIndex);
			}
			List<Integer> left = new ArrayList<Integer>();
			for (int i = 0; i < count; i++)
			{
				if (!shufflePlayed.contains(i))
				{
					left.add(i);
				}
			}
			nextIndex = left.get(random.nextInt(left.size()));
		}
		else
		{
			nextIndex = currentIndex + 1;
			if (nextIndex >= count)
			{
				if (!mayWrap)
				{
					return -1;
				}
				nextIndex = 0;
			}
		}
		currentIndex = nextIndex;
		return currentIndex;
	}

	/**
	 * Moves to the previous track, wrapping from the first to the last; -1 when empty.
	 */
	public synchronized int previous()
	{
		int count = items.size();
		if (count == 0)
		{
			return -1;
		}
		currentIndex = (currentIndex > 0) ? currentIndex - 1 : count - 1;
		return currentIndex;
	}

	/**
	 * Index of the first item that matches the given one, -1 if none.
	 */
	public synchronized int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist, possibly another build of it: same id and name. A refreshed (expanded)
	 * playlist is the same playlist as the one it was expanded from.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		return (other != null) && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/**
	 * The very same object.
	 */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * Builds a playlist from the station's arrays. The playlist manager runs it on its worker
	 * thread and may cancel it from the main thread.
	 */
	public static class PlaylistBuilder
	{
		public String name;
		public String ownerClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * The playlist belongs to the given context's class unless ownerClassName is set otherwise.
		 */
		public PlaylistBuilder(Context context)
		{
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name)
		{
			this.ownerClassName = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * One track per file; a missing title, description or type is taken as empty.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == PlaylistLoader.LoaderState.PENDING)
			{
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
			{
				String type = (i < types.length) ? types[i] : "";
				items.add(new AudioItem(AudioItem.Type.fromTrackType(type, files[i]), files[i],
					(i < titles.length) ? titles[i] : "", (i < descriptions.length) ? descriptions[i] : ""));
			}
			return this;
		}

		/**
		 * Null when cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = ownerClassName;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (!isCancelled())
			{
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files directory. The file
	 * holds the time it was written, so a reader can tell its age.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written (ms since the epoch); set by load. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't be
		 * read or isn't a playlist. A cancelled read returns quietly without a playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = LoaderState.RUNNING;
			try
			{
				JSONObject json = new JSONObject(readText(new File(context.getFilesDir(), filename)));
				long fileTimestamp = json.getLong("timestamp");
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.link = json.optString("link", null);
				builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				JSONArray jsonItems = json.getJSONArray("items");
				for (int i = 0; (i < jsonItems.length()) && !isCancelled(); i++)
				{
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.Type.valueOf(jsonItem.getString("type")), jsonItem.getString("uri"),
						jsonItem.optString("title", null), jsonItem.optString("description", null));
					item.album = jsonItem.optString("album", null);
					item.artist = jsonItem.optString("artist", null);
					item.year = jsonItem.optString("year", null);
					builder.items.add(item);
				}
				if (isCancelled())
				{
					return;
				}
				Playlist loaded = builder.build();
				loaded.folder = json.optString("folder", DEFAULT_AUDIO_FOLDER);
				playlist = loaded;
				timestamp = fileTimestamp;
				state = LoaderState.FINISHED;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("source", playlist.source.name());
				JSONArray jsonItems = new JSONArray();
				for (int i = 0; i < playlist.size(); i++)
				{
					AudioItem item = playlist.getItem(i);
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("type", item.type.name());
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("album", item.album);
					jsonItem.put("artist", item.artist);
					jsonItem.put("year", item.year);
					jsonItems.put(jsonItem);
				}
				json.put("items", jsonItems);
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist read by load (or given to the constructor); null before a successful load.
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		private static String readText(File file) throws IOException
		{
			InputStream in = new FileInputStream(file);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
	}
}
