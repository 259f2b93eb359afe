package com.miletia.elksounds.ringtone;

/**
 * Stands in for the app's audio player, which is not part of these files: no playback is
 * written here, only the hand-over of the playlist that PlaylistManager makes current.
 */
final class AudioService {

    /**
     * Volatile, so a reader on a thread other than PlaylistManager's worker sees the latest
     * playlist.
     */
    static volatile Playlist currentPlaylist;

    static void notifyPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
