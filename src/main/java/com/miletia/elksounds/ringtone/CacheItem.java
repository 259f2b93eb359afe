package com.miletia.elksounds.ringtone;

/**
 * One cached sound of an AudioCacheMap. The map hands out copies, so a caller never changes the
 * cached state through an item.
 */
public class CacheItem {

	public enum ItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public ItemStatus status = ItemStatus.READY;
	public int progress;
	public boolean downloaded;
	/**
	 * Empty rather than null by default. AudioCacheMap deletes a file only for a non-empty path.
	 */
	public String path = "";

	public static CacheItem empty() {
		return new CacheItem();
	} // empty

	/**
	 * Every field must be copied here, or snapshots and handed-out items lose it.
	 */
	final CacheItem copy() {

		CacheItem item = new CacheItem();

		item.status = status;
		item.progress = progress;
		item.downloaded = downloaded;
		item.path = path;

		return item;

	} // copy
}
