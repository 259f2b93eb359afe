/*
 * Runs the app once under Robolectric and prints what happens. A receiver on the local broadcast
 * manager logs every broadcast listed in BROADCASTS with its extras. The run starts
 * AudioCacheService, calls switchCache with "audio_cache", requests a download of the -Durl sound
 * and a cache save, and loads a playlist if -Dplaylist names one. It ends by printing the cached
 * item for the URL and the size of its file.
 */
package com.miletia.elksounds.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric as Android would, for a person to watch: run it by name,
 * mvn -B -q test -Dtest=AppRun -Durl=URL_OF_A_SOUND [-Dplaylist=PLAYLIST_FILE]
 * It prints each local broadcast the app sends as it arrives, and the cached item at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private static final String PACKAGE = "com.miletia.elksounds.ringtone.";
    /**
     * Each row is a prefix after PACKAGE followed by action suffixes; row two, for example, yields
     * "com.miletia.elksounds.ringtone.FileDownloader.broadcast.PROGRESS".
     */
    private static final String[][] BROADCASTS = {
        {"AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED",
            "LOADED", "DELETED", "CANCELLED", "ERROR", "STATUS_CHANGE"},
        {"FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
        {"AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
        {"AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
        {"AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
        {"Audioplayer_1586189233_66a6a654ad.PlaylistManager.broadcast.", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        // url is required, while playlist is optional.
        if (url == null) {
            throw new IllegalArgumentException("give the sound's address as -Durl=...");
        }
        Host host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(PACKAGE + group[0] + group[i]);
            }
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter matches an intent only when it
        // lists every one of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints the action without PACKAGE and each extra by the part after its last dot,
                // so "com.miletia.elksounds.ringtone.extra.FROM_URI" prints as "FROM_URI".
                StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()));
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        line.append("\n    ").append(key.substring(key.lastIndexOf('.') + 1))
                                .append(" = ").append(intent.getExtras().get(key));
                    }
                }
                System.out.println(line);
            }
        }, filter);

        // The service returned here is called directly below, outside any Intent.
        AudioCacheService service = host.start(cacheAction(host, "START"));
        service.switchCache("audio_cache", false);
        host.run();
        host.start(cacheAction(host, "DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", url));
        host.start(cacheAction(host, "SAVE_CACHE"));

        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // The playlist file goes where the app keeps its files on the device.
            File file = new File(playlist);
            // Files.copy without REPLACE_EXISTING throws when a file of that name already exists
            // in the files directory.
            Files.copy(file.toPath(), host.app.getFileStreamPath(file.getName()).toPath());
            host.start(PlaylistManager.createLoadIntent(
                    host.app, file.getName()));
        }

        // getItem returns a copy, or an empty item when the URL is not cached; its path is then
        // "", and new File("").length() prints 0 bytes.
        CacheItem item = service.getItem(url);
        System.out.println("cached item: status " + item.status + ", downloaded " + item.downloaded
                + ", path " + item.path + " (" + new File(item.path).length() + " bytes)");
    }

    private static Intent cacheAction(Host host, String action) {
        // An explicit intent to AudioCacheService with no data; "SAVE_CACHE", for example, becomes
        // "com.miletia.elksounds.ringtone.AudioCache.action.SAVE_CACHE".
        return new Intent(PACKAGE + "AudioCache.action." + action, null, host.app,
                AudioCacheService.class);
    }
}
