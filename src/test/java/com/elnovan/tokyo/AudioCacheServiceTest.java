/*
 * Each test binds a fresh AudioCacheService through bind(), drives it by direct calls or by
 * intents sent with start(), then waits in await() until the collected broadcasts or the service's
 * own answers show the outcome. await() keeps handing queued intents to their services and idling
 * the main looper, since Robolectric neither starts services nor runs posted work by itself. The
 * local server answers every path with the same 20000 bytes, except that it can fail, label the
 * body as html or pause halfway. Shared state lives in the static cache maps, which setUp clears,
 * and in the services and server, which tearDown stops.
 */
package com.elnovan.tokyo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache service and its helper services as the app runs them. The test plays the system's
 * part: it hands each started intent to its service (created on first use) and binds the cache
 * service for a ServiceConnection as the screens do. Files come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the service's action, broadcast and extra names, for example P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.elnovan.tokyo.";
    /**
     * The 20000-byte body served for every audio path; downloaded files are compared against it
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers by class name, so each service is created once and every one is
     * destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every broadcast the receiver got, in arrival order; received() filters it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds /slow.mp3 after its first half until a test or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Start id for each start command, counting up from 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a paused /slow.mp3 does not hold up other downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the maps of an earlier test's process
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the services
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service that runServices or bind created during this test.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // Frees a /slow.mp3 handler still waiting, so the server can stop at once.
        gate.countDown();
        server.stop(0);
    }

    /** /page.html is html, /fail.mp3 a server error, /slow.mp3 stops halfway until the gate opens. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Status 500 with length -1, which sends no body.
        if (path.equals("/fail.mp3")) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        // Every other path gets the same bytes; only the Content-Type sets /page.html apart from
        // audio.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The declared length is the full 20000 bytes even while the second half is held back.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO, 0, AUDIO.length / 2);
            // Flushed so the client already has the first 10000 bytes while /slow.mp3 waits.
            out.flush();
            if (path.equals("/slow.mp3")) {
                gate.await(10, TimeUnit.SECONDS);
            }
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands each started intent to its service, creating the service on first use. */
    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        // The loop asks again after each start command, so intents a service starts while handling
        // an earlier one are delivered too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                running.put(name, service);
            }
            // Flags 0 and a new start id for each intent, as the system would pass them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds; each round hands over started intents and runs the main
        // looper's posted work before checking.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short pause so background downloads can progress between rounds.
            Thread.sleep(10);
        }
    }

    /** A new AudioCacheService, bound as the screens bind it. */
    private AudioCacheService bind() throws ClassNotFoundException {
        // Intents already started reach their services before the new instance is made.
        runServices();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Replaces any earlier controller under this name, so tearDown destroys the newest
        // instance.
        running.put(AudioCacheService.class.getName(), controller);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // The shadow hands this binder to bindService for the component.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The service is read back through the binder's weak reference.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Taking it out keeps runServices from delivering the bind as a start command.
        shadowOf(app).getNextStartedService(); // the shadow lists a bind among the started services
        // Runs the posted onServiceConnected, so bound[0] is set before it is returned.
        shadowOf(getMainLooper()).idle();
        return bound[0];
    }

    /** Bound as the screens bind it, with their cache file, downloading the url. */
    private AudioCacheService bindAndDownload(String url) throws ClassNotFoundException {
        AudioCacheService service = bind();
        // The download belongs to the map of the file current at the call, as the
        // earlier-cache-file test shows.
        service.setCurrentFile("audio_cache.dat");
        service.downloadFile(url);
        return service;
    }

    private void start(String action, String extra, String value) {
        // Only queued by the shadow; it reaches the service on the next runServices.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /**
     * The named extra of each matching broadcast, in arrival order; null where a broadcast lacks
     * it.
     */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadsEachUrlIntoTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = bind();
        String a = url("/a.mp3"), b = url("/b.mp3");
        start("DOWNLOAD", "FROM_URI", a);
        // b asks for autoplay with a PendingIntent to be sent after its download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", b).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // The two may finish in either order, hence containsAll below.
        await(() -> received("DOWNLOADED", "FROM_URI").size() == 2);

        assertTrue(received("DOWNLOADED", "FROM_URI").containsAll(Arrays.asList(a, b)));
        for (String url : new String[] {a, b}) {
            File file = new File(service.getFilePath(url));
            // Files land directly in the cache directory and hold the full served body.
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
            assertTrue(service.isCached(url));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The autoplay PendingIntent was sent, as the last broadcast through the application
        // context.
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());

        // A second request for a cached url answers ALREADY_IN_CACHE with the file path in
        // TO_PATH.
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", ""); // refused
        await(() -> received("ALREADY_IN_CACHE", "FROM_URI").contains(a));
        assertEquals(service.getFilePath(a), received("ALREADY_IN_CACHE", "TO_PATH").get(0));
        assertTrue("no download runs, no notification stays", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndServerErrorsLeaveNoFile() throws Exception {
        AudioCacheService service = bind();
        String html = url("/page.html"), fail = url("/fail.mp3");
        start("DOWNLOAD", "FROM_URI", html);
        start("DOWNLOAD", "FROM_URI", fail);
        // Both outcomes are read from the items' state rather than from broadcasts.
        await(() -> service.getCacheItem(html).state == CacheItem.CacheState.ERROR
                && service.getCacheItem(fail).state == CacheItem.CacheState.ERROR);

        assertEquals(2, received("ERROR", "FILE").size());
        assertTrue("each error names its file", received("ERROR", "FILE").containsAll(Arrays.asList(html, fail)));
        // No file at all remains for either url in the cache directory.
        assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
        assertFalse(service.isCached(html) || service.isCached(fail));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoPartialFile() throws Exception {
        AudioCacheService service = bind();
        String slow = url("/slow.mp3");
        // Called directly on the bound service rather than through an intent.
        service.downloadFile(slow);
        // While downloading, data goes to the target path plus ".part".
        File part = new File(service.getFilePath(slow) + ".part");
        // Waits until the first half has arrived while the server holds the rest.
        await(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING && part.length() > 0);

        service.cancelDownload(slow);
        // Hands any intent the cancel started to its service before the gate opens.
        runServices();
        // Lets the server thread finish its response.
        gate.countDown();
        await(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);

        assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
        assertFalse(service.isCached(slow));
    }

    @Test
    public void deleteAndTheBoundCallsAnswerFromOneMap() throws Exception {
        // The bound service is used here through its CacheLoader type.
        CacheLoader loader = bind();
        String a = url("/a.mp3"), b = url("/b.mp3");
        loader.downloadFile(a);
        loader.downloadFile(b);
        await(() -> loader.isCached(a) && loader.isCached(b));
        File fileA = new File(loader.getFilePath(a));
        // the screens ask for the path by the item's file name
        assertEquals(fileA.getPath(), loader.getFilePath(loader.getCacheItem(a).fileName));
        assertTrue(fileA.exists() && loader.isReady(a));

        // isCached follows the pin: false once unpinned, true again once pinned.
        loader.setItemPinned(a, false);
        assertFalse(loader.isCached(a) || loader.getCacheItem(a).pinned);
        loader.setItemPinned(a, true);
        assertTrue(loader.isCached(a));

        // a is deleted through an intent and b by a direct call; both report DELETED, and each
        // item goes back to READY with no file.
        start("DELETE", "FROM_URI", a);
        assertTrue(loader.deleteCachedFile(b));
        await(() -> received("DELETED", "FROM_URI").size() == 2);
        for (String url : new String[] {a, b}) {
            assertFalse(new File(loader.getFilePath(url)).exists());
            assertFalse(loader.isCached(url));
            assertEquals(CacheItem.CacheState.READY, loader.getCacheItem(url).state);
        }
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
        String a = url("/a.mp3");
        AudioCacheService first = bindAndDownload(a);
        // A status for a url never downloaded, to show that statuses survive the save as well as
        // files.
        first.setItemStatus(url("/stream"), CacheItem.CacheState.STREAMING);
        await(() -> first.isCached(a));
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        await(() -> received("SAVED", "FILENAME").contains("audio_cache.dat"));
        String path = first.getFilePath(a);
        // The first instance is destroyed before the second is bound.
        running.get(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process knows no map

        AudioCacheService second = bind();
        // Loading runs through an intent; the map appears in the static table once the load has
        // finished.
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        await(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        // Made current only after the load, so the new instance answers from the loaded map.
        second.setCurrentFile("audio_cache.dat");

        assertNotSame(first, second);
        assertTrue(second.isCached(a));
        assertEquals(path, second.getFilePath(a));
        assertEquals(CacheItem.CacheState.STREAMING, second.getCacheItem(url("/stream")).state);
    }

    @Test
    public void aDownloadForTheEarlierCacheFileIsWrittenToThatFile() throws Exception {
        String a = url("/a.mp3");
        AudioCacheService service = bindAndDownload(a);
        service.setCurrentFile("other.dat"); // before the downloader has run
        await(() -> received("DOWNLOADED", "FROM_URI").contains(a));

        // The current map, other.dat, knows nothing of a.
        assertFalse(service.isReady(a));
        // The earlier file on disk holds the finished download and its complete file.
        AudioCacheMap earlier = AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(earlier.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, earlier.getStatus(a));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(earlier.getFilePath(a)).toPath()));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherCacheFile() throws Exception {
        AudioCacheService service = bind();
        String x = url("/x.mp3");
        // The QUEUED status is written to the Radio177861 map.
        service.setCurrentFile("Radio177861_cache.dat");
        service.setItemStatus(x, CacheItem.CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat"); // saves the other file
        await(() -> received("SAVED", "FILENAME").contains("Radio177861_cache.dat"));

        // Merges that file's items into the current map and deletes the file.
        service.mergeAndDelete("Radio177861_cache.dat");
        await(() -> service.isReady(x) && !app.getFileStreamPath("Radio177861_cache.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(x).state);
    }

    @Test
    public void pastItsSizeTheMapDropsTheOldestUnpinnedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for 2 items; the listener records each deleted key, with " failed" added when its
        // file could not be removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        map.setPinned("http://h/pinned.mp3", true); // the least recently used
        for (String key : new String[] {"http://h/pinned.mp3", "http://h/old.mp3"}) {
            // Both items get a real empty file at the path the map creates.
            map.setFilePath(key, map.createFilePath(key));
            File file = new File(map.getFilePath(key));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // A third item pushes the map past its size.
        map.setItemStatus("http://h/new.mp3", CacheItem.CacheState.QUEUED);

        // Only old.mp3 went, and its file was removed without failure; the pinned item stays
        // although it was used longer ago.
        assertEquals(Arrays.asList("http://h/old.mp3"), deleted);
        assertFalse(map.isReady("http://h/old.mp3") || new File(map.createFilePath("http://h/old.mp3")).exists());
        assertTrue(map.isCached("http://h/pinned.mp3") && new File(map.getFilePath("http://h/pinned.mp3")).exists());
    }
}
