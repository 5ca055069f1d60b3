package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, play order and repeat mode
 */
public class Playlist {
    /**
     * Order in which tracks follow each other
     */
    public enum Order { SEQUENTIAL, SHUFFLE }

    /**
     * What happens at the end of a track
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Who asked for the playlist
     */
    public enum Origin { AUTOMATIC }

    /**
     * Why the playlist moves on: a user's request, or the end of a track
     */
    public enum AdvanceCause { MANUAL, TRACK_END }

    public String id;
    public String name;
    public String title;
    public String url;
    public String imageFilename;
    public String type;
    /**
     * Asset sub-folder of the tracks; null for the assets' root
     */
    public String folder;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Rows count as playing only while this is not Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    Origin origin;

    /**
     * Tracks in list order; shuffled holds indices into this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indices in shuffled play order, or null
     */
    private int[] shuffled;
    /**
     * -1 while no track is current; otherwise always a valid index.
     */
    private int currentIndex = -1;

    /**
     * Retrieves the playlist format; the JSON format is the one this class writes
     * @return format version
     */
    static int ensureLoaded() {
        // The same number save writes as "version".
        return PlaylistLoader.VERSION;
    }

    /**
     * Gets whether the arrays hold a track that is itself a remote playlist, which the playlist
     * manager must expand
     * @param context context
     * @param typesArrayRes string-array of track type names
     * @param filesArrayRes string-array of track files
     * @return true if a track is a playlist
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so unmatched entries are ignored.
        for (int index = 0; index < types.length && index < files.length; index++) {
            if (AudioItem.StreamType.fromName(types[index], files[index]) == AudioItem.StreamType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets whether the other playlist is this playlist with the same tracks
     * @param other other playlist, may be null
     * @return true for the same id and tracks
     */
    public boolean matches(Playlist other) {
        // Two null ids count as the same id.
        return other != null && (id == null ? other.id == null : id.equals(other.id)) && hasSameTracks(other);
    }

    /**
     * Gets whether the other playlist is this very instance
     * @param other other playlist, may be null
     * @return true if it is this instance
     */
    public boolean isSamePlaylist(Playlist other) {
        return other == this;
    }

    /**
     * Same size and, position by position, tracks that AudioItem.areSame accepts.
     */
    public boolean hasSameTracks(Playlist other) {
        // Sizes are compared first so the loop never reads past either list.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int index = 0; index < size(); index++) {
            if (!AudioItem.areSame(itemAt(index), other.itemAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new shuffled play order that starts with the current track, so every track plays
     * once
     */
    public void shuffle() {
        // The current track is left out here and put first after the shuffle.
        List<Integer> indices = new ArrayList<Integer>();
        for (int index = 0; index < items.size(); index++) {
            if (index != currentIndex) {
                indices.add(index);
            }
        }
        Collections.shuffle(indices, new Random());
        if (isValidIndex(currentIndex)) {
            // With no current track every index is shuffled. Five tracks with current 2 give 2
            // followed by 0, 1, 3, 4 in random order.
            indices.add(0, currentIndex);
        }
        shuffled = new int[indices.size()];
        for (int position = 0; position < shuffled.length; position++) {
            shuffled[position] = indices.get(position);
        }
    }

    public AudioItem itemAt(int index) {
        // An index out of range gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any invalid index, -1 included, clears the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Compared with isSameAs; the first match wins, -1 for none.
     */
    public int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).isSameAs(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    /**
     * Gets whether the row is the current track while the player is not stopped
     * @param index row index
     * @return true if that row is playing or paused
     */
    public boolean isPlayingIndex(int index) {
        // index -1 is excluded so that no row matches while nothing is current.
        return index == currentIndex && index != -1 && playerState != AudioService.PlaybackState.Stopped;
    }

    /**
     * Moves to the previous track in play order; before the first one ALL_TRACKS wraps to the last
     * @return true if there is a current track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Steps back in play order, so in SHUFFLE this is the previous shuffled track; with no
        // current track this is -2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS, stepping back from the first track stays on it.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; after the
     * last track ALL_TRACKS wraps to the first and OFF stops.
     * @param cause a user's request or the end of a track
     * @return false if there is no next track
     */
    public boolean advance(AdvanceCause cause) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at a track's end; a user's skip still moves on, and with no
        // current track it falls through.
        if (cause == AdvanceCause.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From no current track (-1) this is position 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The current track stays set when the list ends without repeat.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * In SHUFFLE, the track's place in the shuffled order; in SEQUENTIAL the index itself; -1
     * stays -1.
     */
    private int positionOf(int index) {
        if (order == Order.SHUFFLE && index != -1) {
            int[] playOrder = playOrder();
            for (int position = 0; position < playOrder.length; position++) {
                if (playOrder[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        // Inverse of positionOf.
        return order == Order.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        // Reshuffles when the track count changed since the last shuffle, so the order never
        // points past the list.
        if (shuffled == null || shuffled.length != items.size()) {
            shuffle();
        }
        return shuffled;
    }

    /**
     * Builds a playlist from the resource arrays, or, on the playlist manager's worker thread,
     * from the arrays it reads, fetching the entries of tracks that are remote playlists
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist's id.
         */
        public String key;
        /**
         * Class name of the screen that owns the playlist
         */
        public String playlistId;
        public Origin origin;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String url;
        public String imageFilename;
        public String type;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so threads polling these flags see build's changes.
         */
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // key and name start null; build then names the playlist after playlistId.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int index = 0; index < files.length; index++) {
                // Missing titles and descriptions become empty and a missing type null, so shorter
                // arrays never drop a file.
                String title = index < titles.length ? titles[index] : "";
                String description = index < descriptions.length ? descriptions[index] : "";
                String type = index < types.length ? types[index] : null;
                tracks.add(new AudioItem(title, description, files[index], AudioItem.StreamType.fromName(type, files[index])));
            }
            // Set until the next build takes these tracks.
            pending = true;
            return this;
        }

        /**
         * Makes the playlist; a track that is a remote playlist is replaced by the entries it
         * lists, and left out when it can't be read
         * @return new playlist
         */
        public Playlist build() {
            // Set before building so pollers see it running, no longer pending.
            running = true;
            pending = false;
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name != null ? name : playlistId;
            playlist.title = title;
            playlist.url = url;
            playlist.imageFilename = imageFilename;
            playlist.type = type;
            playlist.origin = origin;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                // A cancel takes effect before the next track; the tracks added so far are still
                // returned.
                if (cancelled) {
                    break;
                }
                if (track.streamType == AudioItem.StreamType.PLAYLIST) {
                    try {
                        // The entries take the list track's place, keeping the order.
                        playlist.items.addAll(fetchEntries(track));
                    } catch (IOException e) {
                        // An unreadable list is left out; the other tracks still build.
                        e.printStackTrace();
                    }
                } else {
                    playlist.items.add(track);
                }
            }
            running = false;
            return playlist;
        }

        /**
         * Reads an .m3u or .pls playlist
         * @param list the track that names the playlist
         * @return its entries, as remote tracks
         * @throws IOException when it can't be read
         */
        private static List<AudioItem> fetchEntries(AudioItem list) throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + list.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines with '=' are .pls key=value lines; .m3u paths are taken only from
                    // lines without one.
                    int equals = line.indexOf('=');
                    if (line.startsWith("#EXTINF")) {
                        // "#EXTINF:123,Artist - Song" gives the title "Artist - Song" for the next
                        // path line.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                        entries.add(new AudioItem(entryTitle != null ? entryTitle : list.title, list.description, line, AudioItem.StreamType.REMOTE));
                        // An #EXTINF title applies to one entry only; later entries fall back to
                        // the list's title.
                        entryTitle = null;
                    } else if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                        entries.add(new AudioItem(list.title, list.description, line.substring(equals + 1), AudioItem.StreamType.REMOTE));
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 0 && !entries.isEmpty()) {
                        entries.get(entries.size() - 1).title = line.substring(equals + 1);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, and loads it back
     */
    public static class PlaylistLoader {
        static final int VERSION = 1;

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so other threads see state changes.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Save time of the loaded file, in ms
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads a file written by save; state ends DONE, or FAILED with the error rethrown as
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader never reads the file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the charset save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // savedAt is required; a file without it fails as invalid.
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // Only RUNNING moves to DONE, so a cancel set during the read is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Needs a successful load first, as json is set only there.
         */
        public Playlist createPlaylist(Context context) {
            Playlist loaded = new Playlist();
            // Keys missing from the file come back null, not empty.
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.title = json.optString("title", null);
            loaded.url = json.optString("url", null);
            loaded.imageFilename = json.optString("imageFilename", null);
            loaded.type = json.optString("type", null);
            loaded.folder = json.optString("folder", null);
            // Enum names as save writes them; any other name throws IllegalArgumentException.
            loaded.order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int index = 0; tracks != null && index < tracks.length(); index++) {
                JSONObject track = tracks.optJSONObject(index);
                // Track fields missing from the file become empty strings.
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.optString("uri"),
                        AudioItem.StreamType.valueOf(track.optString("streamType")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                loaded.items.add(item);
            }
            return loaded;
        }

        /**
         * Writes the playlist this loader was built with, replacing any earlier file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            OutputStream out = null;
            try {
                JSONObject saved = new JSONObject();
                saved.put("version", VERSION);
                // Read back by load into timestamp.
                saved.put("savedAt", System.currentTimeMillis());
                // A null value leaves the key out, so null fields load back as null.
                saved.put("id", playlist.id);
                saved.put("name", playlist.name);
                saved.put("title", playlist.title);
                saved.put("url", playlist.url);
                saved.put("imageFilename", playlist.imageFilename);
                saved.put("type", playlist.type);
                saved.put("folder", playlist.folder);
                saved.put("order", playlist.order.name());
                saved.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    // Enum name, read back with valueOf.
                    track.put("streamType", item.streamType.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                saved.put("tracks", tracks);
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(saved.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
