/*
 * Drives AudioCacheService end to end under Robolectric. Each test sends it action intents through
 * Host, which runs the service, its background work and main-looper posts until idle. The test
 * then checks three things: the local broadcasts recorded by Host.listen, the AudioCacheApi
 * binder, and the files left on disk. A local HttpServer on a free port serves two audio bodies
 * and one HTML page, so downloads go over real HTTP without leaving the machine. setUp gives each
 * test its own cache file name and switches to it before clearing events, so setup broadcasts
 * never reach the assertions.
 */
package com.miletia.elksounds.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every broadcast action; actions() strips it so failures list short names such as
     * ERROR.
     */
    private static final String BROADCAST = "com.miletia.elksounds.ringtone.AudioCache.broadcast.";
    private static final String EXTRA = "com.miletia.elksounds.ringtone.extra.";
    /**
     * Body served at both audio paths; downloaded files are compared byte for byte against it.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
    /**
     * Static, so it keeps counting across tests while the class stays loaded, giving names cache1,
     * cache2 and so on, so one test never loads a map file another saved.
     */
    private static int caches;

    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    private AudioCacheApi api;
    private List<Intent> events;
    private String cacheFile;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/elk.mp3", "audio/mpeg", SOUND);
        serve("/elk2.mp3", "audio/mpeg", SOUND);
        serve("/page", "text/html", "<html></html>".getBytes());
        server.start();

        host = new Host();
        // Registered before the service starts. The list fills only as the main looper delivers
        // broadcasts, so it is complete only after host.start or host.run returns.
        events = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
        // Host keeps one instance per service class, so later host.start calls reach this same
        // service object.
        service = host.start(action("START"));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(action("START"));
        api = binder.getService();
        cacheFile = "cache" + (++caches);
        // The new file does not exist yet; host.run lets whatever switchCache started finish
        // before events are cleared.
        service.switchCache(cacheFile, false);
        host.run();
        events.clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once and frees its port.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheSoundIntoTheCacheAndAutoplays() throws Exception {
        // Immutable pending broadcast with action autoplay; the shadow records it as the
        // application's first broadcast once the service fires it after the download.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url("/elk.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        first("DOWNLOADING");
        Intent downloaded = first("DOWNLOADED");
        CacheItem item = api.getItem(url("/elk.mp3"));
        assertTrue(item.downloaded);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertEquals(item.path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service must have left the foreground once the download work ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedSoundAnswersAlreadyInCacheAndStaysOutOfTheForeground() {
        host.start(download(url("/elk.mp3")));
        events.clear();

        // Same URL again, now already downloaded.
        host.start(download(url("/elk.mp3")));

        assertEquals(url("/elk.mp3"), first("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(actions().contains("DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAnswerErrorWithTheMessage() {
        // /page answers 200 but with text/html, so the error comes from the content type. /missing
        // matches no context, so HttpServer answers 404.
        host.start(download(url("/page")));
        Intent html = first("ERROR");
        assertTrue(html.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("/page"), html.getStringExtra(EXTRA + "FILE"));
        events.clear();

        host.start(download(url("/missing")));
        assertTrue(first("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.ItemStatus.ERROR, api.getItem(url("/missing")).status);
        // No partial file may be left at the path the cache would have used.
        assertFalse(new File(service.currentCache.buildPath(url("/missing"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesThePrivateFile() throws Exception {
        // The status change marks the map as changed, which the ONLY_IF_CHANGED save below relies
        // on.
        api.setItemStatus("sound", CacheItem.ItemStatus.QUEUED);
        host.start(action("SAVE_CACHE"));

        assertEquals(cacheFile, first("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reads back the private file named after the current cache, as store writes it with the
        // same size of 10.
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath(cacheFile), 10);
        assertEquals(CacheItem.ItemStatus.QUEUED, saved.getItem("sound").status);
        events.clear();

        // Nothing changed since the last save, so no SAVED broadcast is expected.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(actions().contains("SAVED"));
    }

    @Test
    public void loadCacheReadsTheFileAndAMissingFileIsAnError() throws Exception {
        // LOAD_CACHE without a FILENAME extra loads the current cache's file, which store has just
        // written.
        store(cacheFile, "stored");
        host.start(action("LOAD_CACHE"));

        assertEquals(cacheFile, first("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isItemDownloaded("stored"));
        events.clear();

        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        // A missing file yields exactly one broadcast, ERROR, and no LOADED.
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void mergeAndDeleteLoadMergesTheFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        api.setItemStatus("current", CacheItem.ItemStatus.QUEUED);
        store("old" + cacheFile, "stored");
        // Started on AudioCacheLoader, a separate service class that Host builds by its class
        // name.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old" + cacheFile)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        first("LOADED");
        assertTrue(api.isItemDownloaded("stored"));
        assertTrue(api.hasItem("current"));
        assertFalse(host.app.getFileStreamPath("old" + cacheFile).exists());
        // The loader must also set the boolean notfound_ plus the file name in the
        // AudioCacheService preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_old" + cacheFile, false));
    }

    @Test
    public void switchCacheUsesARegisteredMapAtOnceElseLoadsTheFile() throws Exception {
        AudioCacheMap registered = new AudioCacheMap(10, null);
        registered.setPath("registered", "/sounds/a");
        AudioCacheService.registerCache("registered" + cacheFile, registered);
        // A registered map is used at once: getItemPath answers without host.run.
        service.switchCache("registered" + cacheFile, false);
        assertEquals("/sounds/a", api.getItemPath("registered"));

        store("stored" + cacheFile, "stored");
        service.switchCache("stored" + cacheFile, false);
        // An unregistered name loads its file in the background, so the item is absent until
        // host.run completes the load.
        assertFalse(api.hasItem("stored"));
        host.run();
        assertTrue(api.isItemDownloaded("stored"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        host.start(download(url("/elk.mp3")));
        String path = api.getItemPath(url("/elk.mp3"));

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/elk.mp3")));

        assertFalse(new File(path).exists());
        assertEquals(path, first("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(api.isItemDownloaded(url("/elk.mp3")));
    }

    @Test
    public void deleteFinishingAfterDestroyMarksTheMapItStartedOn() {
        host.start(download(url("/elk.mp3")));
        AudioCacheMap cache = service.currentCache;

        // The delete is only started here; it finishes after the service is destroyed, and the map
        // captured before destroy must still be updated.
        assertTrue(api.deleteCache(url("/elk.mp3")));
        host.destroy(service);
        host.run();

        assertFalse(cache.isDownloaded(url("/elk.mp3")));
    }

    @Test
    public void binderQueriesAndUpdatesItemsAndReportsStatusChanges() {
        List<String> heard = new ArrayList<>();
        // The listener hears changes only once host.run delivers them, so heard is checked after
        // the run.
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        api.setItemStatus("sound", CacheItem.ItemStatus.QUEUED);
        host.run();

        assertEquals(List.of("sound QUEUED"), heard);
        Intent change = first("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("sound", change.getStringExtra(EXTRA + "FILE"));
        assertTrue(api.hasItem("sound"));
        assertEquals(CacheItem.ItemStatus.QUEUED, api.getItem("sound").status);
        assertFalse(api.hasItem("other"));
        // An unknown key still yields an item with status READY, while hasItem stays false.
        assertEquals(CacheItem.ItemStatus.READY, api.getItem("other").status);
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The download is queued but not run; switching cache before host.run makes it finish
        // while another map is current.
        assertTrue(api.download(url("/elk.mp3")));
        service.switchCache("next" + cacheFile, false);
        host.run();

        assertEquals(url("/elk.mp3"), first("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(api.hasItem(url("/elk.mp3")));
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath(cacheFile), 10);
        // The finished download is written to the file of the cache it started in, not into the
        // new current map.
        assertTrue(saved.isDownloaded(url("/elk.mp3")));
        assertTrue(new File(saved.getPath(url("/elk.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheOldestSoundAndDeletesItsFile() {
        // A map holding one item, so the second download must evict the first.
        AudioCacheService.registerCache("small" + cacheFile, new AudioCacheMap(1, null));
        service.switchCache("small" + cacheFile, false);
        host.start(download(url("/elk.mp3")));
        String oldest = api.getItemPath(url("/elk.mp3"));
        events.clear();

        host.start(download(url("/elk2.mp3")));

        assertEquals(url("/elk.mp3"), first("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(oldest).exists());
        assertFalse(api.hasItem(url("/elk.mp3")));
        assertTrue(api.isItemDownloaded(url("/elk2.mp3")));
    }

    /**
     * Writes a map with one key marked downloaded and a path under /sounds that has no real file
     * behind it.
     */
    private void store(String filename, String key) throws Exception {
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath(key, "/sounds/" + key);
        stored.setDownloaded(key, true);
        stored.write(host.app.getFileStreamPath(filename));
    }

    private void serve(String path, String type, byte[] body) {
        // Each context answers 200 with a fixed length and the given content type, whatever the
        // request method.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent("com.miletia.elksounds.ringtone.AudioCache.action." + name, null,
                host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Returns the earliest matching broadcast; on none, the error lists every action received.
     */
    private Intent first(String name) {
        for (Intent event : events) {
            if ((BROADCAST + name).equals(event.getAction())) {
                return event;
            }
        }
        throw new AssertionError("no " + name + " broadcast in " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            // Safe to strip the prefix because listen registered only actions that start with
            // BROADCAST.
            actions.add(event.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }
}
