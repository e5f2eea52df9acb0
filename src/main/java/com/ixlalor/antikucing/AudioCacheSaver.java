/*
 * Mirrors AudioCacheLoader on a worker thread. The AUDIO_CACHE map is written into a Parcel,
 * marshalled to bytes and stored in the private file named FILENAME, replacing its content, and
 * then SAVED or ERROR is broadcast with FILENAME echoed.
 */
package com.ixlalor.antikucing;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioCacheMap cache = intent
				.getParcelableExtra("com.ixlalor.antikucing.extra.AUDIO_CACHE");
		final String fileName = intent.getStringExtra("com.ixlalor.antikucing.extra.FILENAME");
		final Intent result = new Intent();
		result.setAction("com.ixlalor.antikucing.AudioCacheSaver.broadcast.SAVED");
		final Parcel parcel = Parcel.obtain();
		// The file is opened, and so emptied, before the map is written; a missing AUDIO_CACHE
		// extra fails on the next line with a NullPointerException and yields ERROR.
		try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (final IOException | RuntimeException e) {
			result.setAction("com.ixlalor.antikucing.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlalor.antikucing.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
