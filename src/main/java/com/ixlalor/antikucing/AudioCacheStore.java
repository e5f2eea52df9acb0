/*
 * Declares the per-URI cache operations: setters for progress, status, temp path and cached flag,
 * getters that read them back, and a hook for a status listener; AudioCacheMap implements it.
 */
package com.ixlalor.antikucing;

import com.ixlalor.antikucing.CacheItem.Status;

/**
 * The audio cache: one item per URI
 */
public interface AudioCacheStore {

	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setStatusListener(ItemStatusListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, Status status);

	void setStatus(String fromUri, Status status);

	void setTempPath(String fromUri, String path);

	void setItemFlag(String fromUri, boolean flag);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	Status getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String getTempPath(String fromUri);
}
