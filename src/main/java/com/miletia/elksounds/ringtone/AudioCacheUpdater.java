package com.miletia.elksounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in that file's map and writes the file back. It is started with
 * startForegroundService, as the saver is.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AudioCacheSaver.goForeground(this, NOTIFICATION_ID);

		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {

		// Any other action ends here without a broadcast.
		if (intent == null ||
			!"com.miletia.elksounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		} // if

		String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.KEY");

		// The request's extras go back with the result, so AUTOPLAY and AUTOPLAY_INTENT arrive too.
		Intent result = new Intent("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);

		try {

			File file = getFileStreamPath(filename);
			// A registered map is changed in place, so the service sees the change. Otherwise the
			// file is read, or a new map is made when no file exists.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

			if (cacheMap == null) {
				// Reading with the default size may drop items beyond it and delete their
				// downloaded files.
				cacheMap = file.exists() ?
					AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()) :
					new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			} // if

			// setPath may add KEY as a new item, evicting the least recently used one.
			cacheMap.setPath(key, intent.getStringExtra("com.miletia.elksounds.ringtone.extra.PATH"));
			cacheMap.setDownloaded(key, true);
			// A map read or made here has no status listener, so no status is reported from it.
			cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			// The file is written even for a registered map, so the file catches up with the
			// change.
			cacheMap.write(file);

			// ERROR stays the action if any step above threw.
			result.setAction("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.SAVED");

		} catch (IOException e) {
		} // try

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

	} // onHandleIntent
}
