/*
 * Loads one cache file on an IntentService worker thread. The FILENAME extra names a file in the
 * app's private files directory, which is parsed into an AudioCacheMap of the service's default
 * size and registered with AudioCacheService under the same name. A local broadcast reports the
 * outcome as FILE_NOT_FOUND, LOADED or ERROR, and it echoes FILENAME and MERGE_AND_DELETE so the
 * receiver can act on the original request.
 */
package com.miletia.elksounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Every
 * broadcast carries FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		} // if

		String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// Starts as FILE_NOT_FOUND, so a missing file skips the read and is reported with this
		// action.
		String action = "com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

		if (file.exists()) {

			try {

				AudioCacheService.registerCache(filename, AudioCacheMap.read(file,
					AudioCacheService.getDefaultCacheSize()));

				action = "com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.LOADED";

			} catch (IOException e) {

				action = "com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.ERROR";

			} // try

		} // if

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);
		result.putExtra("com.miletia.elksounds.ringtone.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
			"com.miletia.elksounds.ringtone.extra.MERGE_AND_DELETE", false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

	} // onHandleIntent
}
