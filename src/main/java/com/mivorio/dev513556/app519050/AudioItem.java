package com.mivorio.dev513556.app519050;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a file shipped in the assets (uri relative to the
 * playlist's folder) or a remote file that can be downloaded into the cache.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track types of the station arrays (R.array.*_track_types): "stream", "asset", "file".
	 */
	public enum Type
	{
		LIVE_STREAM,
		ASSET,
		REMOTE_FILE;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Maps a track type string of the resource arrays. An unknown type is a remote file when the
		 * file name has a scheme (http://...), otherwise an asset.
		 */
		public static Type fromTrackType(String trackType, String file)
		{
			if ("stream".equals(trackType))
			{
				return LIVE_STREAM;
			}
			else if ("asset".equals(trackType))
			{
				return ASSET;
			}
			else if ("file".equals(trackType))
			{
				return REMOTE_FILE;
			}
			return ((file != null) && file.contains("://")) ? REMOTE_FILE : ASSET;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * An item no playlist item matches: empty uri and title.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(Type.REMOTE_FILE, "", "", "");
	}

	/**
	 * True when both are null, or both are set and match.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.matches(b);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * Live streams and remote files are fetched over the network.
	 */
	public boolean isRemote()
	{
		return type != Type.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the cache.
	 */
	public boolean isDownloadable()
	{
		return type == Type.REMOTE_FILE;
	}

	/**
	 * A network address is worth sharing; an asset's relative name is not.
	 */
	public boolean hasShareableUri()
	{
		return isRemote() && !TextUtils.isEmpty(uri);
	}

	/**
	 * Same track: same type and same uri.
	 */
	public boolean matches(AudioItem other)
	{
		return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
