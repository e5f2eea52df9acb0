/*
 * Runs an Android service that owns an audio cache store and hands long work to other services:
 * downloads go to FileDownloader, saving to AudioCacheSaver and loading to AudioCacheLoader, each
 * started with an intent. Their results come back as broadcasts to three receivers registered in
 * onCreate. These receivers update item status in the store and rebroadcast under AudioCache
 * action names. The store interface methods delegate to the current map and fall back to empty
 * values once onDestroy has nulled it. Save and load are kept in order by the saving flag and the
 * pending and queued file names, so a load asked for during a save waits until that save's result
 * arrives.
 */
package com.ixlalor.antikucing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.ixlalor.antikucing.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the audio cache and downloads audio files into it
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Name of the last file whose load completed; onDestroy saves back to it, and while it is
	 * still empty that final save does nothing.
	 */
	String loadedFileName = "";
	/**
	 * Load requested while a save was pending; the saver receiver starts it once the save ends,
	 * and an empty string means none is waiting.
	 */
	String queuedLoadFile = "";
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks it for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();// default
	/**
	 * Optional in-process listener; the store's own listener forwards each status change here
	 * after broadcasting it.
	 */
	private ItemStatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File name of the save in progress; a saver result is only acted on when its FILENAME matches
	 * this, and a second save to the same name is ignored while it is set.
	 */
	private String pendingSaveFile;
	/**
	 * Same role for loads: results naming another file are dropped, and loadCache ignores a
	 * request for this name.
	 */
	private String pendingLoadFile;
	/**
	 * Set when a save is started and cleared on any matching saver result; loadCache checks it to
	 * defer loads.
	 */
	private boolean saving;
	/**
	 * Set and cleared together with pendingLoadFile.
	 */
	private boolean loading;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands back a new ServiceBinder built around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {

		// The field initializer already creates a map, so this only replaces one that is missing
		// or is the shared EMPTY_CACHE.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}

		// Each status change the store reports is broadcast as STATUS_CHANGE and then passed to
		// the optional listener; the LOADED handler attaches an identical listener to each newly
		// loaded map, since the replacement would otherwise have none.
		cache.setStatusListener(new ItemStatusListener() {

			@Override
			public void onStatusChanged(String fromUri, Status status) {
				broadcastStatus(fromUri, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(fromUri, status);
				}
			}

		});

		// The null checks keep receivers from being registered twice; with RECEIVER_NOT_EXPORTED,
		// broadcasts from other apps do not reach them.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlalor.antikucing.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlalor.antikucing.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlalor.antikucing.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlalor.antikucing.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlalor.antikucing.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlalor.antikucing.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlalor.antikucing.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
				// Registering a fresh saver receiver resets the save state, so no stale pending
				// name blocks a new save.
				saving = false;
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlalor.antikucing.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlalor.antikucing.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlalor.antikucing.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
				loading = false;
				pendingLoadFile = "";
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's result is not handled
		// here; clearing pendingSaveFile first keeps saveCache from skipping the save when
		// loadedFileName equals the old pending name.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadFile = "";
		}
		// Example: after loading 'a.dat', loadedFileName is 'a.dat' and the whole map is sent to
		// AudioCacheSaver for that file; if no load ever finished, the name is empty and nothing
		// is saved.
		saveCache(loadedFileName); // last saving before shutting down
		if (cache != null) {
			// The listener is detached before the map is dropped, so later status changes on that
			// map no longer broadcast from this service.
			cache.setStatusListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Each command is routed on its action string; unknown actions match no branch and still
		// return START_NOT_STICKY.
		final String action = intent.getAction();

		if (action.equals("com.ixlalor.antikucing.AudioCache.action.START")) {

			// nothing to do, the service is running

		} else if (action.equals("com.ixlalor.antikucing.AudioCache.action.SAVE_CACHE")) {

			// A missing or empty FILENAME falls back to the default cache file, so SAVE_CACHE and
			// LOAD_CACHE sent with no extras use the same file.
			String toFile = intent.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
			if (toFile == null || toFile.length() == 0) {
				toFile = "com.ixlalor.antikucing_cache.dat";
			}

			saveCache(toFile);
		} else if (action.equals("com.ixlalor.antikucing.AudioCache.action.LOAD_CACHE")) {

			String fromFile = intent.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
			if (fromFile == null || fromFile.length() == 0) {
				fromFile = "com.ixlalor.antikucing_cache.dat";
			}

			loadCache(fromFile);
		} else if (action.equals("com.ixlalor.antikucing.AudioCache.action.SET_ITEM")) {

			// not handled

		} else if (action.equals("com.ixlalor.antikucing.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent
					.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.ixlalor.antikucing.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra(
					"com.ixlalor.antikucing.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.ixlalor.antikucing.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// With START_NOT_STICKY, Android does not recreate the service after the process is killed
		// just to redeliver this command.
		return START_NOT_STICKY;
	}

	/**
	 * The store methods below delegate to the current map; after onDestroy has set it to null,
	 * getters return an empty item, an empty string, false or NONE, and setters do nothing.
	 */
	@Override
	public CacheItem getItem(final String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public void setStatusListener(final ItemStatusListener listener) {
		statusListener = listener;
	}

	@Override
	public void setProgress(final String fromUri, final int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public void setProgressStatus(final String fromUri, final int progress,
			final Status status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public void setStatus(final String fromUri, final Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public void setTempPath(final String fromUri, final String path) {
		if (cache != null) {
			cache.setTempPath(fromUri, path);
		}
	}

	@Override
	public void setItemFlag(final String fromUri, final boolean flag) {
		if (cache != null) {
			cache.setItemFlag(fromUri, flag);
		}
	}

	@Override
	public boolean hasItem(final String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public boolean isCached(final String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public Status getStatus(final String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : Status.NONE;
	}

	@Override
	public String getFilePath(final String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public String getFileName(final String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public String getTempPath(final String fromUri) {
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	/**
	 * Returns true when the request was met from the cache or handed to FileDownloader, and false
	 * for a null or empty URI, a null cache or no network. With overwrite false, a cached entry
	 * whose file still exists is marked READY and announced with ALREADY_IN_CACHE, while a cached
	 * entry whose file is gone falls through to a new download. With overwrite true, the cache
	 * check is skipped.
	 */
	public boolean download(final String fromUri, final boolean overwrite,
			final boolean autoPlay) {
		boolean queued = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			boolean isCached = false;

			if (!overwrite) {
				isCached = cache.isCached(fromUri);
				if (isCached) {
					final String filePath = cache.getFilePath(fromUri);
					final File file = new File(filePath);
					if (file.exists()) {
						cache.setStatus(fromUri, Status.READY);

						final Intent intent = new Intent();
						intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
						intent.putExtra("com.ixlalor.antikucing.extra.TO_PATH", filePath);
						intent.putExtra("com.ixlalor.antikucing.extra.AUTOPLAY", autoPlay);
						sendBroadcast(intent);
						queued = true;
						return queued;
					}
				}

			}

			// Without a network nothing is queued and no status is set, so the item keeps whatever
			// status it had.
			if (NetworkUtils.isAvailable()) {
				// QUEUED is set before FileDownloader starts, so the receiver's later DOWNLOADING,
				// DOWNLOADED or ERROR updates come after it.
				cache.setStatus(fromUri, Status.QUEUED);
				final File cacheDir = new File(this.cache.getCacheDirectory());
				// The cache directory is created if needed before the download writes into it; the
				// result of mkdirs is not checked.
				cacheDir.mkdirs();

				final String tempPath = cache.getTempPath(fromUri);
				cache.setTempPath(fromUri, tempPath);

				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlalor.antikucing.extra.TO_PATH",
						cache.getFilePath(fromUri));
				intent.putExtra("com.ixlalor.antikucing.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlalor.antikucing.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.ixlalor.antikucing.extra.OVERWRITE", false);
				final ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
				forbiddenMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.ixlalor.antikucing.extra.UNACCEPTABLE_MIME_TYPES",
						forbiddenMimeTypes);
				startService(intent);
				queued = true;
				return queued;
			}
		}

		return queued;
	}

	// tell subscribers that an error occurred
	void broadcastError() {
		// The FILE extra is an empty string, so listeners cannot tell from this broadcast alone
		// which item failed.
		final Intent intent = new Intent();
		intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlalor.antikucing.extra.FILE", "");
		sendBroadcast(intent);
	}

	// tell subscribers that the status of an item has changed
	void broadcastStatus(final String fromUri, final Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlalor.antikucing.extra.STATUS", status.name());
		intent.putExtra("com.ixlalor.antikucing.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * Sends the entire map to AudioCacheSaver to be written to toFile. Null or empty names, a null
	 * cache and a repeat request for the save already pending are ignored, and the cast requires
	 * the current store to be an AudioCacheMap. saving and pendingSaveFile are set before the
	 * service starts, so a load that arrives meanwhile is queued.
	 */
	void saveCache(final String toFile) {
		if (toFile != null && toFile.length() > 0 && cache != null
				&& !toFile.equals(pendingSaveFile)) {

			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.ixlalor.antikucing.extra.AUDIO_CACHE",
					(AudioCacheMap) cache);
			intent.putExtra("com.ixlalor.antikucing.extra.FILENAME", toFile);
			saving = true;
			pendingSaveFile = toFile;
			startService(intent);

		}
	}

	/**
	 * Starts a background load from fromFile, ignoring a request for the file already being
	 * loaded. The loaded map only replaces the current one when LOADED arrives with a name equal
	 * to pendingLoadFile. While a save is pending, the load is queued in queuedLoadFile instead
	 * and started when the save ends. If the load started here is the one that was queued, the
	 * queue is cleared so it does not run a second time.
	 */
	void loadCache(final String fromFile) {
		// A deferred load is replaced, not merged: if two loads arrive during one save, only the
		// last name stays in queuedLoadFile.
		if (fromFile != null && fromFile.length() > 0 && cache != null
				&& !fromFile.equals(pendingLoadFile)) {
			if (saving) {
				queuedLoadFile = fromFile;
				return;
			}

			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlalor.antikucing.extra.FILENAME", fromFile);
			loading = true;
			pendingLoadFile = fromFile;
			startService(intent);

			if (fromFile.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}

	/**
	 * Returns false only when a precondition fails: null cache, null or empty URI, no network or
	 * item not cached. Otherwise it returns true at once, and the outcome arrives later as a
	 * DELETED or ERROR broadcast; a cached item with an empty path also returns true, with no
	 * change.
	 */
	public boolean deleteItem(final String fromUri) {
		boolean deleted = true;
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& NetworkUtils.isAvailable() && cache.isCached(fromUri)) {
			final String filePath = cache.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				// A file that is already missing counts as deleted: the flag and status are reset
				// at once, with no broadcast.
				if (new File(filePath).exists()) {
					// delete the file in the background and report the result
					new FileDeleter(new FileDeleter.Listener() {

						@Override
						public final void onDeleted(final boolean success) {
							if (success) {
								// A successful delete clears the item flag and sets READY, the
								// same end state as the missing-file branch below.
								cache.setItemFlag(fromUri, false);
								cache.setStatus(fromUri, Status.READY);
								final Intent intent = new Intent();
								intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
								intent.putExtra("com.ixlalor.antikucing.extra.TO_PATH", filePath);
								sendBroadcast(intent);
							} else {
								// The message is a string resource formatted with the file path,
								// and FILE carries the URI, matching the downloader error
								// rebroadcast.
								final String message = getString(
										R.string.unable_to_delete_file, filePath);
								final Intent intent = new Intent();
								intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.ixlalor.antikucing.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.ixlalor.antikucing.extra.FILE", fromUri);
								sendBroadcast(intent);
							}
						}

					}).execute(filePath);
				} else {
					cache.setItemFlag(fromUri, false);
					cache.setStatus(fromUri, Status.READY);
				}
			}
		} else {
			deleted = false;
		}
		return deleted;
	}

	/**
	 * 
	 * download broadcast receiver
	 * 
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each downloader action sets a status on the item, and DOWNLOADING, DOWNLOADED and
			// ERROR also send a matching AudioCache broadcast; intents for URIs the store does not
			// hold are dropped.
			final String action = intent.getAction();

			// downloading started
			if ("com.ixlalor.antikucing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.ixlalor.antikucing.extra.TO_PATH");

					cache.setStatus(fromUri, Status.DOWNLOADING);
					final Intent newintent = new Intent();
					newintent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.DOWNLOADING");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
					newintent.putExtra("com.ixlalor.antikucing.extra.TO_PATH", toPath);

					sendBroadcast(newintent);
				}
			}

			// downloading finished
			if ("com.ixlalor.antikucing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.ixlalor.antikucing.extra.TO_PATH");

					// The item is flagged true once downloaded; deleteItem sets it back to false
					// after removing the file.
					cache.setItemFlag(fromUri, true);
					cache.setStatus(fromUri, Status.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra(
							"com.ixlalor.antikucing.extra.AUTOPLAY", false);
					final Intent newintent = new Intent();
					newintent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.DOWNLOADED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
					newintent.putExtra("com.ixlalor.antikucing.extra.TO_PATH", toPath);
					newintent.putExtra("com.ixlalor.antikucing.extra.AUTOPLAY", autoPlay);
					sendBroadcast(newintent);

				}
			} else if ("com.ixlalor.antikucing.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri)) {
					// Cancellation only updates the status; broadcastCancelled is used for saves
					// and loads only, not for downloads.
					cache.setStatus(fromUri, Status.CANCELLED);

				}
			} else if ("com.ixlalor.antikucing.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, Status.ERROR);

					final String message = intent
							.getStringExtra("com.ixlalor.antikucing.extra.ERROR_MESSAGE");
					// An error that has a message is forwarded with that message and the URI;
					// without one, the generic ERROR carries an empty FILE.
					if (message != null && message.length() > 0) {
						// broadcast the error message that had occured
						final Intent newintent = new Intent();
						newintent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.ERROR");
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra("com.ixlalor.antikucing.extra.ERROR_MESSAGE", message);
						newintent.putExtra("com.ixlalor.antikucing.extra.FILE", fromUri);
						sendBroadcast(newintent);
					} else {
						// tell subscribers that an error occurred
						broadcastError();
					}
				}
			}

		}
	}

	/**
	 * Used by the saver and loader receivers, so FILENAME here names a cache file, not an item
	 * URI.
	 */
	void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlalor.antikucing.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Results whose FILENAME does not match pendingSaveFile are ignored, so a late result
			// from an earlier save to another name cannot clear the state of the current one.
			final String action = intent.getAction();

			// saving finished
			if ("com.ixlalor.antikucing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					final Intent newintent = new Intent();
					newintent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.SAVED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.ixlalor.antikucing.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(newintent);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveFile = "";

					// All three outcomes end the save the same way and then run any load deferred
					// by loadCache. Example: LOAD_CACHE for 'b.dat' during a save of 'a.dat' sets
					// queuedLoadFile to 'b.dat'; SAVED for 'a.dat' clears saving, so loadCache now
					// starts 'b.dat'. Clearing the queue afterwards also drops a queued name that
					// loadCache skipped because it equalled pendingLoadFile.
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.ixlalor.antikucing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.ixlalor.antikucing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}

		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only the LOADED branch replaces the map; CANCELLED and ERROR just end the pending
			// load and keep the current map.
			final String action = intent.getAction();

			// loading finished
			if ("com.ixlalor.antikucing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(pendingLoadFile)) {
					// loadedFileName changes only here, so the final save in onDestroy writes back
					// to the last file that loaded successfully.
					AudioCacheService.this.loadedFileName = fileName;
					// The map arrives as a Parcelable extra and replaces the whole store, so
					// changes made to the old map after this load began are not carried over.
					AudioCacheService.this.cache = intent
							.getParcelableExtra("com.ixlalor.antikucing.extra.AUDIO_CACHE");
					// A queued request for the same file is cleared so it is not loaded a second
					// time.
					if (fileName.equals(queuedLoadFile)) {
						queuedLoadFile = "";
					}
					AudioCacheService.this.cache
							.setStatusListener(new ItemStatusListener() {

								@Override
								public void onStatusChanged(
										final String fromUri, final Status status) {

									broadcastStatus(fromUri, status);
									if (statusListener != null) {
										statusListener.onStatusChanged(fromUri,
												status);
									}
								}

							});

					final Intent newintent = new Intent();
					newintent.setAction("com.ixlalor.antikucing.AudioCache.broadcast.LOADED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.ixlalor.antikucing.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(newintent);
					// Clearing pendingLoadFile lets the same file be loaded again by a later
					// request.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.pendingLoadFile = "";
				}
			} else if ("com.ixlalor.antikucing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.pendingLoadFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.pendingLoadFile = "";
				}
			} else if ("com.ixlalor.antikucing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.pendingLoadFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.pendingLoadFile = "";
				}
			}
		}
	}

}
