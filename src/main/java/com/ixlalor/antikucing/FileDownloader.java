/*
 * Fetches one URI per request on the worker thread and streams the body to TO_PATH. It broadcasts
 * DOWNLOADING once the headers pass the checks, then DOWNLOADED, or ERROR after deleting the file.
 * The response needs a status below 400 and a MIME type outside UNACCEPTABLE_MIME_TYPES, and
 * ACCEPT_HEADER and AUTOPLAY pass through from the request.
 */
package com.ixlalor.antikucing;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and answers with broadcasts
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.ixlalor.antikucing.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.ixlalor.antikucing.extra.TO_PATH");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.ixlalor.antikucing.extra.UNACCEPTABLE_MIME_TYPES");
		final File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.ixlalor.antikucing.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + contentType);
			}

			sendBroadcast(broadcast("DOWNLOADING", fromUri)
					.putExtra("com.ixlalor.antikucing.extra.TO_PATH", toPath));
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
			}
			sendBroadcast(broadcast("DOWNLOADED", fromUri)
					.putExtra("com.ixlalor.antikucing.extra.TO_PATH", toPath)
					.putExtra("com.ixlalor.antikucing.extra.AUTOPLAY", intent.getBooleanExtra(
							"com.ixlalor.antikucing.extra.AUTOPLAY", false)));
		} catch (final IOException e) {
			// Removes any partial file, including one left by a failed copy. e.toString() keeps
			// the exception class, as in "java.io.IOException: Unacceptable content type
			// text/html".
			file.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(
					"com.ixlalor.antikucing.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Every broadcast carries FROM_URI so a receiver can match it to its request, and the name is
	 * appended to the FileDownloader broadcast prefix.
	 */
	private static Intent broadcast(final String name, final String fromUri) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlalor.antikucing.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlalor.antikucing.extra.FROM_URI", fromUri);
		return intent;
	}
}
