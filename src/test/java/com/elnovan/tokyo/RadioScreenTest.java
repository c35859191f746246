/*
 * Opens each of twenty radio screens from the launcher and checks them through their own code,
 * while their playlist managers and the audio service handle the intents the screens send.
 * TestHost owns the audio service and, through drain(), runs pending work so that loads,
 * broadcasts and playback settle before each check. setUp runs AsyncTasks inline, starts the local
 * server on the port of the screen's first track file, and registers media info and artist or year
 * metadata for the live stream, the remote file and the asset. The statsStatus and statsRequests
 * arrays go to TestHost.serve, so a test can set the status code before opening a screen and read
 * the request count afterwards.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every radio screen, run from the launcher through the screen's own code, with its
 * playlist manager and the playback service working on the intents the screen sends them.
 * Each screen's sample list is a live stream named by a .pls list, a remote file and an asset;
 * a local server stands in for their host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreenTest {

    /**
     * One run per screen name; each run needs the screen's resources and activity class to exist.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {
                "Radio177861", "Radio177862", "Radio177863", "Radio177865", "Radio177866",
                "Radio177867", "Radio177868", "Radio177869", "Radio177870", "Radio177871",
                "Radio177872", "Radio177873", "Radio177874", "Radio177875", "Radio177876",
                "Radio177877", "Radio177878", "Radio177879", "Radio177880", "Radio177881"}) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built around the application; setUp takes the audio service from it.
     */
    private final TestHost host = new TestHost(app);
    /**
     * One-element arrays let the server and the test share a value that either side can change
     * after serve() receives them.
     */
    private final int[] statsStatus = {200};
    private final int[] statsRequests = {0};
    private HttpServer server;
    private String address;
    private String[] titles;
    private AudioService audioService;
    private ActivityController<? extends Activity> controller;

    public RadioScreenTest(String screen) {
        this.screen = screen;
    }

    private String[] array(String name) {
        // Looks up the string array named screen + "_" + name, such as "Radio177861_track_titles";
        // getIdentifier returns 0 when there is no such resource, and getStringArray then throws.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName()));
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask work now runs synchronously on the calling thread, so drain() need not wait on
        // background threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        titles = array("track_titles");
        URI list = URI.create(array("track_files")[0]);
        address = "http://127.0.0.1:" + list.getPort();
        server = TestHost.serve(list.getPort(), statsStatus, statsRequests);
        // Every file-descriptor source maps to "asset", so the asset source built from an empty
        // FileDescriptor equals whatever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        String file = array("track_files")[1];
        // Media info for the live stream at address + "/live", the remote file (second track file)
        // and the asset, each 600,000 ms (ten minutes) long with no delay, so no track ends during
        // a test.
        for (DataSource source : new DataSource[] {DataSource.toDataSource(address + "/live"),
                DataSource.toDataSource(file), asset}) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // The key includes an empty header map, so it matches only a retriever source set with the
        // remote URL and a header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        audioService = host.audioService;
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next run, and DataSource.reset clears the
        // descriptor transform set in setUp.
        server.stop(0);
        DataSource.reset();
    }

    private void drain() throws Exception {
        host.drain();
    }

    /** Opens the screen from the launcher, as a user does, and lets its playlist load. */
    private Activity open() throws Exception {
        // Picks the launcher row whose text equals the screen's title string; if no row matches,
        // position stays -1, and if several do, the last one wins.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(app.getString(app.getResources()
                    .getIdentifier(screen + "_activity_title", "string", app.getPackageName())))) {
                position = i;
            }
        }
        shadowOf(list).performItemClick(position);
        // The started activity is checked and then built from that same intent, so the screen
        // receives whatever extras the launcher set.
        Intent start = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.elnovan.tokyo." + screen, start.getComponent().getClassName());
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(start.getComponent().getClassName()), start).setup();
        // The drain lets the manager load the playlist and the service handle the screen's first
        // requests.
        drain();
        return controller.get();
    }

    private RecyclerView recycler(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 × 4000 binds every row, so
        // findViewHolderForAdapterPosition returns a holder; an unlaid-out list has none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    private View row(Activity activity, int position) {
        // A position with no bound holder makes this throw a NullPointerException.
        return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        drain();
    }

    private void menu(Activity activity, int id) throws Exception {
        // Selects the options item through Robolectric's shadow, then drains so the service sees
        // the resulting intent.
        shadowOf(activity).clickMenuItem(id);
        drain();
    }

    /**
     * Builds the row's context menu as a long press does, and picks the item of the group. The
     * info dialog is dropped first: Robolectric prepares a managed dialog only when it creates it.
     */
    private void rowMenu(Activity activity, int position, int group) throws Exception {
        activity.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the screen's context-menu code; the first
        // item whose group matches goes to onContextItemSelected.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                drain();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private String shared(Activity activity) {
        // The share must be the next started activity, an ACTION_SEND, whose EXTRA_TEXT is
        // returned.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String infoText(int id) {
        // Reads from the most recent dialog, which must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherOpensTheScreenAndUpReturnsToIt() throws Exception {
        Activity activity = open();
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        // Up starts the launcher and finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("the ad area stays hidden", View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void itsManagerLoadsThePlaylistAndEachItemGetsARow() throws Exception {
        Activity activity = open();
        assertEquals(titles.length, recycler(activity).getAdapter().getItemCount());
        String[] descriptions = array("track_descriptions");
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(activity, i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(activity, i).findViewById(android.R.id.text2)).getText().toString());
        }
        // On a fresh start the current item is the first track, whose URI is the live stream the
        // local server names.
        assertEquals("a fresh start plays the first track", address + "/live", audioService.getCurrentItem().uri);
    }

    @Test
    public void theControlsAndTheServiceBroadcastsDrivePlayback() throws Exception {
        Activity activity = open();
        row(activity, 1).performClick();
        drain();
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().title);
        // Playing row 1 shows its title, switches the control to pause and activates that row.
        assertTrue(text(activity, R.id.track_title).contains(titles[1]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue("the playing row is marked", row(activity, 1).isActivated());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of playing clock show as "0:03" in m:ss form.
        assertEquals("0:03", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the elapsed-time view toggles its visibility within 500 ms, so its
        // visibility before and after must differ.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", before != time.getVisibility());

        click(activity, R.id.play);
        assertTrue(audioService.isPlaying());
        // Resuming leaves the time view visible even if the pause blink hid it.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(activity, R.id.next);
        assertEquals(titles[2], audioService.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals(titles[1], audioService.getCurrentItem().title);
        click(activity, R.id.stop);
        assertTrue(audioService.isStopped());
        // Stop resets the shown time to "0:00".
        assertEquals("0:00", text(activity, R.id.time_current));
        click(activity, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of playing, the seek bar reads 2, so its progress counts whole
        // seconds.
        assertEquals("the seek bar follows once a stop has shown it", 2,
                ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void autoPlayStartsOnceAndLeavesRunningPlaybackAlone() throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.elnovan.tokyo." + screen);
        // Opened directly with AutoPlayTrack set to 2, the screen plays the third track without
        // going through the launcher.
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 2)).setup();
        drain();
        assertEquals(titles[2], audioService.getCurrentItem().title);
        click(controller.get(), R.id.stop);
        // Recreating delivers the same AutoPlayTrack intent again, yet the stopped service must
        // stay stopped.
        controller.recreate();
        drain();
        assertTrue("a rotation plays nothing", audioService.isStopped());

        row(controller.get(), 1).performClick();
        drain();
        // The screen is destroyed while row 1 plays, then opened afresh from the launcher.
        controller.pause().stop().destroy();
        open();
        assertTrue(audioService.isPlaying());
        assertEquals("a new start leaves the playing track", titles[1], audioService.getCurrentItem().title);
    }

    @Test
    public void theMenuAndIndicatorsSetShuffleAndRepeat() throws Exception {
        Activity activity = open();
        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());

        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Each tap on the repeat indicator moves OFF to ONE_TRACK, then ALL_TRACKS, then back
            // to OFF.
            click(activity, R.id.indicator_repeat);
            assertEquals(next, audioService.getPlaylist().repeatMode);
        }
    }

    @Test
    public void theLastShuffleModeHoldsForANewStart() throws Exception {
        menu(open(), R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        // The service is stopped and its playlist cleared before reopening, so the shuffle mode
        // must be kept somewhere other than that playlist.
        audioService.onStartCommand(new Intent(audioService.getStopAction()), 0, 1);
        audioService.setPlaylist(null);
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }

    @Test
    public void theMenuSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        Activity activity = open();
        menu(activity, R.id.share);
        // The shared text names the first title.
        assertTrue(shared(activity).contains(titles[0]));

        menu(activity, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.repeat_mode_all);
        // Refresh reloads the list: the row count is unchanged, ALL_TRACKS survives, and the
        // playlist file exists in the files directory.
        menu(activity, R.id.refresh);
        assertEquals(titles.length, recycler(activity).getAdapter().getItemCount());
        assertEquals("a reload keeps the repeat mode", Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        assertTrue(new java.io.File(app.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void aRowSharesAndShowsItsTrackInfo() throws Exception {
        Activity activity = open();
        // In a row's context menu, group 4 shares that row's track and group 6 opens its info
        // dialog.
        rowMenu(activity, 2, 4);
        assertTrue(shared(activity).contains(titles[2]));

        rowMenu(activity, 0, 6);
        // The live stream's info shows "Song On Air" and a bitrate of 128, both taken from the
        // local server's statistics reply.
        assertTrue(infoText(R.id.title_text).contains("Song On Air"));
        assertTrue(infoText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));

        rowMenu(activity, 1, 6);
        // The remote file's artist comes from the metadata keyed with a header map in setUp; the
        // asset shows both its artist and its year.
        assertEquals("Remote Artist", infoText(R.id.artist_text));
        rowMenu(activity, 2, 6);
        assertEquals("Asset Artist", infoText(R.id.artist_text));
        assertEquals("2024", infoText(R.id.year_text));
    }

    @Test
    public void aStatisticsErrorPageShowsTheInfoWithoutStatistics() throws Exception {
        // The statistics page now answers 500, so the live stream's info falls back to the bare
        // title and hides the statistics view.
        statsStatus[0] = 500;
        Activity activity = open();
        rowMenu(activity, 0, 6);
        assertEquals(titles[0], infoText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        rowMenu(activity, 0, 6);
        assertEquals(titles[0], infoText(R.id.title_text));
        // After the first failure, a second info request for the same stream makes no new request,
        // which leaves the count at 1.
        assertEquals("the stream that failed is not asked again", 1, statsRequests[0]);
    }

    @Test
    public void rotationKeepsTheListThePlayingRowAndTheOpenInfo() throws Exception {
        Activity activity = open();
        row(activity, 1).performClick();
        drain();
        rowMenu(activity, 1, 6);
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // A 10-pixel-high viewport lets the dialog scroll to y 7, giving the screen a nonzero
        // offset to keep across recreation.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 200, 10);
        scroll.scrollTo(0, 7);
        controller.recreate();
        drain();
        Activity again = controller.get();
        // After recreation, the new activity shows the same rows, keeps row 1 activated and
        // reopens the info dialog with the remote artist, while playback continues.
        assertEquals(titles.length, recycler(again).getAdapter().getItemCount());
        assertTrue(row(again, 1).isActivated());
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().title);
        assertEquals("Remote Artist", infoText(R.id.artist_text));
        // The new activity's trackInfoScrollY field must hold the 7 set before recreation.
        java.lang.reflect.Field scrollY = again.getClass().getDeclaredField("trackInfoScrollY");
        assertEquals(7, scrollY.getInt(again));
    }

    @Test
    public void theNotificationReturnsToTheScreenWithoutRestartingPlayback() throws Exception {
        Activity activity = open();
        row(activity, 2).performClick();
        drain();
        // The saved intent of the notification's content intent is what reopens the screen once
        // the first activity is destroyed.
        Intent open = shadowOf(shadowOf(audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        ActivityController<? extends Activity> reopened = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open).setup();
        drain();
        // No started service is pending, so reopening sent no play request; the third track keeps
        // playing and its row is activated again.
        assertNull("no new play request", shadowOf(app).peekNextStartedService());
        assertTrue(audioService.isPlaying());
        assertEquals(titles[2], audioService.getCurrentItem().title);
        assertTrue(row(reopened.get(), 2).isActivated());
        assertFalse(reopened.get().isFinishing());
        assertNotNull(reopened.get().findViewById(R.id.track_title));
    }
}
