/*
 * Holds a playlist's metadata and tracks and moves them between memory and a JSON file in the
 * app's private storage. PlaylistLoader reads or writes one file and keeps the playlist it read,
 * and the Playlist(PlaylistLoader, Context) constructor copies that result out. PlaylistExpander
 * builds a playlist from parallel string arrays. Both helpers keep a volatile state that another
 * thread may set to CANCELLED, and they check it between steps, so a cancelled load does not parse
 * or mark itself LOADED and a cancelled build returns null.
 */
package com.miletia.elksounds.ringtone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, loaded from and saved to a JSON file in the app's private storage.
 */
class Playlist {

    String id;
    String name;
    String category;
    String title;
    String artist;
    String image;
    /**
     * Track fields are final, so the copying constructor can share Track objects between lists
     * without either list changing the other's tracks.
     */
    final List<Track> tracks = new ArrayList<>();

    /**
     * Only the loader and expander create bare instances and then fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * Needs a loader that holds a playlist, that is one built from a Playlist or one whose load
     * parsed its file; otherwise read is null and the first field access throws
     * NullPointerException. context is not used.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        category = read.category;
        title = read.title;
        artist = read.artist;
        image = read.image;
        tracks.addAll(read.tracks);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads or writes one playlist file; state may be set to CANCELLED from another thread.
     */
    static class PlaylistLoader {

        /**
         * load() moves LOADING to LOADED or FAILED; a successful load keeps a CANCELLED set from
         * outside, but a failing one replaces it with FAILED.
         */
        enum LoaderState { LOADING, DOWNLOADING, CANCELLED, FAILED, LOADED }

        private static final int READ_BUFFER_CHARS = 4096;
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_NAME = "name";
        private static final String KEY_CATEGORY = "category";
        private static final String KEY_TITLE = "title";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_IMAGE = "image";
        private static final String KEY_TRACKS = "tracks";
        private static final String KEY_FILE = "file";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_TRACK_TYPE = "trackType";

        /**
         * volatile, so a cancel written on another thread is seen by the checks inside load.
         */
        volatile LoaderState state;
        /**
         * Milliseconds since the epoch: load takes it from the file's "timestamp" key, and save
         * sets it to the time of the write.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
            state = LoaderState.LOADING;
        }

        /**
         * Wraps an in-memory playlist for save(), starting as LOADED.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            state = LoaderState.LOADED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the whole file as UTF-8 before parsing; a missing file surfaces as the
         * FileNotFoundException from openFileInput.
         */
        void load(Context context, String filename) throws IOException {
            try {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(
                        context.openFileInput(filename), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[READ_BUFFER_CHARS];
                    for (int count; (count = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, count);
                    }
                }
                // A cancel seen after reading skips the parse, leaving the previous playlist and
                // timestamp and the CANCELLED state.
                if (isCancelled()) {
                    return;
                }
                // A parse that fails partway leaves playlist unchanged, because fromJson assigns
                // it only at its end.
                fromJson(new JSONObject(text.toString()));
                // Checked again so a cancel made during parsing stays visible, although the parsed
                // playlist and timestamp are already stored.
                if (!isCancelled()) {
                    state = LoaderState.LOADED;
                }
            } catch (IOException ex) {
                // FileNotFoundException passes through unchanged, so a missing file stays
                // distinguishable from an unreadable one.
                state = LoaderState.FAILED;
                throw ex;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot load playlist file " + filename, ex);
            }
        }

        void save(Context context, String filename) throws IOException {
            long savedAt = System.currentTimeMillis();
            byte[] bytes;
            try {
                // Built before the file is opened, so a failure leaves an existing file intact.
                bytes = toJson(savedAt).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException ex) {
                throw new IOException("Cannot write playlist file " + filename, ex);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            // Set only after the write and close succeed, so a failed write keeps the previous
            // timestamp.
            timestamp = savedAt;
        }

        /**
         * Null strings are written as absent keys and read back as null.
         */
        private JSONObject toJson(long savedAt) throws JSONException {
            JSONArray trackArray = new JSONArray();
            for (Track track : playlist.tracks) {
                trackArray.put(new JSONObject()
                        .put(KEY_FILE, track.file)
                        .put(KEY_TITLE, track.title)
                        .put(KEY_DESCRIPTION, track.description)
                        .put(KEY_TRACK_TYPE, track.trackType));
            }
            return new JSONObject()
                    .put(KEY_TIMESTAMP, savedAt)
                    .put(KEY_ID, playlist.id)
                    .put(KEY_NAME, playlist.name)
                    .put(KEY_CATEGORY, playlist.category)
                    .put(KEY_TITLE, playlist.title)
                    .put(KEY_ARTIST, playlist.artist)
                    .put(KEY_IMAGE, playlist.image)
                    .put(KEY_TRACKS, trackArray);
        }

        /**
         * "tracks" and "timestamp" are required, and a file lacking either throws JSONException,
         * which load turns into IOException; every other key may be absent and reads as null.
         */
        private void fromJson(JSONObject json) throws JSONException {
            Playlist read = new Playlist();
            read.id = json.optString(KEY_ID, null);
            read.name = json.optString(KEY_NAME, null);
            read.category = json.optString(KEY_CATEGORY, null);
            read.title = json.optString(KEY_TITLE, null);
            read.artist = json.optString(KEY_ARTIST, null);
            read.image = json.optString(KEY_IMAGE, null);
            JSONArray trackArray = json.getJSONArray(KEY_TRACKS);
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject track = trackArray.getJSONObject(i);
                read.tracks.add(new Track(
                        track.optString(KEY_FILE, null),
                        track.optString(KEY_TITLE, null),
                        track.optString(KEY_DESCRIPTION, null),
                        track.optString(KEY_TRACK_TYPE, null)));
            }
            // Assigned only after every track is parsed, together with playlist, so a failure
            // never leaves one updated without the other.
            timestamp = json.getLong(KEY_TIMESTAMP);
            playlist = read;
        }
    }

    /**
     * Builds a copy of a playlist with tracks taken from string-array resources; may be
     * cancelled from another thread.
     */
    static class PlaylistExpander {

        /**
         * QUEUED until withResources runs, RUNNING while tracks are added, FINISHED after build;
         * cancel() sets CANCELLED, which makes withResources and build stop.
         */
        enum ExpanderState { QUEUED, RUNNING, FINISHED, CANCELLED }

        private final String id;
        private final List<Track> tracks = new ArrayList<>();
        String category;
        String name;
        String title;
        String artist;
        String image;
        volatile ExpanderState state = ExpanderState.QUEUED;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are parallel, so index i of each forms track i. titles, descriptions and
         * trackTypes need at least files.length entries: with three files and two titles, i = 2
         * throws ArrayIndexOutOfBoundsException.
         */
        PlaylistExpander withResources(
                String[] files,
                String[] titles,
                String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Checking per track stops a long copy early; tracks already added stay, but build
            // then returns null.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when cancelled, so callers must check the result. category, title, artist
         * and image are set by the caller beforehand and stay null if left unset.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.category = category;
            playlist.artist = artist;
            playlist.image = image;
            // The playlist gets its own list holding the expander's tracks.
            playlist.tracks.addAll(tracks);
            state = ExpanderState.FINISHED;
            return playlist;
        }

        /**
         * May be called from any thread; the volatile state makes the next check see it.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
