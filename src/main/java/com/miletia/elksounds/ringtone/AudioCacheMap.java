package com.miletia.elksounds.ringtone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by the sound's URI, in least recently used order. The map
 * holds at most size items: adding one more drops the least recently used item and deletes its
 * downloaded file. Every access is synchronized, since the saver's and updater's worker threads
 * read maps that the service changes.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With size 0, each put drops every other item, so this map holds at most the item added last.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final int size;
	/**
	 * Access order (third argument true) means get and put move an entry to the end. Reading an
	 * item therefore changes which item is evicted next.
	 */
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public final synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	} // hasItem

	public final synchronized CacheItem getItem(String key) {

		CacheItem item = items.get(key);

		// An unknown key yields a new default item rather than null. The stored item itself is
		// never handed out.
		return item != null ? item.copy() : CacheItem.empty();

	} // getItem

	/**
	 * The listener is called after the lock is released, so its work does not hold up other
	 * threads using the map.
	 */
	public final void setStatus(String key, CacheItem.ItemStatus status) {

		synchronized (this) {
			// item() adds an unknown key, which may evict the least recently used item and delete
			// its file.
			item(key).status = status;
		}

		reportStatus(key, status);

	} // setStatus

	public final synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	} // setProgress

	public final void setProgressAndStatus(String key, int progress,
		CacheItem.ItemStatus status) {

		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}

		reportStatus(key, status);

	} // setProgressAndStatus

	public final synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	} // setDownloaded

	public final synchronized boolean isDownloaded(String key) {

		CacheItem item = items.get(key);

		return item != null && item.downloaded;

	} // isDownloaded

	public final synchronized String getPath(String key) {

		CacheItem item = items.get(key);

		// An unknown key gives an empty string, not null, so getFileName then returns an empty
		// name.
		return item != null ? item.path : "";

	} // getPath

	public final synchronized void setPath(String key, String path) {
		item(key).path = path;
	} // setPath

	public final String getFileName(String key) {
		return new File(getPath(key)).getName();
	} // getFileName

	public final String getDirectoryPath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	} // getDirectoryPath

	/**
	 * The file name is the SHA-256 digest of the URI, so two URIs never share a file.
	 */
	public final String buildPath(String uri) {

		try {

			StringBuilder name = new StringBuilder();

			// SHA-256 gives 32 bytes, each written as two lowercase hex digits, so the name has 64
			// characters. For example, byte -1 becomes "ff" and byte 10 becomes "0a".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(
				uri.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			} // for

			return new File(getDirectoryPath(), name.toString()).getPath();

		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		} // try

	} // buildPath

	/**
	 * Copies the items of cacheMap into this map; where both hold a key, cacheMap's item wins.
	 */
	public final void merge(AudioCacheMap cacheMap) {

		// The other map's entries are copied under its own lock before this lock is taken, so the
		// two locks are never held together.
		List<Map.Entry<String, CacheItem>> entries = cacheMap.entries();

		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Items this map has that cacheMap lacks end up oldest. They are dropped first,
				// with their files deleted, when the total exceeds size.
				put(entry.getKey(), entry.getValue());
			} // for
		}

	} // merge

	/**
	 * Writes the items, least recently used first, as a JSON array. The file is replaced only
	 * once it is written whole.
	 */
	final void write(File file) throws IOException {

		JSONArray array = new JSONArray();

		try {

			for (Map.Entry<String, CacheItem> entry : entries()) {

				CacheItem item = entry.getValue();

				array.put(new JSONObject().put("key", entry.getKey())
					.put("status", item.status.name()).put("progress", item.progress)
					.put("downloaded", item.downloaded).put("path", item.path));

			} // for

		} catch (JSONException e) {
			throw new IOException(e);
		} // try

		// The .tmp sibling is written and closed before the rename, so a failed write never
		// touches file.
		File tmpFile = new File(file.getPath() + ".tmp");

		try (OutputStream out = new FileOutputStream(tmpFile)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} // try

		if (!tmpFile.renameTo(file)) {
			throw new IOException("Unable to replace " + file);
		} // if

	} // write

	/**
	 * Reads a file that write() made into a new map of the given size.
	 */
	static AudioCacheMap read(File file, int size) throws IOException {

		// There is no delete listener, so items dropped for exceeding size still lose their files,
		// but no one is told.
		AudioCacheMap cacheMap = new AudioCacheMap(size, null);

		try {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			try (InputStream in = new FileInputStream(file)) {

				byte[] buffer = new byte[8192];

				for (int count; (count = in.read(buffer)) >= 0; ) {
					bytes.write(buffer, 0, count);
				} // for

			} // try

			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

			for (int i = 0; i < array.length(); i++) {

				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();

				item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.downloaded = object.getBoolean("downloaded");
				item.path = object.getString("path");

				// Items are put in file order, which write() made least recently used first, so
				// the access order survives a round trip.
				cacheMap.put(object.getString("key"), item);

			} // for

		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable cache file " + file, e);
		} // try

		return cacheMap;

	} // read

	/**
	 * This snapshot of copies lets callers iterate without the lock and without changing the
	 * cached items.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> entries() {

		List<Map.Entry<String, CacheItem>> entries =
			new ArrayList<Map.Entry<String, CacheItem>>();

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(
				entry.getKey(), entry.getValue().copy()));
		} // for

		return entries;

	} // entries

	/**
	 * Returns the item of key, adding a new one if the map has none.
	 */
	private CacheItem item(String key) {

		// Callers must hold this map's lock.
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			put(key, item);
		} // if

		return item;

	} // item

	/**
	 * Adds or replaces an item, then drops the least recently used items over the size limit
	 * and deletes their downloaded files.
	 */
	private void put(String key, CacheItem item) {

		// Putting an existing key also moves it to the most recently used end.
		items.put(key, item);

		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

		// Example: with size 2 holding a and b, putting c drops a and keeps b and c.
		while (items.size() > size && iterator.hasNext()) {

			Map.Entry<String, CacheItem> eldest = iterator.next();

			// The item just put is never dropped by its own put. With size 0, the loop runs out of
			// entries and stops.
			if (eldest.getValue() == item) {
				continue;
			} // if

			iterator.remove();

			String path = eldest.getValue().path;

			if (eldest.getValue().downloaded && path != null && path.length() > 0) {

				File file = new File(path);
				// A file that is already gone counts as deleted.
				boolean success = file.delete() || !file.exists();

				// The volatile field is read once, so the check and the call see the same
				// listener.
				DeleteListener listener = deleteListener;

				if (listener != null) {
					listener.onDeleted(eldest.getKey(), path, success);
				} // if

			} // if

		} // while

	} // put

	private void reportStatus(String key, CacheItem.ItemStatus status) {

		AudioCacheApi.StatusListener listener = statusListener;

		if (listener != null) {
			listener.onStatusChanged(key, status);
		} // if

	} // reportStatus
}
