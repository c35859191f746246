/*
 * Runs a radio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for cached files, and keeps the list, the transport buttons and the time display in step with
 * them. onCreate either builds the playlist at once from string-array resources or asks
 * Radio177881_PlaylistManager to load or expand it, and the manager answers through local
 * broadcasts to PlaylistManagerReceiver. That receiver swaps in the new playlist, hands it to the
 * service through syncServicePlaylist and redraws the adapter. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so the two
 * must stay paired. Track details go from a context menu choice to a progress dialog, then to a
 * background task, then to the fields shown by the info dialog. Setting a ringtone first asks for
 * the system write-settings right, then storage permission, and only then calls setAsRingtone.
 */
package com.elnovan.tokyo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows; onCreateItemContextMenu and
 * onContextItemSelected agree on an encoding in which the menu group is the action and the item id
 * is the track position.
 */
public class Radio177881 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; it is only asked whether
	 * the parent screen can be reached, using the "material" style name.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/** Toolbar swatch color. */
	private int toolbarSwatch;

	/** The MediaPlayer status text. */
	private String statusText;

	/** The AudioService. */
	private AudioService audioService;
	/** Receiver for broadcasts from the Audio Player. */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true and false only by cacheConnection's callbacks; the cache service reference itself
	 * is what the rest of the code tests before calling into the cache.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/** Receiver for the set ringtone action. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Receiver for the playlist service. */
	private PlaylistManagerReceiver playlistReceiver;
	/** Local Service Manager for requesting broadcasts. */
	private LocalBroadcastManager localBroadcastManager;
	/** AsyncTask for syncing cache states. */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for the TRACK_INFO dialog; onPrepareDialog fills its rows
	 * and onSaveInstanceState reads its scroll position, so both do nothing while it is null.
	 */
	private View trackInfoView;

	/** Tracks information for the dialog about an audio track. */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * These strings, together with trackInfoScrollY, are written to the saved-instance bundle and
	 * read back in onCreate, so an open info dialog can be refilled after a rotation without
	 * fetching again.
	 */
	String trackInfoDescription;
	/** The track we are currently retrieving the information for. */
	AudioItem pendingTrackItem;
	/**
	 * The fetch that is running for pendingTrackItem; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by the result callbacks before the info
	 * dialog opens.
	 */
	TrackInfoTask trackInfoTask;
	/** Stores the most recently loaded HTML for blacklist detection. */
	volatile String lastBadHtml;

	/** Indicates whether the playlist can be expanded. */
	private boolean expandablePlaylist;
	/**
	 * True only on a fresh launch that did not come from a notification; it is used once, by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a
	 * service, and then set false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean retainingInstance;

	/** The RecyclerView that displays the list of items in the current playlist. */
	protected RecyclerView playlistView;
	/** The LayoutManager associated with the RecyclerView. */
	protected LinearLayoutManager layoutManager;

	/** The toolbar Refresh/progress indicator item. */
	private MenuItem refreshMenuItem;
	/** Used to keep the progress indicator animating when the refresh action is ready. */
	private boolean startProgressWhenReady;
	/** Indicates whether the playlist needs to be loaded/expanded on restart. */
	private boolean needRefresh;
	/** Set to true while the track information dialog is showing. */
	boolean showingTrackInfo;

	/** The current playlist. */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects so no stale observer outlives the connection.
	 */
	private CacheLoader cacheObserver;

	/** The current track's time. */
	private SeekBar progressBar;
	/**
	 * Found lazily by setTimeText; it is also the view that the blinker hides and shows and that
	 * progressUpdater posts itself on when there is no seek bar.
	 */
	private TextView timeCurrentView;
	/** Label above the Play and Pause buttons. */
	private TextView trackTitleView;
	/** Button to play the selected track. */
	private ImageButton playButton;
	/**
	 * Looked up in onCreate and again on demand in updatePlayPauseButtons; its visibility is
	 * always the opposite of the play button's.
	 */
	private ImageButton pauseButton;
	/**
	 * The stop button has no playing-state toggle; it only sends the stop action through onClick.
	 */
	private ImageButton stopButton;

	/** The theme color for the app. */
	int themeColor = -1;

	/** The request and track pending for permissions. */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the track index waiting on a permission; -1 together with
	 * pendingRequestCode == -1 means nothing is pending, and every end of the permission flow
	 * resets both.
	 */
	private int pendingTrackType = -1;

	/** The current Player mode. */
	private PlayerType playbackMode = PlayerType.STREAM;

	/** For showing messages. */
	private Toast toast = null;

	/** The default accent color to be used for view elements, as a fallback. */
	private int accentColor = 0xDFFFFFFF;
	/** The secondary accent color to be used by progress bars, dividers, etc. */
	private int secondaryColor = 0xDFFFFFFF;

	/** Indicates the status of our connection to the MediaPlayer service. */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart does not bind a second time before
	 * onServiceConnected runs; onStop unbinds when either this or serviceBound is set, then clears
	 * both.
	 */
	private boolean bindRequested = false;

	/**
	 * While false, the ringtone entry is never added to the context menu and its handler in
	 * onContextItemSelected does nothing; the notification and alarm flags below work the same
	 * way.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * Controls the Share entry in the per-track context menu, while shareActionEnabled controls
	 * the Share item in the toolbar menu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each blinker tick, so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	/** Used to post work to the main thread. */
	private final Handler handler = new Handler();

	/**
	 * Recorded from the default display in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state; -1 means none, and it is reset to -1 once tried so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/** The Service Connection for the Player. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on binding; it stores the service, redraws, and then decides which playlist both
		// sides use and whether to start a track.
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder service) {
			// The binder carries a reference that can yield null, which is why the checks below
			// test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist is shown by a blinking time, the same as
			// when a Paused broadcast arrives.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service playlist that matches this one replaces the activity's copy,
				// so both share one object and its current index; a mismatched list is left alone
				// so another screen's playback is not disturbed.
				if (serviceList != null && serviceList.size() != 0) {
					// Sync up with the AudioService playlist
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// With no playlist or an empty one in the service, this activity's list is
					// handed over so later play actions have items to index.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play track outranks startPlaybackPending. It plays only when
				// the service is stopped, or paused on another playlist; for example a service
				// paused on this same list keeps its position instead of jumping to the requested
				// track.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
					// Both one-shot flags are cleared here so refreshPlaylistAdapter cannot start
					// a second track later.
					return;
				}
				if (startPlaybackPending) {
					// Only set on a fresh launch not opened from a notification, so the first open
					// starts track 0 once, unless the service is busy with this playlist or playing.
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The service field is kept, so calls made after a disconnect still reach the old
			// object; only the bound flag changes.
			serviceBound = false;
		}
	};

	/** Cache service connection. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder service) {
			// The first call names the shared cache file; the second passes this activity's own
			// cache file to mergeAndDelete, so the order decides which file is the target when
			// they are combined.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio177881_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			cacheObserver = null;
		}
	};

	/** Used to blink the playback time. */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
		// flag for the next tick.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Used to update the current playback time. */
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service once per second and reposts itself only while the
		// service reports playing, so the loop ends by itself on pause or stop; a position of -1
		// is shown as 0:00.
		@Override
		public final void run() {
			if (Radio177881.this.audioService != null) {
				if (progressBar != null) {
					final int position = Radio177881.this.audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						Radio177881.this.setTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						Radio177881.this.setTimeText("0:00");
					}
					if (Radio177881.this.audioService.isPlaying()) {
						// Only keep refreshing while playing
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					// Returning here keeps the second branch, which posts on the time view instead
					// of the seek bar, from scheduling a second copy of this runnable.
					return;
				}
				final int position = Radio177881.this.audioService.getPosition();
				if (position != -1) {
					Radio177881.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio177881.this.setTimeText("0:00");
				}
				if (Radio177881.this.audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text as the title followed by whichever of album, artist and year are present
	 * in parentheses, then the URI. For example title "Song", no album, artist "Band", year "2001"
	 * and URI "s/1" give "Song (Band, 2001) s/1"; with no title only the URI is used, and the
	 * result is always passed through the listening_to string even when the description is empty.
	 */
	private String describeItem(final AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.hasUri()) {
					// Include the item's URI too
					description = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					description = title;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				description = item.uri;
			}
		}
		return this.getString(R.string.listening_to, description);
	}

	/*
	 * Asks for permission to write to storage,
	 * which is required to set as device ringtone.
	 */
	private void requestStoragePermissionFor(int requestCode, int trackNumber) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackNumber;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a reason should be shown, the user first sees a confirm dialog,
			// and only the OK button goes on to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingRequestCode is used rather than the
										// parameter because this runs later, inside the dialog
										// callback.
										ActivityCompat.requestPermissions(Radio177881.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										return;

									default:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackType = -1;
							}
						});
				return;
			}
			// The pending pair is kept after this call; onRequestPermissionsResult reads the track
			// from it and then clears both values.
			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Reached only when permission is already held; any other request code sets nothing but
		// still clears the pending pair below.
		switch (requestCode) {
			case 1:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param maxAgeMillisecs If the playlist is older than this amount of time, it will automatically be expanded
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		Intent intent = new Intent("com.elnovan.tokyo.Radio177881.PlaylistManager.action.LOAD", null,
				this, Radio177881_PlaylistManager.class);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177881_playlist.json");
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Result path for live-stream statistics. Pending task state is cleared at once, and the
	 * dialog swap is posted to the main-thread handler, which removes the progress dialog, fills
	 * the info fields from the stats and opens the info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem itemOfInterest, final StreamStats streamStats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio177881.this.removeDialog(DialogId.GET_TRACK_INFO);
					Radio177881.this.setStreamTrackInfo(itemOfInterest, streamStats);
					Radio177881.this.trackInfoScrollY = 0;
					Radio177881.this.showingTrackInfo = true;
					Radio177881.this.showDialog(DialogId.TRACK_INFO);
					Radio177881.this.isNewHtml(itemOfInterest.uri);
				}
			});
		}
	}

	/**
	 * Saves the shuffle value in playlist preferences.
	 *
	 * @param mode     The new shuffle value
	 * @param toastMsg Toast message to show, if any
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMsg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * Saves the repeat value in playlist preferences.
	 *
	 * @param mode     The new repeat value
	 * @param toastMsg Toast message to show, if any
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}
	}

	/**
	 * Fills the track information fields from the stream statistics.
	 */
	private void setStreamTrackInfo(final AudioItem item, final StreamStats streamStats) {
		String shoutcastText;
		if (streamStats != null && streamStats != StreamStats.empty()) {
			String newline = System.getProperty("line.separator");
			if (streamStats.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newline + newline + streamStats.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// An online flag of 0 means offline; any other value means online.
			shoutcastText = this.getString(streamStats.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newline
					+ this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamStats.currentListeners),
							Integer.valueOf(streamStats.uniqueListeners))
					+ newline
					+ this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamStats.peakListeners))
					+ newline
					+ this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamStats.maxListeners))
					+ newline
					+ this.getString(R.string.metadata_bitrate,
							Integer.valueOf(streamStats.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The same click listener is attached to both buttons, so each caller's listener must switch
	 * on the button id it receives.
	 */
	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the Play and Pause buttons based on the playing status.
	 *
	 * @param playing If true, playback is playing.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean playEnabled = false;
		if (playing && this.isPlayingThisPlaylist()) {
			playEnabled = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playEnabled) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playEnabled) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cached file for the given key exists.
	 */
	private boolean isCachedFileAvailable(final String fileKey) {
		return this.audioCacheService != null && fileKey != null && fileKey.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileKey)).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, which onError stores when a page
	 * gave no statistics or an error status; onPrepareDialog passes the stream URI here, so a URI
	 * that failed that way is not fetched again and empty stats are shown instead.
	 */
	private boolean isNewHtml(String html) {
		boolean isnew = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isnew = true;
			}
		}
		return isnew;
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackNumber;
		this.showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.elnovan.tokyo"));
								Radio177881.this.startActivityForResult(intent, 50);
								return;

							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				});
	}

	/**
	 * Hands the refreshed playlist to the AudioService, keeping the current track position.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isSame(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while its item there equals the
					// service's current item; otherwise the current item is searched for in the
					// new list, first as an item and then by URI. For example, if the current
					// track moved from index 3 to 5 after a refresh, the URI lookup yields 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that could not be found (-1) or is out of range leaves the new
					// list's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so row rendering keeps
				// showing playing or paused after the swap.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Shows a Toast on the screen.
	 *
	 * @param message The message to show in the Toast.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the accent from the toolbar theme; otherwise the given color is
	 * used. The secondary color starts equal to the accent and is then replaced by the theme's
	 * accent when a toolbar theme is set, and the buttons, title and time text are then tinted
	 * with the accent.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			this.accentColor = color;
		}

		this.secondaryColor = this.accentColor;

		// Retrieve actual dark color based on theme
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}

		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}
		final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}
		final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the chosen item as the device ringtone/notification/alarm.
	 * @param trackNumber
	 * @param ringtoneType
	 */
	private void setAsRingtone(final int trackNumber,
			final int ringtoneType) {
		if (Radio177881.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(trackNumber)) {
					track = playlist.getItem(trackNumber);
				} else {
					track = null;
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!isTelephonyAvailable()
							&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", track);
					setRingtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up only the first time it is needed, because the view is created by the
	 * stub inflated in onCreate and may not exist before then.
	 */
	private void setTimeText(final String timeDisplay) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeDisplay);
		}
	}

	/**
	 * Saves the position on the playlist first, so the service receives the list already pointing
	 * at the chosen track, then starts the play action with the index. Setting trackTitleView to
	 * null makes updatePlaybackUi look the title view up again and show the new now-playing text.
	 * When not yet bound, it binds with the same intent and leaves the redraw to
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		// Save the current playlist position
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		// playlistView is set in onCreate; the item comes from the adapter, so an index the
		// adapter cannot resolve starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
			this.startService(audioIntent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(audioIntent, this.playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	/**
	 * Sets the name for the track.
	 *
	 * @param title The new track title
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the type name for the current ringtone type.
	 *
	 * @param ringtoneType The ringtone type into a string representation
	 * @return A human-readable description of the type
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(id);
	}

	/**
	 * Gives "radio_event", the lower-cased activity type with a fixed suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elnovan.tokyo.Radio177881.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio177881_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path =
				"Radio177881/radio_playlist_630050_504518_177881";   // path to playlist file in Assets
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.playlistId = this.getClass().getName();
		Radio177881_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio177881_track_files);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio177881_track_titles);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio177881_track_descriptions);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio177881_track_types);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177881_playlist.json");
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		// Starts the refresh spinner, or marks it to start once the menu exists; hideRefreshAction
		// stops it when the expanded or error broadcast arrives.
		this.showRefreshAction();
	}

	/**
	 * Sets the list item for the player, refreshing the state of the playlist if needed.
	 */
	private void refreshPlaylistAdapter() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, this.playlist, R.layout.audio_list_row_radio177881));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playlistFound = this.playlist.matches(
						this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistFound)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// With no auto-play track and no pending first play, nothing more is needed;
				// startPlaybackPending is then already false, so skipping the reset below changes
				// nothing.
				if (!this.startPlaybackPending) {
					return;
				}
				boolean playlistFound = this.playlist.matches(
						this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistFound)) {
					this.playTrack(0);
				}
			}
			this.startPlaybackPending = false;
		}
	}

	/**
	 * Gets a SharedPreferences instance.
	 *
	 * @return The SharedPreferences instance used by this activity.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.elnovan.tokyo.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode for the playlist.
	 *
	 * @return The shuffle mode to use
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Restores the last position of the list.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = this.getPreferences(
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the current list position.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = this.getPreferences(
					Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Stops blinking the playback time and leaves it visible.
	 */
	private void stopBlinking() {
		if (this.progressBlinker != null && this.timeCurrentView != null) {
			this.progressBlinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Helper function that returns whether the AudioService is using this playlist.
	 *
	 * @return True if the service plays this playlist; false otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
		&& this.playlist != null
		&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Checks whether this app may modify system settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Resets the progress bar and the playback time.
	 */
	private void resetProgress() {
		if (this.progressBar == null) {
			this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * Checks whether the device supports Telephony services.
	 *
	 * @return True if telephony is available or unknown; false otherwise
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null
		|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Determines whether external storage is mounted/ready to use.
	 *
	 * @return True if external storage is mounted; false otherwise
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the progress bar/Refresh action item.
	 */
	private void showRefreshAction() {
		boolean show;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			show = false;
		} else {
			show = true;
		}
		this.startProgressWhenReady = show;
	}

	/**
	 * Hides the progress bar/Refresh action item.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Starts blinking the playback time.
	 */
	private void startBlinking() {
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	/**
	 * Updates the display to show the current state of playback.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				final int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elnovan.tokyo.Radio177881.PlaylistManager.action.SAVE",
				null, this, Radio177881_PlaylistManager.class);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177881_playlist.json");
		Radio177881_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * A negative position means the row was not resolved to an item, so nothing plays.
	 */
	@Override   // ItemClickListener
	public final void onItemClick(final int clickedPosition) {
		if (clickedPosition < 0) {
			// Invalid position
			return;
		}
		this.playTrack(clickedPosition);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group and the row position as its item id, which
	 * onContextItemSelected reads back; a row without an item still gets a generic header and the
	 * enabled sound and share entries.
	 */
	@Override   // ContextMenuListener
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(ContextMenuId.TRACK_INFO, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are not offered on devices without telephony
			if (this.ringtoneMenuEnabled && this.isTelephonyAvailable()) {
				menu.add(ContextMenuId.RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(ContextMenuId.NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(ContextMenuId.ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(ContextMenuId.SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio177881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from a string-array resource instead of being fixed in code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen. The result code is ignored; the right is
	 * checked again directly, and if granted the saved pair continues into the storage step,
	 * otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode,
	                             final int resultCode,
	                             final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
					requestStoragePermissionFor(this.pendingRequestCode, this.pendingTrackType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, or 0 with no
	 * playlist. Prev and Next go through the service only when it is on this playlist; otherwise
	 * they move the local list's cursor and redraw. Shuffle toggles, and Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent streamIntent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
				streamIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				streamIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
				this.startService(streamIntent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The mode is read through getPlaylistMode so the saved preference, not only the
			// list's field, decides which way the toggle goes.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track position and the group is the action, as set in
	 * onCreateItemContextMenu. Service intents are started once after the switch, and trackEvent
	 * marks the actions that count for analytics.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The context menu item id is used as the track number
		final int trackNumber = item.getItemId();
		if (trackNumber == -1) {
			// Invalid track
			return super.onContextItemSelected(item);
		}

		Intent serviceIntent = null;
		boolean trackEvent = false;
		switch (item.getGroupId()) {
			// Only records the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog, which reads pendingTrackItem.
			case ContextMenuId.TRACK_INFO:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackNumber);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						this.showDialog(DialogId.GET_TRACK_INFO);
					}
				}
				break;

			// Write-settings access is sought first and storage second; request codes 1, 2 and 3
			// carry the sound type through both permission callbacks.
			case ContextMenuId.RINGTONE:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						requestStoragePermissionFor(1, trackNumber);
					} else {
						requestWriteSettingsPermission(1, trackNumber);
					}
				}
				break;

			case ContextMenuId.NOTIFICATION_SOUND:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						requestStoragePermissionFor(2, trackNumber);
					} else {
						requestWriteSettingsPermission(2, trackNumber);
					}
				}
				break;

			case ContextMenuId.ALARM_SOUND:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						requestStoragePermissionFor(3, trackNumber);
					} else {
						requestWriteSettingsPermission(3, trackNumber);
					}
				}
				break;

			case ContextMenuId.SHARE:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem sharedAudioItem = this.playlist.getItem(trackNumber);
						if (sharedAudioItem != null) {
							String description = this.describeItem(sharedAudioItem);
							if (description.length() == 0) {
								description = this.getString(R.string.listening_to,
										AppUtils.getAppName(this, this.themeColor));
							}
							// Share the current details with others
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;

			// Builds a PendingIntent that plays this track through AudioService with its playlist
			// id, manager prefix and a PendingIntent that reloads the playlist, then gives it to
			// the cache service to fire after the download. Both PendingIntents get separate codes
			// from IdGenerator so they are not merged with each other or with earlier ones.
			case ContextMenuId.DOWNLOAD_AND_PLAY:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackNumber);
					// Do not attempt to cache live streams
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackNumber);
						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
								Radio177881_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
						}
						Intent loadIntent = Radio177881_PlaylistManager.createLoadIntent(this,
								"Radio177881_playlist.json");
						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with autoplay set is started, so both paths end in the same
							// play request.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								this.startService(downloadIntent);
							}
							trackEvent = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case ContextMenuId.DOWNLOAD:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(trackNumber);
					// Do not attempt to cache live streams
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download intent is built here and
						// started after the switch, with autoplay off.
						if (this.audioCacheService == null) {
							serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
						} else {
							this.audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			case ContextMenuId.CANCEL_DOWNLOAD:
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(trackNumber);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case ContextMenuId.PLAY_ITEM:
			case ContextMenuId.RESUME_ITEM:
				// The playlist's selected position is saved in playTrack
				this.playTrack(trackNumber);
				trackEvent = true;
				break;

			case ContextMenuId.PAUSE_ITEM:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackNumber)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					serviceIntent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
				}
				break;

			case ContextMenuId.STOP_ITEM:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackNumber)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					serviceIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
				}
				break;

			// For the track the service is on, playback is reset and its cached progress set to 0;
			// for any other track only the cached progress is cleared. The list is redrawn only
			// when something was changed.
			case ContextMenuId.RESTART_ITEM:
				if (this.audioService != null && this.playlist != null) {
					boolean serviceUpdated = false;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackNumber)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.reset();
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(trackNumber), 0);
						}
						serviceUpdated = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(trackNumber), 0);
						serviceUpdated = true;
					}
					if (serviceUpdated) {
						RecyclerView.Adapter listAdapter = this.playlistView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// A bound cache service deletes the file at once; otherwise a DELETE intent is queued
			// for the shared start below.
			case ContextMenuId.REMOVE_ITEM:
				if (this.playlist != null) {
					final AudioItem mediaItem = this.playlist.getItem(trackNumber);
					if (mediaItem != null) {
						if (this.audioCacheService == null) {
							serviceIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", mediaItem.uri);
						}
						else {
							this.audioCacheService.deleteCachedFile(mediaItem.uri);
						}
					}
				}
				break;

			default:
				// Lets the event continue
				return super.onContextItemSelected(item);
		}
		// Intents built by the download, pause, stop and remove cases are started here in one
		// place.
		if (serviceIntent != null) {
			this.startService(serviceIntent);
		}
		if (trackEvent) {
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Inflates the controls stub before any button lookups, then restores saved dialog and refresh
	 * state, reads the launch intent, and either builds the playlist or asks the manager for it.
	 */
	@Override
	public void onCreate(final Bundle instance) {
		super.onCreate(instance);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio177881_activity_title);
		final ViewStub musicStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so no empty control strip takes space.
			if (musicStub.inflate() == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The RecyclerView is assumed present in the layout; playTrack, onClick and the receivers
		// use it without a null check.
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// Runs on every creation, but only fills the color if it is still unset.
		if (this.themeColor == -1) {
			this.themeColor = AppUtils.getStationId(this);
		}

		boolean restoringTrackInfo;
		if (instance != null) {
			restoringTrackInfo = instance.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = instance.getString("LastBad7Html");
			// A track whose info was still being fetched at save time also counts as restoring,
			// which later forces a fresh load with maximum age 0.
			this.pendingTrackItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = instance.getString("TrackInfoTitle");
			this.trackInfoAlbum = instance.getString("TrackInfoAlbum");
			this.trackInfoArtist = instance.getString("TrackInfoArtist");
			this.trackInfoYear = instance.getString("TrackInfoYear");
			this.trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
			this.trackInfoDescription = instance.getString("TrackInfoDescription");
			this.trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
			this.statusText = instance.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = instance.getBoolean("NeedRefreshAction");
			this.expandablePlaylist = instance.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Auto-play is read only when not restoring, so a rotation does not replay the
			// requested track.
			this.autoPlayTrack = (instance == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A notification launch shows the current state without starting track 0.
		this.startPlaybackPending = (instance == null) && !fromNotification;

		// When the manager is not already busy, an expandable list is loaded from its saved file;
		// otherwise the list is built at once from the four resource arrays and shown.
		if (!Radio177881_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist can be expanded
			expandablePlaylist = Playlist.isExpandable(this,
					R.array.Radio177881_track_types,
					R.array.Radio177881_track_files);
			if (expandablePlaylist) {
				// Keeps the refresh item in the menu; onCreateOptionsMenu removes it when this is
				// false.
				needRefresh = true;
				// Load the playlist from the last 24 hours, unless track info must be refreshed
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path =
						"Radio177881/radio_playlist_630050_504518_177881";   // path to playlist file in Assets

				playlistBuilder = playlistBuilder.withTracks(this,
						R.array.Radio177881_track_files,
						R.array.Radio177881_track_titles,
						R.array.Radio177881_track_descriptions,
						R.array.Radio177881_track_types);

				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.playlistId = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy the pending broadcast will deliver the playlist, so only
			// the expandable state is worked out on a fresh start and a running expansion is shown
			// by the spinner.
			if (instance == null) {
				needRefresh = expandablePlaylist = Playlist.isExpandable(this,
						R.array.Radio177881_track_types,
						R.array.Radio177881_track_files);
			}
			if (Radio177881_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load banner ad if necessary.
		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colors from the theme; onToolbarSwatchReady may apply
		// them again later with a palette color.
		this.applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO builds an alert around a freshly inflated info view; OK and cancel both clear
	 * showingTrackInfo so a later save does not reopen it. GET_TRACK_INFO is an indeterminate
	 * progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DialogId.TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialogInterface,
									final int which) {
								Radio177881.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialogInterface) {
								Radio177881.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DialogId.GET_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// The dialog is removed rather than only dismissed so the next showDialog
						// builds a new one and onPrepareDialog starts a new fetch.
						if (Radio177881.this.trackInfoTask != null) {
							Radio177881.this.trackInfoTask.cancel(true);
							Radio177881.this.trackInfoTask = null;
							Radio177881.this.pendingTrackItem = null;
							Radio177881.this.removeDialog(DialogId.GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the refresh item only while the playlist can be refreshed, and starts its spinner if
	 * an expansion began before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The parent's three-argument form is used so the inherited menu handling still runs after
		// this activity's changes.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load banner ad if necessary.
		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running info fetch so its callback does not open dialogs on a destroyed activity,
	 * and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here, including repeat choices made with no playlist loaded, fall through
	 * to the parent.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved before expanding so the refreshed list can scroll back to
			// the same row.
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
				String shareText = "";
				// Share text is the now-playing text, unless it equals the no_track string,
				// followed by the current URI; without a track it falls back to describeItem on
				// the list's current item, and finally to the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to,
							AppUtils.getAppName(this, this.themeColor));
				}
				// Share the current details with others
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving the list position here means it is stored before the screen can be stopped or
	 * destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. TRACK_INFO copies the saved fields into the view and hides
	 * every section whose text is empty; GET_TRACK_INFO starts the right fetch for the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DialogId.TRACK_INFO:
				// Without this check a dialog being rebuilt after its OK button was pressed would
				// be refilled with old data.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView textField;
					textField = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textField != null) {
						String title;
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
							title = this.trackInfoTitle;
						}
						else {
							title = this.getString(R.string.track_has_no_title);
						}
						textField.setText(title);
					}
					View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					textField = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textField != null) {
							textField.setText(this.trackInfoArtist);
							textField.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textField != null) {
							textField.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					textField = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textField != null) {
							textField.setText(this.trackInfoAlbum);
							textField.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textField != null) {
							textField.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textField = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textField != null) {
							textField.setText(this.trackInfoYear);
							textField.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textField != null) {
							textField.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textField = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textField != null) {
							textField.setText(this.trackInfoShoutcast);
							textField.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textField != null) {
							textField.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textField = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textField != null) {
							textField.setText(this.trackInfoDescription);
							textField.setVisibility(View.VISIBLE);
							// Restore the previous scroll position
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it happens after the new text is laid
								// out; an earlier scrollTo would be clamped to the old height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Radio177881.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textField != null) {
							textField.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DialogId.GET_TRACK_INFO:
				// Dispatch: live streams use RemoteTrackInfoTask, assets use AssetInfoTask on a
				// file descriptor, and any other item uses StreamInfoTask; all but the live stream
				// report through infoListener.
				final AudioItem trackItem = this.pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isNewHtml(trackItem.uri)) {
							this.pendingTrackItem = trackItem;
							// Only onResult opens the info dialog; onError records the page but
							// leaves the progress dialog for the user to cancel.
							RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
								@Override
								public void onResult(final StreamStats streamStats) {
									Radio177881.this.showTrackInfo(trackItem, streamStats);
								}

								@Override
								public void onError(final String html, final int code) {
									// A page without stats (-1) or an error status (-3) is not asked again.
									if (code == -3 || code == -1) {
										Radio177881.this.lastBadHtml = html;
									}
								}
							});
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
							return;
						}
						// A URI already recorded as bad skips the network and shows the dialog
						// with empty statistics.
						this.showTrackInfo(trackItem, StreamStats.empty());
						return;
					}
					this.pendingTrackItem = trackItem;
					TrackInfoCallback infoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result leaves artist, album and year blank. Pending state is
							// cleared before the dialog is shown, so a saved instance does not
							// restart the fetch.
							TrackInfo source = info != null ? info : new TrackInfo();
							Radio177881.this.trackInfoTask = null;
							Radio177881.this.pendingTrackItem = null;
							Radio177881.this.removeDialog(DialogId.GET_TRACK_INFO);
							Radio177881.this.trackInfoTitle = trackItem.title;
							Radio177881.this.trackInfoAlbum = source.album;
							Radio177881.this.trackInfoArtist = source.artist;
							Radio177881.this.trackInfoYear = source.year;
							Radio177881.this.trackInfoShoutcast = "";
							Radio177881.this.trackInfoDescription = trackItem.description;
							Radio177881.this.trackInfoScrollY = 0;
							Radio177881.this.showingTrackInfo = true;
							Radio177881.this.showDialog(DialogId.TRACK_INFO);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						this.trackInfoTask = assetTask;
						// Use the asset manager to open the asset
						try {
							String itemUri = trackItem.uri;
							String folder = this.playlist.folder;
							// A folder is put in front of the item path when set, for example
							// folder "music" and item "a.mp3" give "music/a.mp3"; an empty or null
							// folder uses the item path alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio177881.this.removeDialog(DialogId.GET_TRACK_INFO);
										Radio177881.this.setStreamTrackInfo(trackItem, null);
										Radio177881.this.trackInfoScrollY = 0;
										Radio177881.this.showingTrackInfo = true;
										Radio177881.this.showDialog(DialogId.TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
					this.trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{trackItem.uri});
					return;
				}
				// Nothing is pending, so only the progress dialog is taken down, posted so it
				// happens after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Radio177881.this.removeDialog(DialogId.GET_TRACK_INFO);
						}
					});
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track comes from the pending pair saved before the request; a denied or empty result
	 * sets nothing, and the pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackType = -1;
	}

	/**
	 * Only expandable lists are checked. An EXPANDED status starts a new expansion; a SAVED status
	 * reloads the file if it is younger than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refresh the playlist in case it was updated while we were stopped
		if (this.expandablePlaylist) {
			AdManager.refresh();
			final PlaylistStatus status = Radio177881_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is in progress; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The scroll offset is taken from the live view only while
	 * the info dialog shows, otherwise the last known value stays unsaved.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.expandablePlaylist);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the service only if no binding exists or is already requested, registers the three
	 * receivers on the local broadcast manager, and redraws from whatever service is already
	 * known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Set the playback preference
		this.playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent audioIntent = new Intent("com.elnovan.tokyo.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
			this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			// Set up the broadcast receiver for Audio Player status
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			// Listen on the local broadcast manager for ringtone set events
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			// Set up the broadcast receiver for playlist actions
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds, stops blinking, unregisters every receiver registered in onStart
	 * and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless it is currently being saved or expanded
		if (this.expandablePlaylist && !Radio177881_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		this.stopBlinking();
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clearing these makes updatePlaybackUi set the title again and the views be looked up
		// again after the next start.
		this.trackTitleView = null;
		this.progressBar = null;

		this.hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar's background alone; the body text color is passed on,
	 * where -1 again means use the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch,
	                                    final int bodyText) {
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
			final LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarSwatch);
			}
		}

		this.applyThemeColors(bodyText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Context menu group ids; the values 1, 2 and 3 equal the request codes used for ringtone,
	 * notification and alarm, though those calls pass literal numbers rather than these constants.
	 */
	private static class ContextMenuId {
		static final int RINGTONE = 1;
		static final int NOTIFICATION_SOUND = 2;
		static final int ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_AND_PLAY = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY_ITEM = 14;
		static final int RESUME_ITEM = 15;
		static final int PAUSE_ITEM = 16;
		static final int STOP_ITEM = 17;
		static final int RESTART_ITEM = 18;
		static final int REMOVE_ITEM = 19;
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static class DialogId {
		static final int TRACK_INFO = 2;
		static final int GET_TRACK_INFO = 3;
	}

	/** Listens for broadcasts from SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiveContext, final Intent receiveIntent) {
			final String action = receiveIntent.getAction();
			if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report once the ringtone is set
			}
			else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported
			}
		}
	}

	/** Receiver for local broadcasts from the playlist manager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiveContext, final Intent receiveIntent) {
			final String action = receiveIntent.getAction();
			if ("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no playlist or its playlist matches
				// the current one. For example, a service playing another station's list gives
				// false, so that playback is not redirected to the new list.
				boolean wasPlaying = !(audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist)));
				// A refreshed list keeps the repeat mode and takes the shuffle mode from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist refreshedPlaylist = Radio177881_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();	// Save for next time
					// Only a service found playing this list is pointed at the new object, after
					// syncServicePlaylist has given it the track position.
					if (wasPlaying) {
						// Reset the AudioService using the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service left paused on this list gets the blinking time again, since the
					// redraw does not start it.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the Playlist
				expandPlaylist();
				return;
			}
			// Same swap as for a loaded list, except the expanded list is not saved again here and
			// the spinner is stopped afterwards.
			if ("com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = !(audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist refreshedPlaylist = Radio177881_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (wasPlaying) {
						// Reset the AudioService using the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			// SAVED needs no action; for ERROR only an expansion failure matters, since it is the
			// only case that leaves the spinner running. PlaylistStatus.valueOf throws if the
			// extra is not a constant name.
			if (!"com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elnovan.tokyo.Radio177881.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = receiveIntent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Receiver for broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Takes no action for any broadcast it receives.
		 */
		@Override
		public void onReceive(final Context receiveContext, final Intent receiveIntent) {
		}
	}

	/** Receiver for broadcasts from the Audio Player. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiveContext, final Intent receiveIntent) {
			final String action = receiveIntent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
				// Audio Playback state changed
				final String newState = receiveIntent.getStringExtra("com.elnovan.tokyo.extra.STATE");
				receiveIntent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Preparing and Playing show
				// Pause and stop blinking, Stopped clears the time and title, and Paused shows
				// Play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(newState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// The title is cleared only when it is not already the no_track text,
							// so that placeholder survives a stop.
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws the rows so each one can show the new playback state.
				RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek position is shown on the bar when it exists and always as text; a missing
			// extra counts as 0.
			if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int position = receiveIntent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = receiveIntent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String description = receiveIntent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped with a status message
				// showing, the incoming text is blanked so the message is not replaced by stale
				// track text.
				if (description != null && description.length() != 0) {
					// While stopped, keep the status message instead of the track text
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						description = "";
					}
				}
				else {
					description = getString(R.string.no_track);
				}
				setTrackTitle(description);
				return;
			}
			// Only ERROR broadcasts set a title, and only when they carry a message; TRACK_CHANGED
			// leads to no change here.
			if (!"com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
				final String errorMessage = receiveIntent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** AsyncTask for syncing item cache states with the player. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio177881 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				// Read once before the loop, so a network change during the pass does not affect
				// its download decisions.
				boolean wasMobileConnected = NetworkState.isAvailable();
				if (this.activity.audioService != null) {
					boolean playlistTrackFound = this.activity.playlist.matches(
							this.activity.audioService.getPlaylist());
					// With the service on another list, the empty item is used so no row here
					// counts as current.
					AudioItem currentItem = playlistTrackFound
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int tracks = this.activity.playlist.size();
					for (int i = 0; i < tracks && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.isReady(itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
								// Pinned entries lose the pin when the cached file
								// is gone.
								if (cacheItem.pinned) {
									if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemPinned(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemPinned(itemUri, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (wasMobileConnected && status == CacheItem.CacheState.QUEUED) {
									// Continue automatic downloads, except for live streams
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								// Keep the cache states consistent with the player
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistTrackFound || !isCurrentItem)) {
									this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: streaming or playing
							// while playing, paused while paused, and no change in any other
							// state.
							if (playlistTrackFound && isCurrentItem) {
								CacheItem.CacheState setStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										setStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										setStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										// This skips setting changed for a stopped service, so a
										// current item alone does not force a redraw.
										continue;   // No change
									}
									setStatus = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(itemUri, setStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the pin and downloaded-file checks run; states
					// tied to playback are left alone.
					int tracks = this.activity.playlist.size();
					for (int i = 0; i < tracks && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (this.activity.audioCacheService.isReady(itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.pinned) {
									if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemPinned(itemUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemPinned(itemUri, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled, so an
		 * unchanged pass costs no redraw.
		 */
		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!this.isCancelled() && changed && this.activity.playlistView != null) {
				// Update the list only if changes were made
				RecyclerView.Adapter listAdapter = this.activity.playlistView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
