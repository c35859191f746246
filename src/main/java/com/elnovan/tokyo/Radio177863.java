/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives a bound AudioService
 * with start intents that carry play, pause, stop, previous and next actions. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio177863_PlaylistManager,
 * which answers by local broadcast; PlaylistManagerReceiver then swaps in the new playlist, pushes
 * it to the service and rebinds the adapter. The playlist field, pendingType/pendingIndex and the
 * trackInfo fields are shared across service callbacks, receivers, dialogs and permission round
 * trips. onStart must bind the service and register the receivers before any updates arrive, and
 * onStop saves the playlist, unbinds and unregisters them again.
 */
package com.elnovan.tokyo;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as both the row-click and
 * context-menu listener passed to PlaylistAdapter, so every user action on the list lands in a
 * method of this class.
 */
public class Radio177863
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only caller here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set only by serviceConnection once the bind completes and cleared in onDestroy, so nearly
	 * every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService are set by cacheConnection; when audioCacheService is null
	 * the context-menu cache actions fall back to starting AudioCacheService with an explicit
	 * intent instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private PlaylistCacheTask playlistCacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState,
	 * which reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track-info dialog; showTrackInfo fills them and
	 * onCreate restores them from the bundle, so the dialog can be shown again after the activity
	 * is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog 3 is up and is
	 * saved as a Parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by isChangedHtml; when they are equal, the remote stats
	 * fetch is skipped and the dialog opens with empty stats.
	 */
	volatile String lastBadHtml;

	/**
	 * Restored from the bundle; it decides whether onStop saves the playlist and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved so a
	 * recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * -1 means the station id has not been looked up yet; onCreate fills it from
	 * AppUtils.getStationId, and the share fallback text uses it.
	 */
	int sourceId = -1;

	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	/**
	 * pendingType and pendingIndex hold a context-menu request across the permission dialog or the
	 * system settings screen; -1 means nothing pending. Types 1, 2 and 3 mean ringtone,
	 * notification and alarm, matching the switch in saveSoundWithPermission.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is kept and re-texted by showToast, so quick shuffle and repeat changes
	 * update one message instead of stacking new ones.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColor once the theme or toolbar swatch is known; accentColor is
	 * derived from it there.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceConnected and serviceBinding together stop onStart and playTrack from binding twice;
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate which context-menu entries and options-menu share item appear;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;


	/**
	 * Toggled by the blink timer on each tick to flip the elapsed-time label while playback is
	 * paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * runnables posted to it, such as those in showTrackInfo and onPrepareDialog, run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once, by whichever of onServiceConnected and setupAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;


	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the AudioService bind completes. It refreshes the controls, restarts blinking
		// if this playlist is paused, then reconciles playlists: an empty service gets ours, and a
		// matching service playlist replaces ours so both share one instance with its index and
		// state. Last it performs any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; any other IBinder here would throw
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;
			updateControls();
			if (audioService != null && isPlaylistActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed this activity's playlist
				// without starting playback.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(activePlaylist)) {
					// Adopting the service's instance keeps the list highlighting and the
					// service's current index in step; the adapter is repointed so rows read from
					// that same object.
					playlist = activePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				boolean isActive = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so mayPlay is stopped, or paused on another playlist.
				// Paused on this playlist gives false, so a paused track is never restarted;
				// paused on a different station's playlist gives true, so ours begins.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isActive;
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					// Both autoplay flags are cleared even when playback was not allowed, so a
					// later reconnect cannot start a track the user did not ask for.
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs when the cache service bind completes: it names audio_cache.dat as the current
		// cache file and passes this activity's own cache file name to mergeAndDelete.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio177863_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Blinks the elapsed-time label while paused. The timer is started on Paused and stopped on
	 * Playing, Stopped, Preparing and in onStop, each of which forces the label VISIBLE so it is
	 * never left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				// Uses the flag before flipping it: the first tick, with blinkOn false, hides the
				// label and the next one shows it.
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position each second while playing, updating the seek bar when present and
	 * the time label otherwise, and reposts itself only while isPlaying is true, so the loop ends
	 * when playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet; the label then reads 0:00, while
					// the seek bar is still given -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A title gets artist, album and year appended in
	 * parentheses where present, then a space and the uri when the item has one; an item without a
	 * title gives just its uri. For title "Song", artist "A", no album and year "1999" the inner
	 * text is "Song (A, 1999)". The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = itemTitle + " (";
					// The first present field of artist, album, year opens the list and later ones
					// are prefixed with ", ", so there is never a leading comma.
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				else {
					title = itemTitle;
				}
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Saves a sound once storage permission is held. pendingType and pendingIndex are stored first
	 * because the dialog and permission callbacks read them later. Without the permission it
	 * either shows a rationale dialog or requests directly, using the type as request code so
	 * onRequestPermissionsResult cases 1 to 3 map back. With it, type 1, 2 or 3 selects ringtone,
	 * notification or alarm.
	 */
	private void saveSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button asks for the permission; the negative
								// button, any other button and a cancel all clear the pending pair
								// so a stale request is never replayed later.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio177863.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
									default:
										pendingType = -1;
										pendingIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Sends the user to the system screen for this package's write-settings permission with
	 * request code 50; onActivityResult checks canWriteSettings on return and replays the pending
	 * request, or clears it if still not allowed.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.elnovan.tokyo"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
	 * maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.elnovan.tokyo.Radio177863.PlaylistManager.action.LOAD", null, this, Radio177863_PlaylistManager.class);
		loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177863_playlist.json");
		loadIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Fills and shows the track-info dialog. The task and item fields are cleared first, so a
	 * cancel of the progress dialog no longer aborts anything; the dialog work is posted to the
	 * handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String desc;
					// The empty-stats check compares by reference, so only the exact
					// StreamStats.empty() object counts as no stats.
					if (stats != null && stats != StreamStats.empty()) {
						String eol = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// With a song title "X", the dialog title becomes the item title, two
							// line breaks, then "X".
							trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						desc = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						desc = "";
					}
					trackInfoShoutcast = desc;
					// Artist, album and year are set empty so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows pause only when the service is playing this activity's playlist; a service busy with
	 * another playlist leaves play visible here. Views are looked up lazily because onStop or
	 * playTrack may have dropped the references.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		boolean isOkay = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isOkay = Settings.System.canWrite(this);
		}
		return isOkay;
	}

	/**
	 * Reports a phone device unless the telephony manager reports no phone type; a null manager
	 * counts as a phone. setAsSound and the ringtone menu entry depend on it.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the service's playlist matches this activity's; most control and broadcast
	 * handling is skipped when it is false.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value; back or outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(R.string.ok_button, listener)
				.setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Null or empty messages are ignored; otherwise the kept Toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState can store it
	 * and onCreate can show it again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * A color of -1 means derive the primary color from the toolbar theme; if no theme attribute
	 * exists, the previous primaryColor stays. The accent color is then computed from the theme
	 * and the play, pause, stop icons and both labels are tinted with the primary color.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		accentColor = this.primaryColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}
		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and the item is not a live stream, then starts SetRingtoneService with the item, folder and
	 * sound type. Each failed check shows its own toast.
	 */
	private void setAsSound(int index, final int type) {
		if (isExternalStorageMounted()) {
			final Playlist activePlaylist = playlist;
			if (activePlaylist != null) {
				AudioItem item = (activePlaylist.isValidIndex(index)) ? activePlaylist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Devices without a phone may still set notification and alarm sounds; only
					// the ringtone type is refused there.
					if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays a row: it moves the local playlist's current index, reads the item through the
	 * adapter, hands the playlist to the service and sends a play intent with the index. If not
	 * yet connected, it binds with the same intent; otherwise it refreshes the controls right
	 * away.
	 */
	private void playTrack(final int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(playlistIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlistIndex);
			startService(intent);
			// Dropping the view reference makes the next updateControls call setTrackTitle again,
			// so the new track's text replaces the old one.
			trackTitle = null;
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. With a track it shows the
	 * position, 0:00 for -1, and starts progressRunnable when playing; without one it resets the
	 * time. The title is only set while the trackTitle reference is null.
	 */
	private void updateControls() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitle == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrent != null) {
					timeCurrent.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Starts a fresh expansion: an empty expander with the saved shuffle mode is published as the
	 * manager's current playlist, then the EXPAND intent carries the resource array ids and asks
	 * for a save afterwards. The refresh animation started here is stopped by the
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elnovan.tokyo.Radio177863.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio177863_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio177863/radio_playlist_630050_504518_177863";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio177863_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177863_track_files);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177863_track_titles);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177863_track_descriptions);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177863_track_types);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177863_playlist.json");
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, and restores the
	 * scroll position. Autoplay follows the same rule as onServiceConnected; when the playlist or
	 * service is still null the flags are left for the service connection to use.
	 */
	private void setupAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177863));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Returning here skips the reset of autoPlayFirst, which is already false on this
				// path.
				if (!autoPlayFirst) {
					return;
				}
				boolean isActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes; getPreferences, used for list
	 * position, is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elnovan.tokyo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins over any playlist or service value; valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode constant. Without a
	 * saved mode it falls back to the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the list index saveState last wrote, or to row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, so 0 is
	 * stored instead. commit writes synchronously before the activity goes away.
	 */
	private void saveState() {
		// Nothing is written when the layout manager does not exist yet.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Remembers to start the animation once the refresh item exists
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * restart an animation that was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is published through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.elnovan.tokyo.Radio177863.PlaylistManager.action.SAVE", null, this, Radio177863_PlaylistManager.class);
		intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177863_playlist.json");
		Radio177863_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands an updated playlist to the service while keeping its place. A service without a
	 * playlist simply receives it. If the service's playlist is a different object that does not
	 * match the update, nothing changes. Otherwise the playing index is kept when the item there
	 * is still the service's current item, else the current item is looked up in the update by
	 * item, then by uri; for example, a track moved from row 4 to row 2 gets index 2. The
	 * service's playback state is copied over.
	 */
	private void updateServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.validate();
				// When the service already holds this very object, the index search is skipped and
				// only the playback state is copied.
				if (!activePlaylist.isSame(playlist)) {
					// Playlists are not same
					if (!activePlaylist.matches(updatedPlaylist)) {
						return;
					}
					int playingIndex = activePlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingIndex = updatedPlaylist.indexOf(currentItem);
							if (playingIndex == -1) {
								playingIndex = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							playingIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the updated playlist's own current index
					// untouched.
					if (updatedPlaylist.isValidIndex(playingIndex)) {
						updatedPlaylist.setCurrentIndex(playingIndex);
					}
				}
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Evaluates to "radio_event" ("radio" plus "_event").
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sets the mode on both the local and the service playlist and commits it under PLAYLIST_MODE,
	 * which getShuffleMode reads first, so the choice survives restarts; a null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setRepeatMode rather than editing its playlist field, updates the
	 * local playlist, and commits the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A row tap plays that row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			// Open a track
			playTrack(position);

			// Analytics values are computed but not sent
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
	 * now allowed and a request is pending, it is replayed through saveSoundWithPermission, which
	 * may still ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					saveSoundWithPermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Previous and next go to the service only when it is playing
	 * this playlist; otherwise they move the local cursor and refresh the rows without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist, track 0 is requested.
						intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
						startService(intent);

						// Analytics values are computed but not sent
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null) {
						// Previous track
						playlist.previous();

						// Update lists
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null) {
						// Next track
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Update lists
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// The current mode is read through getShuffleMode, so a saved preference
					// decides which way the toggle flips.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back; with no playlist it
					// starts from OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

					}
					break;
				}
			}
		}
	}

	/**
	 * Builds the row menu: the group id names the action and the item id carries the row index,
	 * which onContextItemSelected decodes. Track info appears only when the item exists, and
	 * ringtone also needs a phone device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info); // groupId, itemId, order, title
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // groupId, itemId, order, title
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // groupId, itemId, order, title
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // groupId, itemId, order, title
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share); // groupId, itemId, order, title
			}
		}
	}

	/**
	 * Dispatches row-menu actions by group id, with the row index taken from the item id. Groups 1
	 * to 3 need write-settings access first, then storage permission; 4 shares, 6 opens track
	 * info, and 11 to 19 control caching and playback of that row. Other groups and an item id of
	 * -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				// The enable flag is checked again because the flags can differ from when the menu
				// was built.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String title = buildNowPlayingText(item);
								// An empty share text falls back to listening_to with the app name
								// for this station.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppUtils.getAppName(Radio177863.this, sourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// The item is stored before showDialog(3) because onPrepareDialog
							// reads it to choose and start the fetch.
							gettingTrackInfo = item;
							showDialog(3);
						}
					}
					break;
				}
				// Cache and play: builds a play intent for this row, with playlist id, manager
				// action prefix, title and a pending reload of the saved playlist, then hands it
				// as a PendingIntent to the cache download so playback starts once the file is
				// ready. Separate IdGenerator request codes keep the two PendingIntents from being
				// treated as one.
				case 11: {
					// Cache and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177863_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
							}
							Intent loadIntent = Radio177863_PlaylistManager.buildLoadIntent(this, "Radio177863_playlist.json");
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// Without a bound cache service the download is requested by
								// intent, with the autoplay flag and the pending play intent as
								// extras.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}
								// Analytics values are computed but not sent
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only: live streams and items that are not downloadable are skipped.
				case 12: {
					// Caching
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13: {
					// Cancel caching
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Play
					playTrack(index);
					// Analytics values are computed but not sent
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				case 16: {
					// Pause
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Reset: on the service's current track the player is reset and the cached
				// progress zeroed; on another row only the progress is zeroed, and only when the
				// cache service is bound. Rows refresh only if something changed.
				case 18: {
					// Reset
					boolean modified = false;
					int cacheProgress = 0;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), cacheProgress);
							}
							modified = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), cacheProgress);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete uses the bound cache service when present and otherwise sends a DELETE
				// intent carrying the item uri.
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					result = super.onContextItemSelected(menuItem);
			}
		}
		else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177863_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passes the theme name "material" to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the screen in order: toolbar title, inflated controls, button listeners and the
	 * list, then the saved state and intent flags, and only then the playlist, since autoplay in
	 * setupAdapter reads those flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio177863_activity_title);

		// Inflate audio controls
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// If inflating the controls yields nothing, the stub is hidden.
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Wire up audio control buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up recycler view
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppUtils.getStationId(this);
		}

		// Restore saved instance state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Bundle keys here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set flags from the intent
		boolean fromNotification = false;
		// AutoPlayTrack is honored only on a fresh start, not on recreation; autoPlayFirst is set
		// only for a fresh start that did not come from a notification.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Figure out if we should autoplay the first track
		autoPlayFirst = (savedInstanceState == null && !fromNotification);

		// Initialize the playlist
		if (!Radio177863_PlaylistManager.isLoadingOrExpanding(this)) {

			// Might need to expand playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177863_track_types, R.array.Radio177863_track_files);
			// When the manager is idle and the playlist needs expanding, the saved file is loaded
			// with a one-day maximum age, or 0 when a track-info dialog was open; the result
			// arrives by broadcast. While the manager is still loading or expanding, nothing is
			// started and the later broadcast delivers the playlist.
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean expired = (!showingTrackInfo && !gettingTrackInfo);
				long maxAgeMilliseconds = expired ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else {
				// Does not need expanding, load it up
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio177863/radio_playlist_630050_504518_177863";
				Playlist.PlaylistExpander tracks = expander.withTracks(this,
						R.array.Radio177863_track_files,
						R.array.Radio177863_track_titles,
						R.array.Radio177863_track_descriptions,
						R.array.Radio177863_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}
		}
		else {
			// Playlist is currently loading or expanding
			if ((savedInstanceState == null)) {
				// Only a fresh start recomputes the refresh flags here; a recreated activity keeps
				// the values read from the bundle.
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio177863_track_types, R.array.Radio177863_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Radio177863_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set up the volume control for music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad into the content if so directed
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor take its color from the toolbar theme until a swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the managed dialogs. Dialog 2 shows track info, and both its OK button and a cancel
	 * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
	 * running fetch and removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialog = dialogBuilder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(
								R.string.ok_button,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is forced onto the action bar when enabled; refresh is kept only when
	 * needRefreshAction is set, and an animation requested earlier is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Set the share icon
		if (shareOptionEnabled) {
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

		// Set up the refresh action
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info fetch and drops the service reference; the unbind already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Each flag marks an item handled here; any other id goes to the superclass. Shuffle items
	 * return early. Share text comes from the service's now-playing text, unless it is the
	 * no_track text, plus the uri; else from the local current item; else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean goToCurrentTrack = false;
		boolean refresh = false;
		boolean share = false;
		boolean repeatOff = false;
		boolean repeatOne = false;
		boolean repeatAll = false;
		boolean stop = false;
		switch (itemId) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				stop = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatOff = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatOne = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatAll = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return true;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return true;
			}
			case R.id.share: {
				share = true;
				Intent intent = null;
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1){
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppUtils.getAppName(Radio177863.this, sourceId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			case R.id.refresh: {
				refresh = true;
				saveState();
				expandPlaylist();
				// Analytics values are computed but not sent
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				goToCurrentTrack = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		}
		if (!(stop || repeatOff || repeatOne || repeatAll ||
				refresh || share || goToCurrentTrack)) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Writes the list position on every pause, so restoreListPosition sees the latest scroll.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveState();
		configChanging = false;
	}

	/**
	 * For dialog 2, fills the title, then shows each optional row with its heading and divider
	 * only when its value is non-empty. For dialog 3, starts the fetch for gettingTrackInfo:
	 * remote stats for a live stream, unless its uri equals lastBadHtml, an asset reader for asset
	 * items, a stream reader otherwise. A null item posts an error runnable.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View heading;
				TextView text;
				View view;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				view = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (view != null) view.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (view != null) view.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (view != null) view.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (view != null) view.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (view != null) view.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would have no height to move into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isChangedHtml(item.uri)) {
						gettingTrackInfo = item;
						TrackLoadCallback callback = new TrackLoadCallback(this, item);
						trackInfoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else {
					gettingTrackInfo = item;
					TrackInfoCallback callback = new Radio177863TrackInfoCallback(this, item);
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(callback);
						try {
							String assetFile = item.uri;
							String folder = playlist.folder;
							// For folder "music" and uri "a.mp3" the asset opened is
							// "music/a.mp3"; an empty or null folder leaves the uri as is.
							if (folder != null && !"".equals(folder)) {
								assetFile = folder + "/" + assetFile;
							}
							((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(assetFile));
						}
						catch (IOException e) {
							// A missing asset clears the fetch state and posts TrackInfoRunnable
							// instead of leaving the progress dialog waiting.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						trackInfoTask = new StreamInfoTask(callback);
						trackInfoTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from saveSoundWithPermission. An empty grantResults array is treated as
	 * denied, and the pending pair is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				pendingType = -1;
				pendingIndex = -1;
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				pendingType = -1;
				pendingIndex = -1;
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				pendingType = -1;
				pendingIndex = -1;
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				pendingType = -1;
				pendingIndex = -1;
			}
		}
	}

	/**
	 * For an expandable playlist an EXPANDED status triggers a fresh expansion and SAVED a reload
	 * with a one-day maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio177863_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// All state is restored in onCreate
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read only while the track-info dialog is shown; otherwise the stored
	 * value is the last one kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the service with a START action and registers the three local receivers; each
	 * receiver is created only when null, and onStop nulls it after unregistering, so the two
	 * calls stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for service state
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
			filter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
			filter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
			filter.addAction("com.elnovan.tokyo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register broadcast receiver for set ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register broadcast receiver for playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update button states
		updateControls();
	}

	/**
	 * Undoes onStart in reverse: it saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache task, unbinds, stops blinking, unregisters receivers
	 * and drops cached views so later lookups find the views again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio177863_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbind from service
		if (serviceConnected || serviceBinding) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		// Stop blinking
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}

		// Unregister receiver for service state
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister broadcast receiver for set ringtone
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister receiver for playlist manager
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleanup context
		trackTitle = null;
		seekBar = null;

		// Cleanup activity
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 leaves the controls' background alone; the text color is then handed to
	 * applyToolbarColor, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true for any other uri.
	 */
	private boolean isChangedHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Reacts to service broadcasts only while the service is playing this playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
					intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for an unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Playing: {
							updateControls();
							updatePlayButtons(true);
							if (blinkTimer != null && timeCurrent != null) {
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && timeCurrent != null) {
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared unless it already reads no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkTimer != null && timeCurrent != null) {
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
					}

					// Update lists
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track; when the service is stopped and a title is on
					// screen, incoming text is blanked instead.
					String text = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
				}
				else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playlist manager results on the UI thread and swaps the new playlist into the
	 * activity, the service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This runs on the UI thread
			String action = intent.getAction();
			if ("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// its playlist matches the old one, meaning the service should receive the new
				// one.
				boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist))));

				// Apply the activity's repeat and shuffle modes to the loaded playlist
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat and shuffle modes come from the old playlist and the saved preference, so
				// a reload does not reset the user's choices.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist from Radio177863_PlaylistManager
				Playlist updatedPlaylist = Radio177863_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// A loaded playlist gets the activity's repeat and shuffle modes. It is then
					// saved again so the file carries those modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update existing playlist with new one
					updateServicePlaylist(playlist);

					// Update UI
					setupAdapter();

					// Save playlist with new repeat/shuffle modes
					savePlaylistToFile();

					// The service gets the playlist again here, after updateServicePlaylist has
					// set its index and state.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist))));

				// Apply the activity's repeat and shuffle modes to the expanded playlist
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist from Radio177863_PlaylistManager
				Playlist updatedPlaylist = Radio177863_PlaylistManager.getCurrentPlaylist();
				// Same steps as a load, except nothing is saved here and controls are not
				// refreshed; the animation stops even when no playlist came back.
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update existing playlist with new one
					updateServicePlaylist(playlist);

					// Update UI
					setupAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist has been saved
			}
			else if ("com.elnovan.tokyo.Radio177863.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws for a status string that is not a PlaylistStatus constant;
					// only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache state in the background and returns whether anything
	 * changed; onPostExecute then refreshes the rows only if it did and the task was not
	 * cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio177863 activity;
		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean needsRefresh = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Storage must be mounted for a cached file to be kept, and downloads of queued
				// items restart only when the network is available.
				boolean cacheEnabled = isExternalStorageMounted();
				boolean downloaderNeedsStart = NetworkState.isAvailable();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is busy with another playlist, the empty item is used, so
					// no row counts as the current track.
					AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on each pass so cancel(true) in onStop ends the loop
					// early.
					for (int i = 0, count = activity.playlist.size(); i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isReady(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
								// A pinned item is unpinned when storage is unmounted, its file
								// name is empty or the file no longer exists.
								if (cacheItem.pinned) {
									boolean canKeep = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!canKeep) {
										activity.audioCacheService.setItemPinned(filePath, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item becomes pinned when its file exists and
									// otherwise falls back to NONE.
									boolean canKeep = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (canKeep) {
										activity.audioCacheService.setItemPinned(filePath, true);
									}
									else {
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloaderNeedsStart && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on a row that is not the
									// service's current track is reset to STOPPED.
									if (!isPlaylistActive || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
									}
									needsRefresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only pinning is reconciled; continue skips the refresh
					// flag for pinned items that are kept and for items in any other state.
					for (int i = 0, count = activity.playlist.size(); i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.audioCacheService.isReady(filePath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
								if (cacheItem.pinned) {
									boolean canKeep = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!canKeep) {
										activity.audioCacheService.setItemPinned(filePath, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canKeep = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (canKeep) {
										activity.audioCacheService.setItemPinned(filePath, true);
									}
									else {
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								needsRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return needsRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean is the needsRefresh value that doInBackground returned.
			Boolean needsRefresh = (Boolean)result;
			if (!isCancelled()) {
				if ((needsRefresh != null && needsRefresh) && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
