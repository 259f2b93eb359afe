package com.miletia.elksounds.ringtone;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It is started
 * with startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * This differs from the updater's id 2, so each service keeps its own notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on every start, before the intent is queued, so the foreground call never
		// waits behind earlier work.
		goForeground(this, NOTIFICATION_ID);

		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		} // if

		String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");
		// Only a map already registered in the service is written. Without one, ERROR is broadcast
		// and the file is left as it was.
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String action = "com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.ERROR";

		if (cacheMap != null) {

			try {

				cacheMap.write(getFileStreamPath(filename));

				// This is reached only if write did not throw. A failed write leaves the action at
				// ERROR.
				action = "com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.SAVED";

			} catch (IOException e) {
			} // try

		} // if

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

	} // onHandleIntent

	/**
	 * Shows the notification that a service started with startForegroundService must show, on the
	 * channel that AudioCacheService creates.
	 */
	static void goForeground(Service service, int id) {

		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true)
			.setShowWhen(false).build();

		service.startForeground(id, notification);

	} // goForeground
}
