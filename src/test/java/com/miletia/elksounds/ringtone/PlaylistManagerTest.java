/*
 * Runs PlaylistManager through Host and checks its local broadcasts, its stored load status and
 * the current playlist held both by PlaylistManager and AudioService. Tests cover load, expand,
 * save and cancel, including stale, missing and error cases. Playlists are built in memory by
 * PlaylistExpander and written with PlaylistLoader before the service reads them back. Static
 * current playlists are reset in setUp because they outlive each test.
 */
package com.miletia.elksounds.ringtone;

import static com.miletia.elksounds.ringtone.PlaylistManager.createLoadIntent;
import static com.miletia.elksounds.ringtone.PlaylistManager.getActionPrefix;
import static com.miletia.elksounds.ringtone.PlaylistManager.getCurrentPlaylist;
import static com.miletia.elksounds.ringtone.PlaylistManager.isExpanding;
import static com.miletia.elksounds.ringtone.PlaylistManager.isLoading;
import static com.miletia.elksounds.ringtone.PlaylistManager.isSaving;
import static com.miletia.elksounds.ringtone.PlaylistManager.loadStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.miletia.elksounds.ringtone.PlaylistManager.extra.";
    /**
     * One framework string array is used for all four resource ids, so the expanded track count
     * equals its length.
     */
    private static final int ARRAY = android.R.array.emailAddressTypes;

    private Host host;
    private List<Intent> events;

    @Before
    public void setUp() {
        // Both current playlists are static and would otherwise carry over from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.currentPlaylist = null;
        host = new Host();
        events = host.listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    @Test
    public void loadReadsTheFileAndHandsThePlaylistToThePlayer() throws Exception {
        save("elk.json");
        host.start(createLoadIntent(host.app, "elk.json"));

        Intent loaded = first("PLAYLIST_LOADED");
        assertEquals("elk", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("elk.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.FRESH, loadStatus(host.app));
        assertPlaylist(getCurrentPlaylist(), 2);
        // Loading must also hand the playlist to AudioService.
        assertPlaylist(AudioService.currentPlaylist, 2);
    }

    @Test
    public void loadOfMissingFileReportsNotFound() {
        host.start(createLoadIntent(host.app, "missing.json"));

        assertEquals("NOT_FOUND", first("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfPlaylistOlderThanMaxAgeReportsStale() throws Exception {
        save("elk.json");
        // Sleeping 10 ms makes the file older than the 1 ms MAX_AGE below, so the load reports
        // STALE.
        Thread.sleep(10);
        host.start(createLoadIntent(host.app, "elk.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

        assertEquals("STALE", first("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheArrayTracksKeepsNameAndTitleAndSaves() throws Exception {
        save("elk.json");
        host.start(createLoadIntent(host.app, "elk.json"));
        host.start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAY)
                .putExtra(EXTRA + "TITLES_RES_ID", ARRAY).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.json"));

        assertEquals("elk", first("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("big.json", first("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, loadStatus(host.app));
        Playlist expanded = getCurrentPlaylist();
        assertPlaylist(expanded, host.app.getResources().getStringArray(ARRAY).length);
        assertEquals("Elk calls", expanded.name);
        assertEquals("Bugling elks", expanded.title);
        // The player must receive the very same expanded object, not a copy.
        assertSame(expanded, AudioService.currentPlaylist);
    }

    @Test
    public void expandWithoutCurrentPlaylistReportsError() {
        host.start(action("EXPAND"));

        assertEquals("ERROR_EXPANDING", first("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistToTheFile() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        assertEquals("saved.json", first("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, loadStatus(host.app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "saved.json");
        // Reads the saved file back with a fresh loader to prove the file holds the playlist.
        assertEquals("elk", new Playlist(loader, host.app).id);
    }

    @Test
    public void saveWithoutFilenameReportsError() {
        PlaylistManager.setCurrentPlaylist(playlist());
        host.start(action("SAVE"));

        assertEquals("ERROR_SAVING", first("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDeliveredBeforeTheLoadRunsCancelsIt() throws Exception {
        save("elk.json");
        // Both starts are queued before host.run, whose inner loop passes every queued start to
        // the service before idling any IntentService worker, so CANCEL arrives before the load
        // runs.
        host.app.startService(createLoadIntent(host.app, "elk.json"));
        host.app.startService(action("CANCEL"));
        host.run();

        assertEquals("CANCELLED_LOADING", first("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        storeStatus(LoadStatus.EXPANDING);
        // Order is loading, saving, expanding: EXPANDING counts as all three, LOADING only as
        // loading, SAVED as none.
        assertArrayEquals(new boolean[] {true, true, true}, queries());
        storeStatus(LoadStatus.LOADING);
        assertArrayEquals(new boolean[] {true, false, false}, queries());
        storeStatus(LoadStatus.SAVED);
        assertArrayEquals(new boolean[] {false, false, false}, queries());
    }

    private Playlist playlist() {
        // Expander takes id then name; withResources takes four parallel arrays of files, titles,
        // descriptions and track types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("elk", "Elk calls");
        expander.title = "Bugling elks";
        String[] calls = {"bugle.mp3", "grunt.mp3"};
        return expander.withResources(calls, calls, calls, calls).build();
    }

    private void save(String filename) throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(host.app, filename);
    }

    private void storeStatus(LoadStatus status) {
        // Writes the status straight into the preference file PlaylistManager reads, under the
        // same name, so the queries see it without running the service. commit makes the write
        // synchronous.
        host.app.getSharedPreferences(
                "com.miletia.elksounds.ringtone.Audioplayer_1586189233_66a6a654ad.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    private boolean[] queries() {
        return new boolean[] {isLoading(host.app), isSaving(host.app), isExpanding(host.app)};
    }

    private static void assertPlaylist(Playlist playlist, int tracks) {
        assertEquals("elk", playlist.id);
        assertEquals(tracks, playlist.tracks.size());
    }

    private Intent action(String name) {
        return new Intent(getActionPrefix() + "action." + name, null, host.app,
                PlaylistManager.class);
    }

    private static String broadcast(String name) {
        return getActionPrefix() + "broadcast." + name;
    }

    private Intent first(String name) {
        for (Intent event : events) {
            if (broadcast(name).equals(event.getAction())) {
                return event;
            }
        }
        // Lists the raw intents received to show what arrived instead.
        throw new AssertionError("no " + name + " broadcast in " + events);
    }
}
