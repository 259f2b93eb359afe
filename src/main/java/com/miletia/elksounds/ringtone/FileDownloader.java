/*
 * Streams an HTTP resource into a local file on an IntentService worker thread, one request at a
 * time, and reports each stage as a local broadcast that copies every extra of the request. A
 * request carries FROM_URI and TO_PATH, and optionally ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES.
 * DOWNLOADING goes out first, then PROGRESS at most once per PROGRESS_INTERVAL_MILLIS, then
 * DOWNLOADED. On any IOException the file at TO_PATH is deleted and ERROR goes out with a message
 * instead.
 */
package com.miletia.elksounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread. Every broadcast carries the request's extras
 * back, so the receiver can tell which cache file and item it belongs to.
 */
public class FileDownloader extends IntentService {

	/**
	 * A read that ends 500 ms or more after the last PROGRESS broadcast, or after the output was
	 * opened, triggers the next one; steady reads over 1.2 s give two.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		} // if

		String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");
		File toFile = new File(intent.getStringExtra("com.miletia.elksounds.ringtone.extra.TO_PATH"));

		// Sent before connecting, so a receiver sees it even when the connection then fails.
		broadcast(intent, "com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADING");

		HttpURLConnection connection = null;

		try {

			connection = (HttpURLConnection) new URL(fromUri).openConnection();

			String accept = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.ACCEPT_HEADER");

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			} // if

			int code = connection.getResponseCode();

			// Any status outside 2xx becomes an IOException and so an ERROR broadcast; a 404 gives
			// the message "HTTP 404 " followed by the server's reason phrase.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			} // if

			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				"com.miletia.elksounds.ringtone.extra.UNACCEPTABLE_MIME_TYPES");

			// Only the media type is compared, so "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg"; list entries match only in lower case and without parameters.
			if (contentType != null && unacceptableMimeTypes != null &&
				unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			} // if

			// getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
			// -1 in PROGRESS broadcasts.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = System.currentTimeMillis();

			// The result of mkdirs is not checked; a directory that could not be made shows up as
			// an IOException when the FileOutputStream opens.
			toFile.getParentFile().mkdirs();

			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(toFile)) {

				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) >= 0) {

					out.write(buffer, 0, count);
					progressBytes += count;

					if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {

						lastProgressTime = System.currentTimeMillis();

						Intent progressIntent = newBroadcast(intent,
							"com.miletia.elksounds.ringtone.FileDownloader.broadcast.PROGRESS");
						progressIntent.putExtra("com.miletia.elksounds.ringtone.extra.PROGRESS_BYTES", progressBytes);
						progressIntent.putExtra("com.miletia.elksounds.ringtone.extra.TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);

					} // if

				} // while

			} // try

			broadcast(intent, "com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADED");

		} catch (IOException e) {

			// This also runs for failures before the output was opened, so a file already at
			// TO_PATH is removed as well.
			toFile.delete();

			Intent errorIntent = newBroadcast(intent,
				"com.miletia.elksounds.ringtone.FileDownloader.broadcast.ERROR");
			// Some IOExceptions have no message; their toString, which names the exception class,
			// is sent instead.
			errorIntent.putExtra("com.miletia.elksounds.ringtone.extra.ERROR_MESSAGE",
				e.getMessage() != null ? e.getMessage() : e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);

		} finally {

			if (connection != null) {
				connection.disconnect();
			} // if

		} // try

	} // onHandleIntent

	private static Intent newBroadcast(Intent request, String action) {

		Intent intent = new Intent(action);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match the broadcast to its request; PROGRESS
		// and ERROR add their own extras after this copy.
		intent.putExtras(request);

		return intent;

	} // newBroadcast

	private void broadcast(Intent request, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, action));
	} // broadcast
}
