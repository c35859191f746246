package com.elnovan.tokyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one playback service of all screens. It plays the current item of the playlist it holds on
 * a MediaPlayer, takes its actions as start intents and reports every change through
 * LocalBroadcastManager. While it has a track it runs in the foreground with a notification that
 * opens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.elnovan.tokyo.audio.action.";
    private static final String BROADCAST = "com.elnovan.tokyo.broadcast.";
    private static final String EXTRA = "com.elnovan.tokyo.extra.";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** The kind of screen that last handed over the playlist; the screens use 3. */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /** A play request that waits for its playlist to be loaded by the playlist's manager. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private boolean autoPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist: it is played when a play request waits for it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: it is played when a play request waits for it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; what plays keeps playing until the next play request.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Whether a playlist that a manager hands over may start the waiting play request.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether a track is loaded in the player, preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * Whether the track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /**
     * The playing position in seconds, -1 without a prepared track.
     */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * The title of the current track, "" when nothing is loaded.
     */
    public String getNowPlayingText() {
        AudioItem item = hasTrack() ? getCurrentItem() : null;
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * Starts the current track again from its beginning.
     */
    public void reset() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                start(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes the paused track when the request names it or no track; plays the requested track
     * otherwise. A request for another screen's playlist waits while that playlist is loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                        .putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
            }
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    error(e.toString());
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            start(index == -1 ? playlist.getCurrentIndex() : index);
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        int index = loaded != null && pendingIndex == -1 ? loaded.getCurrentIndex() : pendingIndex;
        if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(index)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            start(index);
        }
    }

    /**
     * Prepares the track at index and starts it once prepared.
     */
    private void start(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            streaming = !item.isAsset();
            if (streaming) {
                player.setDataSource(item.uri);
            } else {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(e.toString());
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        setState(PlaybackState.Stopped);
    }

    private void error(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_audio, message)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("(" + what + ", " + extra + ")");
        return true;
    }

    private void setState(PlaybackState newState) {
        boolean changed = state != newState;
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        updateNotification();
        if (changed) {
            broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                    .putExtra(EXTRA + "STATE", newState.name())
                    .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        }
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Shows the notification while a track is loaded; its tap opens the playlist's screen, told
     * that it comes from the notification.
     */
    private void updateNotification() {
        if (!hasTrack() || playlist == null || playlist.id == null) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
