package com.ixlalor.antikucing;

/**
 * One cached file: where it comes from, where it is kept and how far its download is
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * The defaults are empty strings and NONE, so reads of an unknown item never give null.
	 */
	public String uri = "";
	public String fileName = "";
	public String filePath = "";
	public String tempPath = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
