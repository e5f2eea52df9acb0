/*
 * Runs on the IntentService worker thread. It opens the private file named by the FILENAME extra,
 * unmarshals its bytes into a Parcel and rebuilds an AudioCacheMap through CREATOR. It then
 * broadcasts LOADED carrying that map as AUDIO_CACHE, or ERROR without it, and both echo FILENAME.
 */
package com.ixlalor.antikucing;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map back from the app's private file FILENAME, then broadcasts LOADED or ERROR
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
		final Intent result = new Intent();
		result.setAction("com.ixlalor.antikucing.AudioCacheLoader.broadcast.LOADED");
		final Parcel parcel = Parcel.obtain();
		try (InputStream in = openFileInput(fileName)) {
			final byte[] data = in.readAllBytes();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end, so it is rewound before CREATOR
			// reads the item count.
			parcel.setDataPosition(0);
			result.putExtra("com.ixlalor.antikucing.extra.AUDIO_CACHE",
					AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (final IOException | RuntimeException e) {
			result.setAction("com.ixlalor.antikucing.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlalor.antikucing.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
