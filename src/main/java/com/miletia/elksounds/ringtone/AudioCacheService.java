/*
 * Runs the audio cache for one current cache file. It keeps an in-memory map of cache items,
 * starts separate services to download, load, save and update, and follows their progress through
 * local broadcasts. Each receiver updates the item status, the set of pending URIs, the count of
 * active downloads and the foreground notification, then sends the outcome again under the
 * service's own broadcast actions. The fields loadingFilename, savingFilename and queuedFilename
 * keep loads and saves from being started twice. Comparing lastChangeTime with lastSaveTime
 * decides whether a save is needed. The receivers are registered in onCreate and unregistered in
 * onDestroy, so results that arrive outside that window are never handled.
 */
package com.miletia.elksounds.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a ServiceBinder built around this instance, so bound clients call the
 * AudioCacheApi methods below directly on the service rather than through intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * The capacity given to every AudioCacheMap this class creates; it is read through
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * A static registry from cache file name to map, shared by every instance and reachable
	 * through getCache and registerCache. It stays null until the first registerCache call with a
	 * non-empty key, and until then getCache returns null for every key.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder object that wraps the same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when a client binds
		// again after all clients have unbound.
		return true;
	}

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Names the cache file that currentCache belongs to; an empty string means none. SAVE_CACHE
	 * and LOAD_CACHE fall back to it, and startDownload stamps it into each download so the
	 * results can be matched later.
	 */
	String currentFilename = "";
	/**
	 * A file to load once the running save ends. Each saver result starts it through startLoading
	 * and resets it to empty, and startLoading also clears it when it names the file being
	 * started.
	 */
	private String queuedFilename = "";
	/**
	 * The file whose load is running. startLoading refuses to start it again, and the loader
	 * receiver ignores cancel and error results for any other file.
	 */
	private String loadingFilename;
	/**
	 * The file whose save is running. startSaving refuses a second save of it, and the saver
	 * receiver drops results whose file name differs.
	 */
	private String savingFilename;
	/**
	 * Counts downloads started through showForegroundNotification that have not yet reported an
	 * end. It is clamped at zero, and reaching zero triggers a save if needed and stops the
	 * foreground state.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download in flight. The field is set back to null whenever it becomes empty, so
	 * isPending and every removal check for null first.
	 */
	private Set<String> pendingUrls;

	/**
	 * Time in milliseconds of the latest status change, merge or load; hasChangedSinceSave
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when a save succeeds, so a cancelled or failed save leaves the cache counted as
	 * changed.
	 */
	private long lastSaveTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Given to every map this service makes current. It reports a map-side delete as a DELETED
	 * broadcast, or as an error broadcast carrying the path when the delete failed.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(final String fromUri, final String path,
			final boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is constructed; onCreate replaces it only if it is null or the
	 * shared EMPTY map.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(
		getDefaultCacheSize(), deleteListener);

	private AudioCacheApi.StatusListener listener;

	/**
	 * Holds at most one outside listener; a new call replaces the previous one, and passing null
	 * stops forwarding.
	 */
	public final void setStatusListener(AudioCacheApi.StatusListener listener) {
		this.listener = listener;
	} // setStatusListener

	/**
	 * Attached to each map that becomes current. Every status change moves lastChangeTime forward,
	 * so the next saveIfChanged writes the cache. The change is then broadcast and passed on to
	 * the outside listener, if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener =
		new AudioCacheApi.StatusListener() {

			@Override
			public final void onStatusChanged(String key, CacheItem.ItemStatus status) {

				lastChangeTime = System.currentTimeMillis();

				broadcastStatusChange(key, status);

				if (listener != null) {
					listener.onStatusChanged(key, status);
				}

			}
		};

	@Override
	public void onCreate() {
		super.onCreate();

		// The other methods use this manager for every broadcast they send or receive, so it has
		// to be set before the receivers are registered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)
			getSystemService(NOTIFICATION_SERVICE);

		// Android 8.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Creates the "audio_cache" channel that getNotificationBuilder posts to. It has low
			// importance, no lights, no vibration, no badge, and is hidden on the lock screen.
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache", getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);

		}

		// The map is replaced when it is missing or is the shared EMPTY map, so later calls always
		// have a private map to write into.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

			currentCache = new AudioCacheMap(
				getDefaultCacheSize(), deleteListener);

		}

		// Without this listener, status changes on the map would not mark the cache as changed and
		// would not be broadcast.
		currentCache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same instance does not register it twice. onDestroy sets the field back to null.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter(
				"com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.miletia.elksounds.ringtone.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.miletia.elksounds.ringtone.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.miletia.elksounds.ringtone.FileDownloader.broadcast.ERROR");
			// Every category on an incoming intent must also appear in the filter, so this lets
			// broadcasts that carry the default category match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			localBroadcastManager.registerReceiver(downloaderReceiver, filter);

		}

		if (saverReceiver == null) {

			IntentFilter saverFilter = new IntentFilter(
				"com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// No save can be running yet, so the saving guard starts empty.
			savingFilename = "";

		}

		if (loaderReceiver == null) {

			IntentFilter loadedFilter = new IntentFilter(
				"com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.LOADED");
			loadedFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadedFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.CANCELLED");
			loadedFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.ERROR");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
			// No load can be running yet, so the loading guard starts empty.
			loadingFilename = "";

		}

		if (updaterReceiver == null) {

			IntentFilter updaterFilter = new IntentFilter(
				"com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		// START does nothing beyond the creation of the service that delivering the intent causes.
		if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.START")) {

		}

		else if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.SAVE_CACHE")) {

			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaving receives an empty name and returns without saving.
			String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

			if ((filename == null || filename.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
			// lastSaveTime; without it, the save always runs.
			if (!intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.ONLY_IF_CHANGED", false) ||
				hasChangedSinceSave()) {

				saveCache(filename);

			}

		}

		else if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

			if ((filename == null || filename.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// startLoading ignores an empty name and a file that is already loading.
			startLoading(filename);

		}

		else if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.SET_ITEM")) {

		}

		else if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
				"com.miletia.elksounds.ringtone.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra(
				"com.miletia.elksounds.ringtone.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(
				"com.miletia.elksounds.ringtone.extra.AUTOPLAY_INTENT");
			// The boolean result is dropped. Refusals such as having no network reach no one
			// through this intent path.
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);

		}

		else if (action.equals("com.miletia.elksounds.ringtone.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");
			deleteCache(fromUri);

		} // if

		// Not sticky, so the system does not restart the service on its own after killing it.
		return Service.START_NOT_STICKY;

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This runs after the saver receiver is unregistered, so this instance never sees the
		// result of this last save.
		saveIfChanged();

		if (currentCache != null) {

			// Removes the listeners so that status changes or deletes on this map, which may stay
			// in the static registry, no longer call back into the destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;

		} // if

		currentCache = null;

		super.onDestroy();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Turns the FileDownloader results into item status, pending and count updates, notification
	 * progress, and service broadcasts. Actions are compared one by one, and each intent matches
	 * at most one of them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.AUDIO_CACHE_FILENAME");

			// The result counts as current when its cache file name equals currentFilename. For
			// the other actions below, a result also counts when the current map already holds the
			// URI.
			boolean current = filename != null && filename.equals(
				currentFilename);

			if ("com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
					(current || currentCache.hasItem(fromUri))) {

					String toPath = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.TO_PATH");

					// The status is set before the URI is added to pendingUrls and the broadcast
					// is sent, so listeners that react to the status change already see
					// DOWNLOADING.
					currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

					addPendingUrl(fromUri);

					broadcastDownloading(fromUri, toPath);

				}
			}

			if("com.miletia.elksounds.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					if (current || currentCache.hasItem(fromUri)) {

						final String toPath = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.TO_PATH");

						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

						// Autoplay runs only when the result carries both the flag and a
						// PendingIntent. A cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.AUTOPLAY", false)) {

							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miletia.elksounds.ringtone.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								} // try
							} // if
						} // if

						// Decides whether this result closes one of the downloads counted in
						// activeDownloads: those are downloads of the current file, or URIs still
						// in pendingUrls. The URI is removed after this check, not before, so the
						// check still finds it.
						boolean pending = current;

						if (!pending && isPending(fromUri)) {
							pending = true;
						}

						if (pendingUrls != null) {

							pendingUrls.remove(fromUri);

							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							} // if

						} // if

						broadcastDownloaded(fromUri, toPath);

						if (pending) {

							activeDownloads--;

							// The count is clamped at zero. When no download is left, the cache is
							// saved if it changed and the foreground state and notification are
							// dropped.
							if (activeDownloads <= 0) {

								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);

							} // if

						} // if
					}

					// A download for another cache file is handed to the updater

					if (!current) {

						// A URI that the current map holds but that came for another cache file
						// runs through both branches. It is marked here and also forwarded. The
						// updater gets every original extra, with the file name, KEY and PATH set
						// explicitly. ContextCompat.startForegroundService uses
						// startForegroundService on Android 8.0 and later.
						String toPath = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.TO_PATH");

						if (filename != null && !filename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {

									Intent updateIntent = new Intent(
										"com.miletia.elksounds.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
										null, getApplicationContext(),
										AudioCacheUpdater.class);

									if (intent != null) {
										updateIntent.putExtras(intent.getExtras());
									} // if

									updateIntent.putExtra(
										"com.miletia.elksounds.ringtone.extra.AUDIO_CACHE_FILENAME", filename);
									updateIntent.putExtra("com.miletia.elksounds.ringtone.extra.KEY", fromUri);
									updateIntent.putExtra("com.miletia.elksounds.ringtone.extra.PATH", toPath);

									ContextCompat
										.startForegroundService(
											AudioCacheService.this,
											updateIntent);

								} // if
							} // if
						} // if

					} // if

				} // if
			} // if

			if ("com.miletia.elksounds.ringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {

				final String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {

					if (current || currentCache.hasItem(fromUri)) {

						// A missing TOTAL_BYTES or PROGRESS_BYTES reads as 0.
						long progressBytes = intent.getLongExtra(
							"com.miletia.elksounds.ringtone.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
							"com.miletia.elksounds.ringtone.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.TO_PATH");
						String toFileName = "";

						if (toPath != null) {

							// Only the last path segment is shown. For example,
							// "/data/cache/song.mp3" gives "song.mp3". A backslash is tried only
							// when there is no forward slash, and a path with neither separator is
							// shown whole.
							toFileName = toPath;

							int pos = toFileName.lastIndexOf('/');

							if (pos < 0) {
								pos = toFileName.lastIndexOf('\\');
							} // if

							if (pos >= 0) {
								pos++;
								toFileName = toFileName.substring(pos);
							} // if

						}

						// The builder is shared, so this changes the same notification that
						// startForeground posted. It uses the same id, so it replaces that
						// notification instead of adding one.
						Notification notification = getNotificationBuilder().setContentText(
							toFileName).setProgress((int) totalBytes,
							(int) progressBytes, false).build();

						notificationManager.notify(
							R.id.audio_download_notification, notification);

					}

				}
			}

			if("com.miletia.elksounds.ringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (current || currentCache.hasItem(fromUri)) {

						// A cancelled download keeps its map entry, with status CANCELLED. Only
						// the tracking state for it is released below.
						currentCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

						if(current || isPending(fromUri)) {

							if (pendingUrls != null) {

								pendingUrls.remove(fromUri);

								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								} // if

							} // if

							activeDownloads--;
							if (activeDownloads <= 0) {

								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);

							} // if

						} // if

					} // if
				} // if

			}

			if("com.miletia.elksounds.ringtone.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if (current || currentCache.hasItem(fromUri)) {

						// The status becomes ERROR before any broadcast is sent. If there is a
						// message, it goes out with the URI in FILE. If not, broadcastError sends
						// a general error with an empty FILE.
						currentCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

						String message = intent.getStringExtra(
							"com.miletia.elksounds.ringtone.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0) {

							Intent errorIntent = new Intent();

							errorIntent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.miletia.elksounds.ringtone.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.miletia.elksounds.ringtone.extra.FILE", fromUri);

							localBroadcastManager.sendBroadcast(errorIntent);

						} else {

							broadcastError();

						} // if

						// Same release as for a cancel: the URI leaves pendingUrls, and the count
						// may reach zero, which saves the cache if it changed and drops the
						// foreground state.
						if (current || isPending(fromUri)) {

							if (pendingUrls != null) {

								pendingUrls.remove(fromUri);

								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								} // if

							} // if

							activeDownloads--;
							if (activeDownloads <= 0) {

								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);

							} // if

						} // if

					} // if
				} // if

			}

		}

	}

	/**
	 * Turns the AudioCacheSaver results into service broadcasts, frees the saving guard, and then
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only results for the file that is being saved are handled; a
			// load queued in the meantime is started afterwards.

			if ("com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				// After this, hasChangedSinceSave stays false until the next change moves
				// lastChangeTime forward.
				lastSaveTime = System.currentTimeMillis();

				broadcastSaved(filename);

				savingFilename = "";

				// The queued load waits until the save has released savingFilename, so a load
				// never starts while that save is still running.
				if (queuedFilename != null && queuedFilename.length() > 0) {

					startLoading(queuedFilename);
					queuedFilename = "";

				} // if

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				broadcastCancelled(filename);

				savingFilename = "";

				if (queuedFilename != null && queuedFilename.length() > 0) {

					startLoading(queuedFilename);
					queuedFilename = "";

				} // if

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}

				// broadcast a general error (unspecific)

				broadcastError();

				savingFilename = "";

				if (queuedFilename != null && queuedFilename.length() > 0) {

					startLoading(queuedFilename);
					queuedFilename = "";

				} // if

			}

		} // onReceive

	}

	/**
	 * Handles the results of the cache loader: switches to a loaded cache, or
	 * merges the current cache into a loaded one and deletes its file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Trace for a merge: current file A, loaded file B. The registered map for B takes in A's
		 * items, becomes currentCache, and is registered under A. B's file is deleted, marked not
		 * found, and removed from the registry, and LOADED is sent for B.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				if (filename == null || filename.length() == 0) {
					return;
				}

				// A merge only happens when the loaded file differs from currentFilename and its
				// map is registered. Otherwise nothing changes and nothing is broadcast.
				if (intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.MERGE_AND_DELETE", false)) {

					boolean save = false;

					if (filename.length() > 0 &&
						!filename.equals(currentFilename)) {

						AudioCacheMap cache = getCache(filename);

						if (cache != null) {

							cache.deleteListener = deleteListener;
							cache.statusListener = statusListener;

							if (cache != currentCache &&
								currentCache != null) {

								cache.merge(currentCache);

							} // if

							// currentFilename is not changed, so from here on the merged map is
							// saved under the current file name.
							currentCache = cache;

							// Register the merged map under the current
							// cache file

							registerCache(currentFilename, currentCache);

							File outFile = getFileStreamPath(filename);
							String toPath = outFile.getAbsolutePath();

							if (outFile.exists()) {

								// The result of the delete is ignored. The not-found mark and the
								// registry removal below happen regardless of it.
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

									@Override
									public void onFileDeleted(boolean success) {
									}
								}
								).execute(toPath);
							} // if

							markNotFound(AudioCacheService.this, filename);

							if (filename.length() > 0 &&
								cacheRegistry != null) {

								cacheRegistry.remove(filename);

							} // if

							save = true;

						} // if

					}

					if (save) {

						// The merged map counts as changed, so the next saveIfChanged writes it
						// under currentFilename.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

					} // if

				} else if (filename.equals(currentFilename)) {

					// With merge set, switchCache folds the old map into the registered one. If no
					// map is registered, switchCache installs an empty map, and its startLoading
					// call returns at once while loadingFilename still names this file, because
					// the field is cleared only a few steps later.
					switchCache(filename, true);

					if (filename.equals(queuedFilename)) {
						queuedFilename = "";
					} // if

					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);

					loadingFilename = "";

				} else if (filename.equals(loadingFilename)) {

					// A load of another file only registers its map; the current cache stays.
					broadcastLoaded(filename);

					loadingFilename = "";
				}

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				if (filename == null || !filename.equals(loadingFilename)) {
					return;
				}

				broadcastCancelled(filename);

				loadingFilename = "";

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				// A missing file for a merge only records the not-found mark. It skips the
				// loadingFilename check and sends no broadcast.
				if (intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.MERGE_AND_DELETE", false)) {

					markNotFound(AudioCacheService.this, filename);

				} else {

					if (filename == null || !filename.equals(loadingFilename)) {
						return;
					}

					// broadcast a general error (unspecific)

					broadcastError();

					loadingFilename = "";

				} // if

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.FILENAME");

				// An error on a merge load is ignored; only ordinary loads of the file being
				// loaded report it.
				if (!intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.MERGE_AND_DELETE", false)) {

					if (filename == null || !filename.equals(loadingFilename)) {
						return;
					}

					// broadcast a general error (unspecific)

					broadcastError();

					loadingFilename = "";

				} // if

			}

		} // onReceive

	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * of other cache files. A URI still in pendingUrls closes one counted download here, just as a
	 * direct download result does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.KEY");

				if (fromUri == null || !(fromUri.length() > 0)) {
					return;
				}

				String toPath = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.PATH");

				// Autoplay waits for the updater's result because the downloader receiver forwards
				// the AUTOPLAY extras to the updater unchanged.
				if (intent.getBooleanExtra("com.miletia.elksounds.ringtone.extra.AUTOPLAY", false)) {

					PendingIntent autoPlayIntent = intent.getParcelableExtra(
						"com.miletia.elksounds.ringtone.extra.AUTOPLAY_INTENT");

					if (autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						} // try
					} // if
				} // if

				// DOWNLOADED is broadcast in both branches; only a pending URI changes the count
				// and the foreground state.
				if (isPending(fromUri)) {

					if (pendingUrls != null) {

						pendingUrls.remove(fromUri);

						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						} // if

					} // if

					broadcastDownloaded(fromUri, toPath);

					activeDownloads--;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);

					} // if

				} else {

					broadcastDownloaded(fromUri, toPath);

				} // if

			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.KEY");

				if (fromUri == null || !(fromUri.length() > 0)) {
					return;
				}

				// A cancel for a URI that is not pending changes nothing and sends no broadcast.
				if (isPending(fromUri)) {

					if (pendingUrls != null) {

						pendingUrls.remove(fromUri);

						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						} // if

					} // if

					activeDownloads--;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);

					} // if

				} // if
			}

			else if ("com.miletia.elksounds.ringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.miletia.elksounds.ringtone.extra.KEY");

				if (fromUri == null || !(fromUri.length() > 0)) {
					return;
				}

				// An error for a URI that is not pending is dropped, and no error broadcast goes
				// out from this receiver.
				if (isPending(fromUri)) {

					if (pendingUrls != null) {

						pendingUrls.remove(fromUri);

						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						} // if

					} // if

					activeDownloads--;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);

					} // if

				} // if 

			}

		} // onReceive

	}

	/**
	 * Each call adds one to activeDownloads and must be matched by one result that decrements it.
	 * Using the same notification id means repeated calls replace the single foreground
	 * notification.
	 */
	private void showForegroundNotification(Notification notification) {

		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);

	}

	// Class members

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	} // getDefaultCacheSize

	/**
	 * A null or empty key is ignored. A null map removes the entry, and any other map replaces
	 * whatever is stored under the key.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap) {

		if (key != null && key.length() > 0) {

			if (cacheRegistry == null) {

				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

			} // if

			if (cacheMap != null) {

				cacheRegistry.put(key, cacheMap);

			}
			else {

				cacheRegistry.remove(key);

			} // if
		} // if

	} // registerCache

	/**
	 * Writes the flag "notfound_" plus the file name as true into the private "AudioCacheService"
	 * preferences. apply() writes to disk in the background, so the call does not block.
	 */
	private static void markNotFound(Context context, String fileName) {

		if (fileName == null || !(fileName.length() > 0)) {
			return;
		} // if

		final String PREFERENCES_NAME = "AudioCacheService";

		SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();

			}

		}

	} // markNotFound

	/**
	 * The status is sent by its enum constant name in STATUS, and the URI in FILE.
	 */
	private void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.STATUS", status.name());
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastStatusChange

	final void broadcastErrorMessage(String fromUri, String message) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastErrorMessage

	/**
	 * Sends no message extra, and FILE is the empty string, so receivers cannot tie this error to
	 * any item.
	 */
	final void broadcastError() {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastError

	private void broadcastSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastSaved

	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastDownloaded

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastDeleted

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastCancelled

	private void broadcastDownloading(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastDownloading

	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastLoaded

	/**
	 * Tells listeners that the file is already on disk and that no download was started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {

		Intent intent = new Intent();

		intent.setAction("com.miletia.elksounds.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);

	} // broadcastAlreadyInCache

	/**
	 * Returns null for a null or empty key, before the first registration, or when nothing is
	 * stored under the key.
	 */
	public static AudioCacheMap getCache(String key) {

		AudioCacheMap cacheMap = null;

		if (key != null && key.length() > 0 && cacheRegistry != null) {

			cacheMap = cacheRegistry.get(key);

		} // if

		return cacheMap;

	} // getCache

	/**
	 * startSaving also registers currentCache under the given name. This can link the map to a
	 * file other than currentFilename.
	 */
	final void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	/**
	 * Starts a download without overwrite and without autoplay; the result has the same meaning as
	 * for startDownload.
	 */
	public final boolean download(String fromUri) {

		return startDownload(fromUri, false, false, null);

	} // download

	/**
	 * Returns an empty string when no map is current.
	 */
	public final String getCachePath() {

		String path = "";

		if (currentCache != null) {
			path = currentCache.getDirectoryPath();
		} // if

		return path;

	} // getCachePath

	// Implementation

	private boolean hasChangedSinceSave() {

		// The comparison is strict, and both fields start at 0, so nothing counts as changed
		// before the first change. For example, a change and a save both stamped at 1000 give
		// false.
		return this.lastChangeTime > this.lastSaveTime;

	} // hasChangedSinceSave

	/**
	 * Built once and reused. Later setContentText and setProgress calls change the same builder,
	 * so stale text or progress carries over until it is overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {

			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache").setContentTitle(
				getString(R.string.status_downloading)).setCategory(
				Notification.CATEGORY_SERVICE).setSmallIcon(
				android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(
				true).setOngoing(true).setShowWhen(false);

		} // if

		return notificationBuilder;

	} // getNotificationBuilder

	/**
	 * The set is created on first use and stores a repeated URI only once.
	 */
	private void addPendingUrl(String fromUri) {

		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		} // if

		pendingUrls.add(fromUri);

	}

	/**
	 * All four item setters do nothing when no map is current.
	 */
	public final void setItemProgress(String fromUri, int progress) {

		if (currentCache != null) {
			currentCache.setProgress(fromUri, progress);
		} // if

	} // setItemProgress

	public final void setItemProgressAndStatus(String fromUri, int progress,
		CacheItem.ItemStatus status) {

		if (currentCache != null) {
			currentCache.setProgressAndStatus(fromUri, progress, status);
		} // if

	} // setItemProgressAndStatus

	public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {

		if (currentCache != null) {
			currentCache.setStatus(fromUri, status);
		} // if

	} // setItemStatus

	public final void setItemDownloaded(String fromUri, boolean downloaded) {

		if (currentCache != null) {
			currentCache.setDownloaded(fromUri, downloaded);
		} // if

	} // setItemDownloaded

	/**
	 * Installs the map for a file as current. A registered map takes the listeners, and with merge
	 * set it absorbs the previous map's items. If no map is registered, an empty map is registered
	 * and a load of the file is requested. In both cases currentFilename changes.
	 */
	final void switchCache(String filename, boolean merge) {

		AudioCacheMap cacheMap = getCache(filename);

		if (cacheMap == null) {

			// Start with the default cache size

			currentCache = new AudioCacheMap(
				getDefaultCacheSize(), deleteListener);

			currentCache.statusListener = statusListener;

			registerCache(filename, currentCache);

			startLoading(filename);

		} else {

			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;

			if (merge && currentCache != null && cacheMap != currentCache) {

				cacheMap.merge(currentCache);

			} // if

			currentCache = cacheMap;

		}

		currentFilename = filename;

	} // switchCache

	/**
	 * loadingFilename is set before the service starts, so a second request for the same file made
	 * in the meantime returns early. The loader is started with startService, not as a foreground
	 * service.
	 */
	final void startLoading(String filename) {

		if (filename == null || !(filename.length() > 0) ||
			filename.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		loadingFilename = filename;

		startService(intent);

		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		} // if

	} // startLoading

	/**
	 * False when nothing is pending or when the URI is null.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null &&
			pendingUrls.contains(fromUri);
	} // isPending

	/**
	 * Returns true when the URI is already pending, is already cached on disk, or a new download
	 * was started. Returns false when no map is current, the URI is null or empty, or the network
	 * is unavailable. For example, a URI that is marked downloaded but whose file is gone falls
	 * through to a new download.
	 */
	public final boolean startDownload(final String fromUri,
		boolean overwrite, boolean autoPlay,
		final PendingIntent autoPlayIntent) {

		// Don't resend a pending item

		if (isPending(fromUri)) {

			return true;

		}

		if (currentCache == null || fromUri == null || !(fromUri.length() > 0)) {
			return false;
		}

		// Reuse the cached file unless an overwrite is requested

		if (!overwrite && currentCache.isDownloaded(fromUri)) {

			String toPath = currentCache.getPath(fromUri);

			if (new File(toPath).exists()) {

				currentCache.setStatus(fromUri, CacheItem.ItemStatus.READY);

				broadcastAlreadyInCache(fromUri, toPath);

				return true;

			}

		}

		// The network is checked only after the cache check, so cached files are still reported
		// while offline.
		if (!NetworkChecker.isAvailable()) {
			return false;
		} // if

		// The status is set to QUEUED and the target path is stored in the map before the
		// downloader starts, so the DOWNLOADING result can find the item.
		currentCache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

		// Creates the cache directory if it does not exist, so the downloader has a place to write
		// the file.
		new File(currentCache.getDirectoryPath()).mkdirs();

		String toPath = currentCache.buildPath(fromUri);

		currentCache.setPath(fromUri, toPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.TO_PATH", currentCache.getPath(fromUri));
		intent.putExtra("com.miletia.elksounds.ringtone.extra.ACCEPT_HEADER", "audio/*");

		intent.putExtra("com.miletia.elksounds.ringtone.extra.AUTOPLAY", autoPlay);
		intent.putExtra("com.miletia.elksounds.ringtone.extra.AUDIO_CACHE_FILENAME",
			currentFilename); // cache filename for status updates

		intent.putExtra("com.miletia.elksounds.ringtone.extra.TIMESTAMP",
			System.currentTimeMillis());

		if (autoPlayIntent != null) {
			intent.putExtra("com.miletia.elksounds.ringtone.extra.AUTOPLAY_INTENT",
				autoPlayIntent);
		} // if

		intent.putExtra("com.miletia.elksounds.ringtone.extra.OVERWRITE",
			false);

		// add an "unacceptable mime-types" list to avoid text/html files

		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// Excludes HTML, so a server error page is not saved as audio.
		unacceptableMimeTypes.add("text/html");

		intent.putStringArrayListExtra(
			"com.miletia.elksounds.ringtone.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableMimeTypes);

		startService(intent);

		// The foreground notification is shown and activeDownloads raised only here, once a
		// download is started, so every raise is matched by the result it reports back.
		Notification notification = getNotificationBuilder().setContentText(
			"").build();

		// This happens after startService returns, so the count and the foreground state track
		// only downloads that were actually handed to FileDownloader.
		showForegroundNotification(notification);

		// track this address as a pending download

		addPendingUrl(fromUri);

		return true;
	}

	/**
	 * Saves the current map under currentFilename only if it has changed. The save is skipped when
	 * currentFilename is empty or that file is already being saved.
	 */
	private void saveIfChanged() {

		if (hasChangedSinceSave()) {

			// startSaving() launches the service using startForegroundService()

			startSaving(currentFilename, currentCache);

		} // if

	} // saveIfChanged

	/**
	 * Skipped for an empty name, a null map, or a file that is already saving. The map is
	 * registered under the name first, so getCache returns it while the saver runs. savingFilename
	 * is set before the start so that the SAVED result is accepted.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {

		if (filename == null || !(filename.length() > 0) ||
			cacheMap == null || filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCache(filename, cacheMap);

		intent.putExtra("com.miletia.elksounds.ringtone.extra.FILENAME", filename);

		savingFilename = filename;

		ContextCompat.startForegroundService(
			this, intent);

	} // startSaving

	/**
	 * Returns true when a download is recorded for the URI and deletion was started or the file
	 * was already gone. Deleting is local, so it works offline too.
	 */
	public final boolean deleteCache(String fromUri) {

		boolean delete = false;

		if (currentCache != null && fromUri != null &&
			fromUri.length() > 0) {

				if (currentCache.isDownloaded(fromUri)) {

					delete = true;

					final String toPath = currentCache.getPath(fromUri);
					final AudioCacheMap cacheMap = currentCache;

					// When the stored path is null or empty, nothing is changed, yet true is still
					// returned.
					if (toPath != null && toPath.length() > 0) {

						if (new File(toPath).exists()) {
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

								@Override
								public void onFileDeleted(boolean success) {

									if (success) {

										// This runs later, so it marks the map the delete was
										// started on, not currentCache as it is by then.
										cacheMap.setDownloaded(fromUri, false);
										cacheMap.setStatus(fromUri,
											CacheItem.ItemStatus.READY);

										broadcastDeleted(fromUri, toPath);

									} else {

										broadcastErrorMessage(fromUri, getString(
											R.string.unable_to_delete_file, 
											toPath));

									}

								}
							}).execute(toPath);
						} else {

							// When the file is already gone, the item is reset at once and no
							// DELETED broadcast is sent.
							currentCache.setDownloaded(fromUri, false);

							currentCache.setStatus(fromUri, CacheItem.ItemStatus.READY);

						} // if
					} // if

				} // if
		} // if

		return delete;
	} // deleteCache

	/**
	 * Returns CacheItem.empty() when no map is current; otherwise the map decides what a lookup of
	 * an unknown URI returns.
	 */
	public final CacheItem getItem(String fromUri) {

		CacheItem item;

		if (currentCache != null) {

			item = currentCache.getItem(fromUri);

		} else {

			item = CacheItem.empty();

		} // if

		return item;

	} // getItem

	/**
	 * False when no map is current; otherwise the current map answers.
	 */
	public final boolean hasItem(String fromUri) {

		boolean has = false;

		if (currentCache != null) {

			has = currentCache.hasItem(fromUri);

		} // if

		return has;

	} // hasItem

	/**
	 * False when no map is current; otherwise the current map's downloaded flag is returned.
	 */
	public final boolean isItemDownloaded(String fromUri) {

		boolean isDownloaded = false;

		if (currentCache != null) {

			isDownloaded = currentCache.isDownloaded(fromUri);

		} // if

		return isDownloaded;

	} // isItemDownloaded

	/**
	 * Returns an empty string when no map is current; otherwise the path stored in the map for the
	 * URI.
	 */
	public final String getItemPath(String fromUri) {

		String path = "";

		if (currentCache != null) {

			path = currentCache.getPath(fromUri);

		} // if

		return path;

	} // getItemPath

	/**
	 * Returns an empty string when no map is current; otherwise the current map gives the item's
	 * file name.
	 */
	public final String getItemFileName(String fromUri) {

		String filename = "";

		if (currentCache != null) {

			filename = currentCache.getFileName(fromUri);

		} // if

		return filename;

	} // getItemFileName
}
