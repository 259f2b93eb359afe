/*
 * Declares what a bound caller can do with an audio cache whose items are keyed by their source
 * URI string. A caller can start or delete downloads, read an item's copy, path and file name,
 * write its progress, status and downloaded flag, and set one listener for status changes.
 */
package com.miletia.elksounds.ringtone;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound caller (through ServiceBinder.getService()).
 */
public interface AudioCacheApi {

	/**
	 * Called with an item's URI key and the status just set for it.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.ItemStatus status);
	}

	void setStatusListener(StatusListener listener);

	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
		PendingIntent autoPlayIntent);

	boolean deleteCache(String fromUri);

	/**
	 * The directory that downloaded files are placed in.
	 */
	String getCachePath();

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isItemDownloaded(String fromUri);

	String getItemPath(String fromUri);

	String getItemFileName(String fromUri);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressAndStatus(String fromUri, int progress, CacheItem.ItemStatus status);

	void setItemStatus(String fromUri, CacheItem.ItemStatus status);

	void setItemDownloaded(String fromUri, boolean downloaded);
}
