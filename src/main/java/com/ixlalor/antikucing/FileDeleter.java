package com.ixlalor.antikucing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether all went
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onDeleted(boolean success);
	}

	private final Listener listener;

	public FileDeleter(final Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (final String path : paths) {
			// &= does not short-circuit, so every path is tried after a failure. No paths at all
			// gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		listener.onDeleted(success);
	}
}
