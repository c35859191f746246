package com.elnovan.tokyo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, with the position and the modes that playback follows. A playlist is
 * built from four parallel resource arrays (files, titles, descriptions, track types) and keeps
 * them, so it can be saved and expanded again. An entry whose file is a remote .pls or .m3u list
 * of a live stream is expanded into the streams that list names.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's "next"; COMPLETED is the end of a track, which repeat modes act on. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    private static Random random;

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** The asset folder that item uris without a scheme are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the arrays name an entry that must be expanded, a remote list of a live stream.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isRemoteList(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes sure the random source that shuffling draws from exists.
     */
    public static void validate() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key the audio cache keeps the item at index under: its uri.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same screen's playlist: the ids are equal.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /**
     * Steps back one track, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A completed track is
     * played again under ONE_TRACK; past the last track, a completed track ends the list unless
     * ALL_TRACKS repeats it, while a manual step wraps to the first. Shuffle picks another track
     * at random.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            validate();
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    private static boolean isRemoteList(String trackType, String file) {
        String name = file.toLowerCase(Locale.US);
        return PlayerType.of(trackType).isLiveStream() && name.contains("://")
                && (name.endsWith(".pls") || name.endsWith(".m3u"));
    }

    /**
     * Reads a playlist file from the app's files and writes one there, as JSON. It can be stopped
     * from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that was read was last written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException.
         */
        public void load(Context context, String name) throws IOException {
            begin();
            File file = new File(context.getFilesDir(), name);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                    text.append(line).append('\n');
                }
                timestamp = file.lastModified();
                if (state != LoaderState.CANCELLED) {
                    json = new JSONObject(text.toString());
                }
            } catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end();
        }

        /**
         * The playlist that load read, or null when nothing was read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title"), o.optString("description"),
                            o.optString("uri"), PlayerType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist pl = new Playlist(items);
                pl.id = json.optString("id", null);
                pl.folder = json.optString("folder", null);
                pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                pl.files = strings(json.getJSONArray("files"));
                pl.titles = strings(json.getJSONArray("titles"));
                pl.descriptions = strings(json.getJSONArray("descriptions"));
                pl.trackTypes = strings(json.getJSONArray("trackTypes"));
                if (pl.isValidIndex(json.optInt("currentIndex", -1))) {
                    pl.currentIndex = json.getInt("currentIndex");
                }
                return pl;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor under the name.
         */
        public void save(Context context, String name) throws IOException {
            begin();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("expandMode", playlist.expandMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("files", new JSONArray(Arrays.asList(playlist.files)));
                o.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                o.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                o.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("uri", item.uri)
                            .put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                writer.write(o.toString());
            } catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end();
        }

        private void begin() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void end() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a playlist from track entries. expand adds the entries of the given arrays that the
     * expander's lists lack; build turns each entry into items, fetching the remote lists of live
     * streams. build can be stopped from another thread with cancel.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String playlistId;
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        private volatile State state = State.PENDING;

        /**
         * An expander for the playlist of the given screen.
         */
        public PlaylistExpander(Context context) {
            this.playlistId = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String path) {
            this.playlistId = playlistId;
            this.path = path;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Takes the entries from the four resource arrays.
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                                           int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypes = res.getStringArray(trackTypesResId);
            return this;
        }

        /**
         * Adds each entry whose file the lists do not hold yet.
         */
        public PlaylistExpander expand(String[] newFiles, String[] newTitles,
                                       String[] newDescriptions, String[] newTrackTypes) {
            List<String> f = new ArrayList<String>(Arrays.asList(files));
            List<String> t = new ArrayList<String>(Arrays.asList(titles));
            List<String> d = new ArrayList<String>(Arrays.asList(descriptions));
            List<String> y = new ArrayList<String>(Arrays.asList(trackTypes));
            for (int i = 0; i < newFiles.length; i++) {
                if (!f.contains(newFiles[i])) {
                    f.add(newFiles[i]);
                    t.add(at(newTitles, i));
                    d.add(at(newDescriptions, i));
                    y.add(at(newTrackTypes, i));
                }
            }
            files = f.toArray(new String[0]);
            titles = t.toArray(new String[0]);
            descriptions = d.toArray(new String[0]);
            trackTypes = y.toArray(new String[0]);
            return this;
        }

        /**
         * The playlist of the entries, or null when it was cancelled or a remote list could not
         * be read.
         */
        public Playlist build() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    PlayerType type = PlayerType.of(at(trackTypes, i));
                    if (isRemoteList(at(trackTypes, i), files[i])) {
                        for (String uri : readList(files[i])) {
                            items.add(new AudioItem(at(titles, i), at(descriptions, i), uri, type));
                        }
                    } else {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.FINISHED;
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.folder = path;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        /**
         * The stream addresses a .pls ("FileN=address") or .m3u (one address a line) list names.
         */
        private static List<String> readList(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String> uris = new ArrayList<String>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase(Locale.US).startsWith("file") && line.contains("=")) {
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.contains("://") && !line.startsWith("#")
                            && (line.indexOf('=') < 0 || line.indexOf('=') > line.indexOf("://"))) {
                        uris.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return uris;
        }
    }
}
