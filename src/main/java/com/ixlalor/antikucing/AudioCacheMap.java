/*
 * Holds one CacheItem per URI in insertion order, creating an item on the first write for a URI
 * and deriving its file name, file path and temp path from the URI. Reads of an unknown URI get a
 * fresh empty item and leave the map unchanged. Status writes, including setProgressStatus, notify
 * the listener; the other writes don't. writeToParcel and CREATOR use the same field order, so a
 * map survives the save and load round trip, though without its listener.
 */
package com.ixlalor.antikucing;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.antikucing.CacheItem.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to item, kept in the app's external cache folder. It travels
 * between the services as a parcel; the status listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, which writeToParcel follows and CREATOR rebuilds.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private ItemStatusListener statusListener;

	@Override
	public CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// Fields changed on the returned empty item are not stored.
		return item != null ? item : CacheItem.empty();
	}

	// the item of fromUri, added when the map does not hold it yet
	private CacheItem putItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.uri = fromUri;
			item.fileName = Uri.parse(fromUri).getLastPathSegment();
			item.filePath = getCacheDirectory() + "/" + item.fileName;
			item.tempPath = item.filePath + ".tmp";
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory() {
		// The path is rebuilt on each call, and no directory is created here.
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.ixlalor.antikucing/cache";
	}

	@Override
	public void setStatusListener(final ItemStatusListener listener) {
		statusListener = listener;
	}

	@Override
	public void setProgress(final String fromUri, final int progress) {
		putItem(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(final String fromUri, final int progress,
			final Status status) {
		putItem(fromUri).progress = progress;
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(final String fromUri, final Status status) {
		putItem(fromUri).status = status;
		// Without a listener the status is still stored.
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setTempPath(final String fromUri, final String path) {
		putItem(fromUri).tempPath = path;
	}

	@Override
	public void setItemFlag(final String fromUri, final boolean flag) {
		putItem(fromUri).cached = flag;
	}

	@Override
	public boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(final String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public Status getStatus(final String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(final String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(final String fromUri) {
		return getItem(fromUri).fileName;
	}

	@Override
	public String getTempPath(final String fromUri) {
		return getItem(fromUri).tempPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Layout: item count, then per item four strings, the status name, progress, and cached as
		// 1 or 0; CREATOR must read them in this order.
		out.writeInt(items.size());
		for (final CacheItem item : items.values()) {
			out.writeString(item.uri);
			out.writeString(item.fileName);
			out.writeString(item.filePath);
			out.writeString(item.tempPath);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// Reads exactly the written count, and a later item with the same URI replaces the
			// earlier one.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = new CacheItem();
				item.uri = in.readString();
				item.fileName = in.readString();
				item.filePath = in.readString();
				item.tempPath = in.readString();
				// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
				// turns into ERROR.
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
