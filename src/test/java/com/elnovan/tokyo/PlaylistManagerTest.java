/*
 * Runs one set of playlist-manager checks against each of 21 screen manager classes, found by name
 * at setUp. Each test sends LOAD, SAVE, EXPAND or CANCEL intents to the manager, collects the
 * broadcasts it sends on the local manager, and reads its state by reflection. The status comes
 * from a static method that takes a ContextWrapper and returns PlaylistStatus, and the loaded
 * playlist comes from a static Playlist field. Because that field is static it outlives a manager
 * instance, so setUp clears it. A local HTTP server answers /radio.pls with a one-entry list whose
 * stream address must appear in an expanded playlist.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of every screen's playlist manager, each run through the manager's own code with the
 * intents the screens send it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One run per screen name; "{0}" labels each run with its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {
                "Radio177861", "Radio177862", "Radio177863", "Radio177864", "Radio177865",
                "Radio177866", "Radio177867", "Radio177868", "Radio177869", "Radio177870",
                "Radio177871", "Radio177872", "Radio177873", "Radio177874", "Radio177875",
                "Radio177876", "Radio177877", "Radio177878", "Radio177879", "Radio177880",
                "Radio177881"}) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /**
     * Extra keys share one prefix across all screens, unlike the action and broadcast names that
     * prefix() builds per screen.
     */
    private static final String EXTRA = "com.elnovan.tokyo.PlaylistManager.extra.";

    /**
     * The screen name this run tests, supplied by the parameterized runner.
     */
    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Typed as IntentService because the concrete class differs for each screen.
     */
    private IntentService manager;
    private HttpServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The class must be named screen + "_PlaylistManager" in this package; a missing class
        // makes Class.forName throw and fails setUp.
        Class<?> type = Class.forName("com.elnovan.tokyo." + screen + "_PlaylistManager");
        // Built through Robolectric so onCreate runs before any intent is handled.
        manager = (IntentService) Robolectric.buildService((Class<? extends Service>) type).create().get();
        // The loaded-playlist field is static and survives from earlier runs, so it is nulled so
        // that no test sees another's playlist.
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it lists all of, so adding the
        // default category lets broadcasts that carry it be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix("broadcast.") + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Fixed loopback port 17800 with backlog 0, which lets the server pick its default;
        // tearDown stops it so the next run can bind the same port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 17800), 0);
        server.createContext("/radio.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://127.0.0.1:17800/live\nTitle1=Live\nNumberOfEntries=1\n"
                    .getBytes("UTF-8");
            // The content length is sent before the body, and exactly body.length bytes follow.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String prefix(String kind) {
        // For Radio177861 and "action.", this gives
        // "com.elnovan.tokyo.Radio177861.PlaylistManager.action."; broadcasts use "broadcast." the
        // same way.
        return "com.elnovan.tokyo." + screen + ".PlaylistManager." + kind;
    }

    private Intent action(String name) {
        // Explicit intent addressed to this run's manager class.
        return new Intent(prefix("action.") + name, null, context, manager.getClass());
    }

    /** Runs the intent on the manager's worker step; CANCEL goes through onStartCommand. */
    private void send(Intent intent) throws Exception {
        TestHost.handle(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so the idle is needed before the
        // collected broadcasts are complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(String filename, long maxAge) throws Exception {
        // Clearing first makes the returned intent this load's last broadcast; get throws if the
        // load sent none.
        broadcasts.clear();
        send(action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() throws Exception {
        // Picks the first declared method that is static, takes exactly one ContextWrapper and
        // returns PlaylistStatus, and invokes it with the manager as that argument; having none
        // fails the test.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, manager);
            }
        }
        throw new AssertionError("no status getter");
    }

    private Field loadedPlaylistField() {
        // Returns the first static field whose declared type is Playlist, made accessible so it
        // can be read and written with a null receiver.
        for (Field f : manager.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Playlist.class) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new AssertionError("no loaded playlist");
    }

    private void setLoadedPlaylist(Playlist playlist) throws Exception {
        loadedPlaylistField().set(null, playlist);
    }

    private Playlist loadedPlaylist() throws Exception {
        return (Playlist) loadedPlaylistField().get(null);
    }

    /**
     * Expands the full test arrays and then keeps elements 1 and 2 of each, since copyOfRange's
     * end index is exclusive; for a three-item array a, this gives {a[1], a[2]}, a two-item list
     * with id "test". All four arrays must be cut the same way, or files, titles, descriptions and
     * types no longer line up.
     */
    private static Playlist testPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "folder");
        expander.withTracks(context, R.array.test_files, R.array.test_titles, R.array.test_descriptions,
                R.array.test_track_types);
        expander.files = Arrays.copyOfRange(expander.files, 1, 3);
        expander.titles = Arrays.copyOfRange(expander.titles, 1, 3);
        expander.descriptions = Arrays.copyOfRange(expander.descriptions, 1, 3);
        expander.trackTypes = Arrays.copyOfRange(expander.trackTypes, 1, 3);
        return expander.build();
    }

    private void writePlaylist(String filename) throws Exception {
        // Writes the file that a later LOAD reads back by the same name.
        new Playlist.PlaylistLoader(testPlaylist(context)).save(context, filename);
    }

    private Intent expand() {
        // Names the full, uncut test arrays, so an expand built from these yields three items; it
        // also saves the result to expanded.json.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.test_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.test_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadReportsFreshNotFoundStaleAndErrors() throws Exception {
        writePlaylist("p.json");
        // Right after writing, a maximum age of 0 yields a FRESH load with the saved playlist's
        // id.
        Intent loaded = load("p.json", 0);
        assertEquals(prefix("broadcast.PLAYLIST_LOADED"), loaded.getAction());
        assertEquals("test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // Two items, matching what testPlaylist keeps.
        assertEquals(2, loadedPlaylist().size());

        Intent missing = load("missing.json", 0);
        assertEquals(prefix("broadcast.PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Ages the file by two days (2 × 86,400,000 = 172,800,000 ms); loading it with a one-day
        // maximum age then reports STALE.
        new File(context.getFilesDir(), "p.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", load("p.json", 86400000L).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // An empty filename ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        Intent error = load("", 0);
        assertEquals(prefix("broadcast.ERROR"), error.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        writePlaylist("p.json");
        load("p.json", 0);
        Playlist original = loadedPlaylist();
        // SAVE writes the playlist loaded above to copy.json, which is then loaded back and
        // compared item by item.
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(prefix("broadcast.PLAYLIST_SAVED"), broadcasts.get(broadcasts.size() - 1).getAction());
        load("copy.json", 0);
        Playlist copy = loadedPlaylist();
        assertEquals(original.size(), copy.size());
        for (int i = 0; i < copy.size(); i++) {
            assertTrue(copy.getItem(i).isSameAs(original.getItem(i)));
            assertEquals(original.getItem(i).description, copy.getItem(i).description);
            assertEquals(original.getItem(i).type, copy.getItem(i).type);
        }
        // Arrays.asList compares the track-type arrays element by element rather than by identity.
        assertEquals(Arrays.asList(original.trackTypes), Arrays.asList(copy.trackTypes));

        // A SAVE with no filename extra ends as ERROR_SAVING.
        send(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void expandGrowsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // No playlist is loaded, since setUp cleared the field, and the intent carries no array
        // ids, so the expand fails.
        send(action("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        writePlaylist("p.json");
        load("p.json", 0);
        // Modes set on the loaded list must survive the expand, which the asserts below check.
        loadedPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        loadedPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        broadcasts.clear();
        send(expand());
        assertEquals(prefix("broadcast.PLAYLIST_EXPANDED"), broadcasts.get(0).getAction());
        Playlist expanded = loadedPlaylist();
        // Three items: the full arrays replace the two-item list that was loaded.
        assertEquals(3, expanded.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The third item holds the stream address from the local server's .pls body, not the .pls
        // address itself.
        assertEquals("http://127.0.0.1:17800/live", expanded.getItem(2).uri);
        // With SAVE_AFTER_EXPANDING set, the expand ends as SAVED and expanded.json exists in the
        // files directory.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void aCancelEndsALoadOrAnExpandInOneError() throws Exception {
        writePlaylist("p.json");
        // The cancel is recorded before the LOAD is handled, so that load ends in an ERROR
        // broadcast with status CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Intent result = load("p.json", 0);
        assertEquals(prefix("broadcast.ERROR"), result.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // A playlist is set directly so EXPAND has something to grow; no second CANCEL is sent,
        // yet the expand still ends cancelled and sends exactly one broadcast.
        setLoadedPlaylist(testPlaylist(context));
        broadcasts.clear();
        send(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, broadcasts.size());
    }
}
