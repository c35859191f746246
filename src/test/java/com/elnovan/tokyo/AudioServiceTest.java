/*
 * Tests the playback service under Robolectric by handing intents straight to onStartCommand,
 * idling the main looper, and then checking the service's state, the playlist's current index and
 * the local broadcasts a receiver collects. setUp gives the shadow media player three one-minute
 * sources, so moving the looper clock past a minute ends a track. setUp also attaches a
 * three-track playlist before each test, and every play intent indexes into it. The last test
 * sends a play request whose playlist id does not match the service's list, runs the resulting
 * load through the screen's playlist manager, and checks that playback picks up with the loaded
 * list.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the intent extra keys; with a name such as TRACK_INDEX appended, it forms both
     * the keys the service reads and the keys it writes into its broadcasts.
     */
    private static final String EXTRA = "com.elnovan.tokyo.extra.";
    /**
     * Serves as the playlist id and as the class name the notification's content intent must open.
     */
    private static final String SCREEN = "com.elnovan.tokyo.Radio177861";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in delivery order; received() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /**
     * The three URIs must be exactly the ones setUp registers with the shadow player, or those
     * sources have no media info; titles are Zero, One and Two, descriptions are empty and every
     * type is "file".
     */
    static Playlist threeTracks(String id) {
        return new Playlist.PlaylistExpander(id, null).expand(
                new String[] {"http://127.0.0.1/0.mp3", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3"},
                new String[] {"Zero", "One", "Two"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
    }

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // MediaInfo(60000, 0) gives each source a 60-second duration and no preparation delay,
            // so a play request reaches Playing in one idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // The four service broadcasts the tests inspect; each has the same action prefix.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.elnovan.tokyo.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built through Robolectric's controller so onCreate runs; the tests then call the service
        // directly instead of binding to it.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = threeTracks(SCREEN);
        // Attached before any intent, so play(i) names track i of these three.
        service.setPlaylist(playlist);
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1; the idle afterwards runs the posted preparation and broadcast
        // delivery before any assertion looks.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action) {
        start(new Intent(action, null, context, AudioService.class));
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3);
    }

    /**
     * Returns the given extra of each broadcast with that action, as strings in arrival order;
     * String.valueOf turns an absent extra into "null" rather than failing.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.elnovan.tokyo.broadcast." + name)) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private void finishTrack() {
        // 61 seconds is one more than the 60-second length set in setUp, so the current track
        // completes inside this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void controlsMoveThroughTheStatesAndTracks() {
        start(play(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("One", service.getCurrentItem().title);
        assertEquals("[1]", received("TRACK_CHANGED", EXTRA + "TRACK_INDEX").toString());
        // Playing from stopped yields exactly two state broadcasts, first Preparing and then
        // Playing.
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED", EXTRA + "STATE").toString());
        assertEquals("One", service.getNowPlayingText());

        start(service.getPauseAction());
        assertTrue(service.isPaused());
        // Playing index 1 again while paused on index 1 must not send a second TRACK_CHANGED.
        start(play(1));
        assertTrue(service.isPlaying());
        assertEquals("resumed, not restarted", 1, received("TRACK_CHANGED", EXTRA + "TRACK_INDEX").size());

        start(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        start(service.getPreviousAction());
        assertEquals(1, playlist.getCurrentIndex());
        // The playlist's own playbackState field follows the service's state.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        start(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop, the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollows() {
        // Index 2 is the last of three, so its completion with no repeat mode set ends playback.
        start(play(2));
        finishTrack();
        assertTrue("the list ends with repeat off", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS set, completing index 2 wraps to index 0 and keeps playing.
        start(play(2));
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle is set on the playlist field directly, not through the service; each of five
        // next requests must land on a different index than the one before it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 5; i++) {
            int before = playlist.getCurrentIndex();
            start(service.getNextAction());
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnErrorAndStops() {
        // The shadow player throws this IOException when asked for track 1's source, so
        // preparation fails before playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/1.mp3"), new IOException("gone"));
        start(play(1));
        assertTrue(service.isStopped());
        assertEquals(1, received("ERROR", EXTRA + "ERROR_MESSAGE").size());
    }

    @Test
    public void theNotificationShowsWhilePlayingAndOpensTheScreen() {
        start(play(0));
        // Robolectric keeps the notification passed to startForeground; its content intent's saved
        // intent must target the screen class and carry fromNotification true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        start(service.getStopAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsThePlaylistItsManagerLoads() throws Exception {
        // The saved file carries SCREEN's id, while the service holds a list with another id, so
        // the play request below names a playlist the service does not have.
        new Playlist.PlaylistLoader(threeTracks(SCREEN)).save(context, "Radio177861_playlist.json");
        service.setPlaylist(threeTracks("another screen"));
        Intent load = Radio177861_PlaylistManager.createLoadIntent(context, "Radio177861_playlist.json");
        // On the id mismatch, the service stops and starts the manager through this immutable
        // service PendingIntent (request code 1) instead of playing.
        start(play(2).putExtra(EXTRA + "PLAYLIST_ID", SCREEN).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());

        // Robolectric records the started service; the test then runs the manager itself on that
        // intent, and the idle lets the manager's result reach the audio service.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Radio177861_PlaylistManager manager = Robolectric.buildService(Radio177861_PlaylistManager.class).create().get();
        TestHost.handle(manager, sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SCREEN, service.getPlaylist().id);
        // After the load, the service plays index 2 from the original play request in the newly
        // loaded list.
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
