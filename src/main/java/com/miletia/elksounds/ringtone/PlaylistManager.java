/*
 * Background service that loads, expands and saves the shared playlist one request at a time on
 * its worker thread, while cancel requests are caught in onStartCommand as they arrive. Each step
 * records a LoadStatus both in a field and in private shared preferences, so the static helpers
 * let other components read progress without binding to the service. Results go out as local
 * broadcasts named on the action prefix, and a successful load or expand also replaces the static
 * current playlist and notifies AudioService. Volatile fields carry the loader, expander and
 * cancel flag between the main thread and the worker.
 */
package com.miletia.elksounds.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name; getActionPrefix exposes it so receivers can match
     * the broadcasts.
     */
    private static final String ACTION_PREFIX =
            "com.miletia.elksounds.ringtone.Audioplayer_1586189233_66a6a654ad.PlaylistManager.";


    private static final String EXTRA_PREFIX =
            "com.miletia.elksounds.ringtone." +
                    "PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    private static final String PREFERENCES_NAME =
            "com.miletia.elksounds.ringtone.Audioplayer_1586189233_66a6a654ad.PlaylistManager";
    /**
     * One day; used only when a load intent lacks the max age extra, since createLoadIntent always
     * puts zero.
     */
    private static final long MAX_AGE_DEFAULT_MILLI_SECS = 86400000L;

    /**
     * Static so it outlives each service instance; broadcastPlaylist sets it before sending, so
     * receivers calling getCurrentPlaylist see the playlist just announced, and expand and save
     * read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError sends this field's value, so setStatus must come before it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onStartCommand and never reset in this class, so once a cancel arrives, later load
     * and expand requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(
            Context context,
            String filename) {
        // Zero disables the staleness check in loadPlaylist, so a playlist of any age is accepted.
        long maxAgeMilliSecs = 0L;

        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

        return intent;
    }

    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Only the exception paths assign this local; a cancelled or failed loader returns null
        // without a new status, leaving the LOADING set by onHandleIntent in place.
        LoadStatus status;
        loader = new Playlist.PlaylistLoader();
        try {
            long timestamp = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                // Age is measured from the start of this call back to the loader's timestamp.
                // Example: a max age of 86400000 and a playlist stamped 90000000 ms earlier gives
                // STALE; a timestamp in the future gives a negative age and is also STALE.
                long age = timestamp - loader.timestamp;
                // If max age is zero, any age is allowed.
                if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    // The playlist is too old.
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(loader, this);
                setStatus(LoadStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            }

            return playlist;
        } catch (FileNotFoundException ex) {
            status = LoadStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            status = LoadStatus.ERROR_LOADING;
        }

        setStatus(status);

        return playlist;
    }


    /*
     *  Utility functions
     */

    static LoadStatus loadStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {

                String sStatus = preferences.getString(
                        STATUS_KEY,
                        LoadStatus.UNKNOWN.name());

                // valueOf needs the exact name of a LoadStatus constant, which putStatus writes;
                // any other stored text makes it throw IllegalArgumentException.
                status = LoadStatus.valueOf(sStatus);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        // EXPANDING counts as both loading and saving, since an expand may end by saving its
        // result.
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = loadStatus(context);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a loader still loading or downloading is marked
        // cancelled, and a queued or running expander is cancelled, before the service is torn
        // down.
        if ((status != LoadStatus.SAVING) &&
                (loader != null)) {
            if ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
                    (loader.state == Playlist.PlaylistLoader.LoaderState.DOWNLOADING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.QUEUED) ||
                        (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     *  The execution of the command starts here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(LoadStatus.LOADING);

            Playlist playlist = null;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_DEFAULT_MILLI_SECS);

            // A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
            // carries no filename extra when it is null.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Load the playlist from the file
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the null test because a cancelled load also
                // returns null; it is reported as ERROR with CANCELLED_LOADING rather than as not
                // loaded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // broadcast that the playlist was not loaded
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                    // or still LOADING after a failed loader.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                } else {
                    broadcastPlaylist(PLAYLIST_LOADED, playlist, filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);

            // Expansion works on the static current playlist, which must already be set by a load
            // or setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String originalPlaylistId = null;
            if (originalPlaylist != null) {
                originalPlaylistId = originalPlaylist.id;
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four resource ids are needed; a missing extra defaults to 0, which
            // getStringArray cannot resolve.
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            String saveFilename = intent.getStringExtra(
                    EXTRA_FILENAME);
            // A null filename passes this test, so saving is attempted and savePlaylist then fails
            // with ERROR_SAVING; an empty filename skips saving.
            boolean saveExpandedPlaylist =
                    !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(
                            originalPlaylist.id,
                            originalPlaylist.name);

                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // The expanded playlist keeps the original's id and metadata; only the tracks
                    // come from the resource arrays.
                    this.expander.category = originalPlaylist.category;
                    this.expander.title = originalPlaylist.title;
                    this.expander.artist = originalPlaylist.artist;
                    this.expander.image = originalPlaylist.image;

                    expandedPlaylist = expander.withResources(files, titles, descriptions, trackTypes)
                            .build();

                }
            }
            // A cancelled expander is checked first, so a cancel wins over a built result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(expandedPlaylist);
                broadcastPlaylist(PLAYLIST_EXPANDED, expandedPlaylist, null);

                // Saving after the broadcast moves the status on to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // Saves the static current playlist; savePlaylist rejects a null playlist or filename
            // with ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // no-op: ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel reaches the loader and expander while the worker is still busy; the
            // intent still goes on to super, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylist(String action, Playlist playlist, String filename) {

        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Receivers get only the playlist id; the playlist itself is read from the static field.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status field, so callers set the failure status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The field serves this instance's checks and broadcasts; the preference copy serves the
     * static helpers in other components.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, LoadStatus loadStatus) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(key, loadStatus.name());

                // commit writes synchronously on the calling thread, so a loadStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);

        // The loader field now holds this save; since the status is SAVING, onDestroy leaves it
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, saveFilename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(saveFilename);

        } catch (IOException ex) {
            // Any write failure ends as ERROR_SAVING, with the filename in the error broadcast.
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }
}
