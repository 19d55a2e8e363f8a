package com.ixlerel.dev5820.app636799;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current track, repeat and shuffle modes, its identity and descriptive
 * fields. Lists come from a PlaylistBuilder (resource arrays) or a PlaylistLoader (JSON file).
 */
public class Playlist {

    /**
     * The track type of a resource-array entry that stands for a folder: expanding the list
     * replaces it with the files in that folder (relative to the external storage root).
     */
    public static final String TRACK_TYPE_FOLDER = "folder";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for another track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    // identity: the owner (the screen's class name) and the storage key
    public String id;
    public String name;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source;
    // the service's player state when the screen last saw it
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // the folder the item uris are relative to; null or "" for none
    public String folder;

    // descriptive fields, carried over unchanged when the list is expanded
    public String author;
    public String description;
    public String category;
    public String artwork;
    public String language;
    public String album;
    public String info;
    public String type;
    public String metadata;
    public String userState;
    public String settings;
    public String extras;
    public long maxAgeMilliseconds;
    public long playlistCreated;
    public String playlistRemoteId;
    public String defaultTitle;
    public String defaultDescription;
    public String defaultTrackType;
    // the resource arrays the tracks were built from
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    // the play order under SHUFFLE: order[k] is the index of the k-th track to play
    int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Tells whether the resource arrays hold an entry that only expanding (in the background,
     * through the playlist manager) turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_FOLDER.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before the sync routine compares lists; a list needs no preparation for that. */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    /** @return the item at the index, or null for an index out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the uri of the item at the index, or null for an index out of range */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return the current index, -1 when there is no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the index of the same track (AudioItem.areSame), or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** The same content: the same id and the same tracks in the same order and play order. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (!isSamePlaylist(other) || size() != other.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Makes a new random play order, used while the mode is SHUFFLE. The current track comes
     * first, so all the others follow it.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = shuffled.get(k);
        }
    }

    /**
     * Moves to the next track in play order. A track that completed under ONE_TRACK is played
     * again; only ALL_TRACKS wraps from the last track to the first.
     *
     * @return false when there is no next track (the current index is then unchanged)
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Only ALL_TRACKS wraps from the first track to
     * the last; otherwise the first track stays current.
     *
     * @return false when the list is empty
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // the position of an index in play order; -1 for -1
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    // the play order 0, 1, 2... for the current items
    void resetOrder() {
        order = new int[items.size()];
        for (int k = 0; k < order.length; k++) {
            order[k] = k;
        }
    }

    /**
     * Builds a Playlist: on a screen from its four resource arrays (or empty, as the seed the
     * playlist manager expands), in the playlist manager by expanding those arrays. The work can
     * be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public PlaylistSource source;
        public String folder;

        public String author;
        public String description;
        public String category;
        public String artwork;
        public String language;
        public String album;
        public String info;
        public String type;
        public String metadata;
        public String userState;
        public String settings;
        public String extras;
        public long maxAgeMilliseconds;
        public long playlistCreated;
        public String playlistRemoteId;
        public String defaultTitle;
        public String defaultDescription;
        public String defaultTrackType;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A screen's builder; its id and name are set through the fields. */
        public PlaylistBuilder(Context context) {
        }

        /** The playlist manager's builder, keeping the id and name of the list it expands. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays, see addTracks. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of the parallel arrays. The track type "stream" is a live
         * stream, "remote" a remote file, "folder" a folder whose files become the tracks, and any
         * other type an asset.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            this.fileNames = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TRACK_TYPE_FOLDER.equals(trackTypes[i])) {
                    addFolder(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.Type.ofTrackType(trackTypes[i])));
                }
            }
            return this;
        }

        // adds the files of the folder, by name, titled by their names without extension
        private void addFolder(String path, String description) {
            File[] files = new File(Environment.getExternalStorageDirectory(), path).listFiles();
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (isCancelled()) {
                    return;
                }
                if (file.isFile()) {
                    String title = file.getName();
                    int dot = title.lastIndexOf('.');
                    if (dot > 0) {
                        title = title.substring(0, dot);
                    }
                    items.add(new AudioItem(file.getPath(), title, description, AudioItem.Type.FILE));
                }
            }
        }

        /** @return the playlist, or null when the builder was cancelled */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.source = source;
            p.folder = folder;
            p.author = author;
            p.description = description;
            p.category = category;
            p.artwork = artwork;
            p.language = language;
            p.album = album;
            p.info = info;
            p.type = type;
            p.metadata = metadata;
            p.userState = userState;
            p.settings = settings;
            p.extras = extras;
            p.maxAgeMilliseconds = maxAgeMilliseconds;
            p.playlistCreated = playlistCreated;
            p.playlistRemoteId = playlistRemoteId;
            p.defaultTitle = defaultTitle;
            p.defaultDescription = defaultDescription;
            p.defaultTrackType = defaultTrackType;
            p.fileNames = fileNames;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            p.items.addAll(items);
            p.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            setState(PlaylistLoader.LoaderState.FINISHED);
            return p;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        // a cancel from another thread is never overwritten
        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private storage. Reading
     * has two steps: load() reads the file and its timestamp (the time it was saved), then
     * getPlaylist() makes the Playlist. Setting state to CANCELLED from another thread stops it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;

        /** The time the loaded file was saved, in ms since the epoch; set by load(). */
        public long timestamp;

        // the list to save; null for a loader that loads
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Content that is no playlist file leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /** Makes the Playlist from the file load() read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                if (json.has("source")) {
                    p.source = PlaylistSource.valueOf(json.getString("source"));
                }
                p.folder = json.optString("folder", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.language = json.optString("language", null);
                p.album = json.optString("album", null);
                p.info = json.optString("info", null);
                p.type = json.optString("type", null);
                p.metadata = json.optString("metadata", null);
                p.userState = json.optString("userState", null);
                p.settings = json.optString("settings", null);
                p.extras = json.optString("extras", null);
                p.maxAgeMilliseconds = json.optLong("maxAgeMilliseconds");
                p.playlistCreated = json.optLong("playlistCreated");
                p.playlistRemoteId = json.optString("playlistRemoteId", null);
                p.defaultTitle = json.optString("defaultTitle", null);
                p.defaultDescription = json.optString("defaultDescription", null);
                p.defaultTrackType = json.optString("defaultTrackType", null);
                p.fileNames = toStrings(json.optJSONArray("fileNames"));
                p.titles = toStrings(json.optJSONArray("titles"));
                p.descriptions = toStrings(json.optJSONArray("descriptions"));
                p.trackTypes = toStrings(json.optJSONArray("trackTypes"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    p.items.add(AudioItem.fromJson(items.getJSONObject(i)));
                }
                JSONArray order = json.getJSONArray("order");
                p.order = new int[order.length()];
                for (int k = 0; k < p.order.length; k++) {
                    p.order[k] = order.getInt(k);
                }
                setState(LoaderState.FINISHED);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            String text;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.putOpt("id", playlist.id);
                o.putOpt("name", playlist.name);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                if (playlist.source != null) {
                    o.put("source", playlist.source.name());
                }
                o.putOpt("folder", playlist.folder);
                o.putOpt("author", playlist.author);
                o.putOpt("description", playlist.description);
                o.putOpt("category", playlist.category);
                o.putOpt("artwork", playlist.artwork);
                o.putOpt("language", playlist.language);
                o.putOpt("album", playlist.album);
                o.putOpt("info", playlist.info);
                o.putOpt("type", playlist.type);
                o.putOpt("metadata", playlist.metadata);
                o.putOpt("userState", playlist.userState);
                o.putOpt("settings", playlist.settings);
                o.putOpt("extras", playlist.extras);
                o.put("maxAgeMilliseconds", playlist.maxAgeMilliseconds);
                o.put("playlistCreated", playlist.playlistCreated);
                o.putOpt("playlistRemoteId", playlist.playlistRemoteId);
                o.putOpt("defaultTitle", playlist.defaultTitle);
                o.putOpt("defaultDescription", playlist.defaultDescription);
                o.putOpt("defaultTrackType", playlist.defaultTrackType);
                o.putOpt("fileNames", toJson(playlist.fileNames));
                o.putOpt("titles", toJson(playlist.titles));
                o.putOpt("descriptions", toJson(playlist.descriptions));
                o.putOpt("trackTypes", toJson(playlist.trackTypes));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(item.toJson());
                }
                o.put("items", items);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                o.put("order", order);
                text = o.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                return;
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoaderState.FINISHED);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but held no playlist. */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A load not yet finished. */
        public boolean isLoading() {
            return playlist == null && (isPending() || isRunning());
        }

        /** A save not yet finished. */
        public boolean isSaving() {
            return playlist != null && (isPending() || isRunning());
        }

        // a cancel from another thread is never overwritten
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONArray toJson(String[] strings) {
            return strings == null ? null : new JSONArray(Arrays.asList(strings));
        }

        private static String[] toStrings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
