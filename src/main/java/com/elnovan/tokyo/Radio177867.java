/*
 * Drives a playlist screen for streamed or local audio. It builds or loads the track list, binds
 * to AudioService to play it, and keeps the controls in step with the service's state. The
 * playlist comes either straight from resource arrays or, when it is expandable, from
 * Radio177867_PlaylistManager. That manager answers LOAD, EXPAND and SAVE requests with local
 * broadcasts that replace the list and hand it to the service. onStart binds and registers the
 * receivers that onStop releases. Auto-play fires once, from whichever of refreshAdapter or
 * onServiceConnected first sees both a playlist and a service. A per-track context menu leads to a
 * track-info dialog filled by a background lookup, to sharing, and to a permission chain that ends
 * in SetRingtoneService.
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

import com.elnovan.tokyo.AudioService.PlaybackState;
import com.elnovan.tokyo.CacheItem.CacheState;
import com.elnovan.tokyo.Playlist.AdvanceReason;
import com.elnovan.tokyo.Playlist.ExpandMode;
import com.elnovan.tokyo.Playlist.PlaylistExpander;
import com.elnovan.tokyo.Playlist.RepeatMode;
import com.elnovan.tokyo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and row context-menu
 * listener for the PlaylistAdapter rows.
 */
public class Radio177867 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared across instances; here it only answers isParentReachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	/**
	 * Sent to AudioService as the player-type extra, and written to the service's playerType field
	 * whenever this screen hands the service its playlist.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * Interval at which progressUpdater reschedules itself while the service is playing.
	 */
	private static final int TIMER_DELAY = 1000;		// in milliseconds

	/**
	 * REQUEST_WRITE_SETTINGS is matched in onActivityResult. The other three codes are the
	 * storage-permission request codes matched in onRequestPermissionsResult, and
	 * checkPermissionAndSetRingtone also uses them to pick the sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Ids of the managed dialogs. onCreateDialog builds each one and onPrepareDialog fills it on
	 * every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * In every group the item id is the playlist index of the pressed row, which
	 * onContextItemSelected reads back with getItemId.
	 */
	private static final int MENU_TRACK_INFO = 6;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177867_activity_title);
	}

	/**
	 * Lowercases the activity type and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getStationId. It is used to look up the app
	 * name for the fallback share text.
	 */
	int themeIndex = -1;

	/**
	 * Request code and track index of a sound request that is waiting on a confirm dialog, the
	 * system settings screen or the permission prompt. -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Playlist playlist;
	/**
	 * Track to play once both the playlist and the service are ready. It comes from the launching
	 * intent's AutoPlayTrack extra on a fresh start only, and -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track-info dialog is up. It is saved in instance state so a recreated
	 * activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. applyTrackInfo writes them, onPrepareDialog reads
	 * them, and they are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is non-null while the progress dialog waits, and
	 * it is saved so a recreated activity still holds the request.
	 */
	AudioItem pendingItem;
	/**
	 * True on a fresh start that did not come from the notification. It is cleared once an
	 * auto-play attempt has been made.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * serviceBound is set in onServiceConnected, and bindingRequested as soon as bindService is
	 * called. Together they keep onStart from binding twice and tell onStop to unbind.
	 */
	private boolean serviceBound;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheLoader;
	private PlaylistCacheTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the options menu exists, so that onCreateOptionsMenu
	 * expands the refresh item later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the resource track list needs the playlist manager to expand it. This decides
	 * between loading a saved playlist and building one directly in onCreate.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Reused by showToast, so a new message replaces the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Background of the controls bar, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	private int lastColor = -536870913;
	private int lastAccentColor = -536870913;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, and it is
	 * saved across recreation.
	 */
	private String statusText;
	private boolean bindingRequested = false;
	private boolean cacheBound = false;
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Uri of the last live stream whose remote lookup came back empty. hasNewTrackHtml returns
	 * false for it, so the next request for that uri skips the lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Running track-info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * These flags gate both the context-menu entries and their handling. With the starting false
	 * values, no ringtone, notification or alarm entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the options menu shows its share item as an action icon or removes it.
	 */
	private boolean shareMenuShown = true;
	
	/**
	 * Phase of the paused-time blink, flipped on every blinkController tick.
	 */
	private boolean progressBlinkOn = false;

	/**
	 * Created on the thread that constructs the activity. Lookup callbacks use it to post dialog
	 * and toast work onto that thread.
	 */
	private final Handler handler = new Handler();
	
	private int rotation = -1;

	/**
	 * Builds each managed dialog once. The work done on every showing is in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_TRACK_INFO:

			LayoutInflater inflater = LayoutInflater.from(this);

			// Kept in a field so that onPrepareDialog and onSaveInstanceState can find the views
			// inside it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
			            // Both ways of closing clear the flag, so a later save does not record the
			            // dialog as showing.
			            showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
			            showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			
			ProgressDialog progressDlg = new ProgressDialog(this);

			progressDlg.setMessage(getString(R.string.getting_track_info));
	        progressDlg.setIndeterminate(true);
	        
	        // Cancelling the wait stops the lookup, forgets the item and removes the dialog, so
	        // the dialog is rebuilt and prepared again when next shown.
	        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Radio177867.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

	        dialog = progressDlg;	
			break;

		default:

			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showing of a managed dialog. For the info dialog it copies the stored texts
	 * into the views, and for the progress dialog it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled in unless info has been applied and the view has been inflated.
			if (showingTrackInfo && trackInfoView  != null) {

				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String infoTitle;
					// A missing or empty title falls back to a placeholder string, whereas the
					// other sections are hidden when empty.
					if (trackInfoTitle  == null || trackInfoTitle.length() == 0) {
						infoTitle = getString(R.string.track_has_no_title);
					}
					else {
						infoTitle = trackInfoTitle ;
					}
					title.setText(infoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The heading, divider and text of each optional section are shown or hidden
				// together. Each lookup tolerates a layout that lacks that view.
				if (trackInfoArtist  != null && trackInfoArtist .length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}						
					if (artist != null) {
						artist.setText(trackInfoArtist );
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}					
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum  != null && trackInfoAlbum .length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum );
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear  != null && trackInfoYear .length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear );
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast  != null && trackInfoShoutcast .length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast );
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription  != null && trackInfoDescription .length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription );
						description.setVisibility(View.VISIBLE);
						// restore the scroll position once the layout is done
						if (scrollView != null) {
							scrollView.post(new Runnable() {
						        @Override
						        public void run() {
						            // trackInfoScrollY is 0 for a freshly opened dialog and holds
						            // the saved offset after recreation.
						            scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
 
			// Read once into a final local, so the callbacks below refer to this item even if
			// pendingItem changes meanwhile.
			AudioItem localPendingItem = pendingItem;
			
			if (null != localPendingItem) {
				// There are three kinds of lookup. A live stream asks its server for statistics
				// unless its uri failed before. An asset is opened from the app's assets as a file
				// descriptor. Any other item is read by StreamInfoTask from its uri.
				if (localPendingItem.type.isLiveStream()) {
					if (hasNewTrackHtml(localPendingItem.uri)) {
						pendingItem = localPendingItem;
						RemoteTrackInfoTask.ResultListener trackInfoCallback = new RemoteTrackInfoTask.ResultListener() {
							@Override
							public void onResult(final StreamStats trackInfo) {
								// The result is compared by reference with the shared empty value.
								// A real result clears the remembered bad uri, and an empty one
								// records this uri so that hasNewTrackHtml skips the network next
								// time.
								if (trackInfo != StreamStats.empty()) {
									lastBadHtml = null;
								}
								else {
									lastBadHtml = localPendingItem.uri;
								}
								showTrackInfo(localPendingItem, trackInfo, null);
							}

							@Override
							public void onError(String html, int code) {
								// onResult follows with StreamStats.empty(), which marks the uri.
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[]{localPendingItem.uri});
					}
					else {
						// A uri that failed before goes straight to the dialog with empty stats,
						// which applyTrackInfo treats like no stats.
						showTrackInfo(localPendingItem, StreamStats.empty(), null);
					}
				}
				else {
					pendingItem = localPendingItem;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							showTrackInfo(localPendingItem, null, trackInfo);
						}
					};
					boolean isAsset = localPendingItem.isAsset();
					if (isAsset) {
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;
						try {
							String path = localPendingItem.uri;
							String directory = playlist.folder;
							// Assets live under the playlist's folder when one is set. For folder
							// "music" and uri "a.mp3" the path is "music/a.mp3", and a null or
							// empty folder uses the uri alone.
							String fullPath = directory != null && !"".equals(directory) ? directory + "/" + path : path;
							AssetFileDescriptor assetFd = getAssets().openFd(fullPath);
							task.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							// openFd throws when the asset is missing or stored compressed. The
							// request is then dropped, and the progress dialog gives way to an
							// error toast.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
                        	if (handler != null) {
                            	// Posted, so the removal and the toast run after the current
                            	// showDialog call has returned.
                            	handler.post(new Runnable() {
                            		@Override
                                	public void run() {
                                		removeDialog(DIALOG_GETTING_TRACK_INFO);
                    					showToast(getString(R.string.error_unable_to_access_asset));
                                	}
                            	});

                        	}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(new String[]{localPendingItem.uri});
					}
				}
			}
			else {
             	// With no pending item the progress dialog is taken down and only an error is
             	// shown.
             	if (handler != null) {
                 	handler.post(new Runnable() {
                 		@Override
                     	public void run() {
                     		removeDialog(DIALOG_GETTING_TRACK_INFO);
        					showToast(getString(R.string.error_unable_to_get_track_info));
                     	}
                 	});

             	}
			}	
			break;

		default:
			break;
		}
	}

	/**
	 * True when the uri is present and differs from the last one that came back empty, and false
	 * for a null uri. While lastBadHtml is null, any non-null uri gives true.
	 */
	private boolean hasNewTrackHtml(String infoUri) {
		return (null != infoUri) && !infoUri.equals(lastBadHtml);
	}

	/**
	 * Called from the lookup callbacks. It clears the request at once, then on the handler's
	 * thread swaps the progress dialog for the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStats trackInfo, final TrackInfo tags) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio177867.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(audioItem, trackInfo, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio177867.this.showDialog(DIALOG_TRACK_INFO);
					hasNewTrackHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from two optional sources: stream statistics for a live stream, and
	 * file tags for other items. Either source may be null.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamStats trackInfo, TrackInfo tags) {
		String shoutcastText;
		// Compared by reference with StreamStats.empty(), the value passed when a stream lookup is
		// skipped. That value and null both give the plain title with no stream section.
		if (trackInfo != null && trackInfo != StreamStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For a stream that reports song "Blue" on item "Station", the title becomes
			// "Station", two line separators, then "Blue". An empty song title leaves the item
			// title as it is.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: audioItem.title;
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, each formatted by its own string resource.
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year come from a file's tags. A stream has none, so onPrepareDialog
		// hides those sections.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the system write-settings screen. If the grant now holds, the
		// stored request moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must still be set. Cancelling the confirm dialog has already reset
				// them to -1.
				if (pendingPermissionRequest != -1 && pendingPermissionArg != - 1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionArg);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Views and the recycler are set up before any playlist work, because refreshAdapter and
        // setTrackTitle reach for them.
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio177867_activity_title);
		// Puts the radio control bar into the shared layout. If inflation yields no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);	// allow optimization
		layoutManager = new LinearLayoutManager(Radio177867.this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getStationId(this);
		}

		boolean trackInfoPending = false;

		// Restores the dialog texts, the status and the menu flags. A dialog that was showing, or
		// a lookup in progress, sets trackInfoPending, which changes the playlist age limit below.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (null != pendingItem) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
									
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play comes only from a fresh launch. A recreated activity clears it, so a
			// rotation does not restart playback.
			autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification does not auto-play track 0.
		autoPlayPending = (null == savedInstanceState) && !fromNotification;
		
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is started here.
		if (!Radio177867_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Radio177867_track_types, 
				R.array.Radio177867_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				long maxAgeMillis;	

				// Age limit sent with the LOAD request as MAX_AGE_MILLISECS. It is 0 while a
				// track-info dialog is open or pending, and otherwise one day, 24 × 60 × 60 × 1000
				// = 86,400,000 ms.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				}
				else {
					maxAgeMillis = 24L * 60L * 60L * 1000L;	// one day
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A fixed list is built here from the track arrays, with automatic expansion, the
				// stored shuffle mode and repeat off. Its id is set to this class's name.
				PlaylistExpander playlistExpander = 
						new PlaylistExpander(this);
				playlistExpander.path = "Radio177867/radio_playlist_630050_504518_177867";
				playlistExpander = playlistExpander.withTracks(
						this,  
						R.array.Radio177867_track_files,
						R.array.Radio177867_track_titles, 
						R.array.Radio177867_track_descriptions, 
						R.array.Radio177867_track_types);
				playlistExpander.expandMode = ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = RepeatMode.OFF;
				playlistExpander.playlistId = getClass().getName();
				playlist = playlistExpander.build();
				
				refreshAdapter();
			}
		}
		else {
			
			// Expandability is worked out again only on a fresh start. After recreation the
			// restored values stand.
			if (savedInstanceState == null) {
			
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Radio177867_track_types, 
						R.array.Radio177867_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion already running keeps the refresh item expanded. showRefreshMenu defers
			// this when the menu does not exist yet.
			if (Radio177867_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no sampled color yet, so the toolbar theme supplies the first tint.
		applyThemeColors(-1);
	}

	/**
	 * Picks the tint for the controls and applies it to the play, pause and stop icons and to the
	 * title and time text.
	 */
	private void applyThemeColors(int sampledColor) {
		
		// With -1 the toolbar theme color is used. If the theme attribute is missing, lastColor
		// keeps its previous value.
		if (sampledColor == -1) {
			int toolbarThemeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeStyle != 0) {
				sampledColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
				lastColor = sampledColor;
			}
		}
		else {
			lastColor = sampledColor;
		}

		// The accent starts as the main color and is replaced by the theme's accent when the
		// toolbar theme exists.
		lastAccentColor = lastColor;
		
		int toolbarThemeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeStyle != 0) {
			lastAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle), lastColor);
		}
		
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(lastColor);
		}

		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(lastColor);
		}

		ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}

	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int sampledColor) {
		// A swatch of -1 leaves the controls background as it is. The sampled color is always
		// passed on, and -1 there again means the theme fallback.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(sampledColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either forced onto the toolbar with its icon or removed from the menu.
		if (shareMenuShown) {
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

		// refreshMenuItem is kept only when refresh applies. An expansion requested before the
		// menu existed is started now that the item is there.
		if (needRefreshAction) {
			
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same container that onCreate used, once the base class signals a
		// delayed load.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running lookup and drops the pending item and the service reference. Unbinding
		// has already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
		Playlist localPlaylist = null;

		switch (item.getItemId()) {
		
		// Repeat choices need a playlist to count as handled.
		case R.id.repeat_mode_all: {
			localPlaylist = playlist;
			if (localPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_single: {
			localPlaylist = playlist;
			if (localPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_off: {
			localPlaylist = playlist;
			if (localPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		
		// Shuffle choices are applied and stored even without a playlist.
		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		}
		
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		}
		
		// Stop is sent to the service as its stop action. The item counts as handled even when no
		// service is bound.
		case R.id.stop: {
			if (audioService != null) {
				Intent msgIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
			handled = true;
			break;
		}

		// The share text prefers the service: its now-playing text, unless empty or the no-track
		// placeholder, followed by the current item's uri. Without a service track it describes
		// the playlist's current item, and with nothing at all it names the app.
		case R.id.share: {
			String infoMessage = "";
			AudioService localAudioService = audioService;
			if (localAudioService != null && localAudioService.hasTrack()) {
				String trackTitle = localAudioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					infoMessage = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentItem = localAudioService.getCurrentItem();
				
				if (currentItem != null && currentItem.hasUri()) {
					
					if (infoMessage.length() > 0) {
						infoMessage += " ";
					}

					infoMessage += currentItem.uri;
				}
			}
			else {
				localPlaylist = playlist;
				if (localPlaylist != null && localPlaylist.getCurrentIndex() != -1) {
					infoMessage = buildNowPlayingText(localPlaylist.getCurrentItem());
				}
			}
					
			if (infoMessage.length() == 0) {
				infoMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
			}

			Intent sendMessageIntent = new Intent(Intent.ACTION_SEND);
			sendMessageIntent.setType("text/plain");
			sendMessageIntent.putExtra(Intent.EXTRA_TEXT, infoMessage);

			startActivity(sendMessageIntent);
			handled = true;
			break;
		}

		// The scroll position is saved first, so the rebuilt list can be scrolled back to it by
		// refreshAdapter.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(Radio177867.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
			
		// Ids not handled above fall through to the base class.
		return handled || super.onOptionsItemSelected(item);

	}

	@Override
	public void onPause() {
		// Saves the list position. configChanging is cleared here and set again only from
		// onRetainCustomNonConfigurationInstance.
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable playlist is refreshed. It is expanded again
		// if the manager reports EXPANDED, or loaded with a one-day limit if it reports SAVED; any
		// other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio177867_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24L * 60L * 60L * 1000L;	// one day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves everything that onCreate reads back: the pending lookup item, the bad uri, the
		// dialog texts and scroll, the menu flags and the status text.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is saved, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs during a configuration change and marks it before the base class returns its
		// retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it; an expansion
		// request from this screen asks for a save afterwards.
		if (playlistExpandable && !Radio177867_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled. Its loops check isCancelled before each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

	    // Unbind from the service
	    if (serviceBound || bindingRequested) {
			// Unbinding when a bind was only requested also covers a bind still in flight. Both
			// flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
	    }

		// The blink may stop during its hidden phase, so the time is forced visible.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		// Each receiver is unregistered and nulled so that onStart registers a fresh one.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are cleared so they are looked up again. A null trackTitleView also
		// lets updatePlaybackUi refill the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();

	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts. The file
	 * name is the same one that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {

	    Intent intent;
		intent = new Intent("com.elnovan.tokyo.Radio177867.PlaylistManager.action.SAVE", 
				null, 
				this,
				Radio177867_PlaylistManager.class);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177867_playlist.json");
		
	    Radio177867_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and the player type. BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected finishes the setup.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", 
					null, 
					this,
					AudioService.class);
		    intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", PLAYER_TYPE);
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, guarded by its field, on the app-local
		// broadcast manager only.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls at once if the service is already connected; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	/**
	 * Turns the service's broadcasts into updates of the title, time, seek bar and buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Broadcasts arriving while the service plays some other list are ignored, so that
			// playback leaves these controls alone.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateString = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
				int playerType = intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
				
				// The state extra must be the exact name of a PlaybackState constant, because
				// valueOf throws for any other text.
				PlaybackState playbackState = PlaybackState.valueOf(stateString);
				
				switch (playbackState) {
				
				// Playing restarts the progress updates through updatePlaybackUi, shows the pause
				// button and stops any blink.
				case Playing: {
					updatePlaybackUi();
					
					updatePlayPauseButtons(true);
					
					// ensure that any blinking is stopped and that the time is visible
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}
				
				// Stopped resets the seek bar and the time and clears a status message, but leaves
				// the no-track text in place.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) Radio177867.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);
					
					// ensure that any blinking is stopped and that the time is visible
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				
				// Paused swaps back to the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkController != null) {
						// blink the time while playback is paused
						blinkController.start();
					}
					break;
				
				// Preparing shows the title that is about to play and the pause button, at
				// position zero.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					
					// ensure that any blinking is stopped and that the time is visible
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}

				default:
					break;
				}
				
				// Rows are redrawn after every state change so the adapter can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek bar is updated only if it has already been looked up; the time text is
				// updated either way.
				if (seekBar != null) {
					int targetPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(targetPosition);
					setTimeText(TimeFormatter.format(targetPosition));
				}
				else {
					int targetPosition = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(targetPosition));
				}
			}
			
			else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
			}
			
			else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. While the service is stopped and a
				// status other than that placeholder is shown, new text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)) ) 
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			
			else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {

				// An error message replaces the title text, and a missing message leaves the title
				// alone.
				String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * False when there is no cache service or the name is empty. Otherwise it checks whether a
	 * file exists at the path the cache service gives.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Brings cache entries in line with the files on storage and with what the service is playing,
	 * off the main thread. It reports whether anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Activity the task reads from. It must be set before execute, because doInBackground
		 * dereferences it.
		 */
		Radio177867 radio;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean cacheChanged = false;
			
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Cache files count only while external storage is mounted. Downloads of queued
				// items start only when the network is available.
				boolean cacheEnabled = isExternalStorageMounted();
				boolean autoDownload = NetworkState.isAvailable();

				if (radio.audioService != null) {
					String filePath;
					
					boolean isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used, so isSameAs
					// matches no item as now playing.
					AudioItem nowPlaying = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = radio.playlist.size();
					ITEMS_LOOP:
					for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
						AudioItem item = radio.playlist.getItem(ix);
						
						if (item == null) {
							continue ITEMS_LOOP;
						}

						filePath = item.uri;
						boolean isNowPlaying = item.isSameAs(nowPlaying);
						
						boolean hasEntry = radio.audioCacheService.isReady(filePath);
						if (hasEntry) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);

							// is the state incompatible with the audio service state?
							
							if (cacheItem.pinned) {
								
								// A pinned entry whose file is gone, or whose storage is not
								// mounted, is unpinned.
								boolean validCacheFile = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);

								if (!validCacheFile) {
									radio.audioCacheService.setItemPinned(filePath, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								
								// A downloaded, unpinned entry is pinned if its file exists and
								// otherwise reset to NONE. Either way the list has changed.
								boolean validCacheFile = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);

								if (validCacheFile) {
									radio.audioCacheService.setItemPinned(filePath, true);
								}
								else {
									radio.audioCacheService.setItemStatus(filePath, CacheState.NONE);
								}
	
								cacheChanged = true;
							}
														
							CacheState itemState = cacheItem.state;
								
							// Queued items start downloading when the network is up. Live streams
							// and items that cannot be downloaded are skipped.
							if (autoDownload && itemState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
								// An entry still marked playing or streaming that is not the
								// service's current item is set to STOPPED.
								if (!isPlayingPlaylist || !isNowPlaying) {
									radio.audioCacheService.setItemStatus(filePath, CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
							
						// The now-playing item is marked STREAMING or PLAYING while the service
						// plays, and PAUSED while it is paused, whether or not the item had an
						// entry.
						if (isPlayingPlaylist && isNowPlaying) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(filePath, CacheState.STREAMING);
								}
								else {
									radio.audioCacheService.setItemStatus(filePath, CacheState.PLAYING);
								}
								cacheChanged = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(filePath, CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run, and play states are left as
					// they are.
					String filePath;

					int itemCount = radio.playlist.size();
					ITEMS_LOOP:
					for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
						AudioItem item = radio.playlist.getItem(ix);
						
						if (item == null) {
							continue ITEMS_LOOP;
						}

						filePath = item.uri;
						
						boolean hasEntry = radio.audioCacheService.isReady(filePath);
						
						if (hasEntry) {
							
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);
	
							if (cacheItem.pinned) {
								
								boolean validCacheFile = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);
	
								if (!validCacheFile) {
									radio.audioCacheService.setItemPinned(filePath, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								
								boolean validCacheFile = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);

								if (validCacheFile) {
									radio.audioCacheService.setItemPinned(filePath, true);
								}
								else {
									radio.audioCacheService.setItemStatus(filePath, CacheState.NONE);
								}
	
								cacheChanged = true;
							}
						}
					}
				}

			}
			
			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only when the task finished without being cancelled and changed
			// something.
			if (!isCancelled() && result && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new list, NOT_LOADED leads to
	 * an expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the list is replaced. The service counts as playing this list if
				// it has no list, or if its list matches the current one.
				boolean servicePlaylistIsPlayingThis = true;
				if (audioService == null) {
					servicePlaylistIsPlayingThis = false;
				}
				else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.matches(playlist)) {
						servicePlaylistIsPlayingThis = false;
					}
				}

				// Repeat comes from the old list and shuffle from getPlaylistMode, so the loaded
				// list takes on the current settings.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedList = Radio177867_PlaylistManager.getCurrentPlaylist();
				
				if (loadedList != null) {
					
					playlist = loadedList;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergeServicePlaylist carries the service's current track into the new list
					// before the adapter and the service receive it.
					mergeServicePlaylist(playlist);

					refreshAdapter();
					savePlaylist();
					
					if (servicePlaylistIsPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
	
					updatePlaybackUi();

					// Starts the blink if the service is paused on this list.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								if (blinkController != null) {
									// blink the time while playback is paused
									blinkController.start();
								}
							}
						}
					}
				}
			}
			
			else if ("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// NOT_LOADED leads straight to an expansion request.
				expandPlaylist();
			}
			
			else if ("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean servicePlaylistIsPlayingThis = true;
				if (audioService == null) {
					servicePlaylistIsPlayingThis = false;
				}
				else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.matches(playlist)) {
						servicePlaylistIsPlayingThis = false;
					}
				}
				
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio177867_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {

					playlist = newList;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);
	
					refreshAdapter();

					if (servicePlaylistIsPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// The expansion is finished, so the refresh item is collapsed whether or not a
				// list arrived.
				hideRefreshMenu();
			}
			
			else if ("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			
			else if ("com.elnovan.tokyo.Radio177867.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// The status must name a PlaylistStatus constant. Only ERROR_EXPANDING is acted
				// on.
				String statusName = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshMenu();
						break;
					}
					default:
						break;
					}
				
				}
			}
		}
	}

	/**
	 * Hands newList to the service while keeping the service's place in it. Callers have already
	 * made newList the activity's playlist. If the service holds a different list that also fails
	 * to match newList, nothing changes. Otherwise the service's playback state is copied, and
	 * newList goes to the service.
	 */
	private void mergeServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();
				if (!serviceList.isSame(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}

					// keep the track that the service is playing selected in the new list
					int currentTrack = serviceList.getCurrentIndex();
					// If the service's own index agrees with its current item, that index is
					// reused, so 4 stays 4. If it is -1 or disagrees, the item is looked up in
					// newList first with indexOf and then by uri. A result of -1 leaves newList's
					// index unchanged.
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentTrack = newList.indexOf(nowPlaying);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(nowPlaying.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_TYPE;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			
			else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * onServiceConnected takes the service from the binder and refreshes the controls. It then
	 * settles which playlist both sides share and makes at most one auto-play attempt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder is cast to ServiceBinder, and the service is taken from its
			// serviceReference.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkController != null) {
							// blink the time while playback is paused
							blinkController.start();
						}
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that matches ours replaces ours, so both sides share
				// one object and the service keeps its current track. A missing or empty service
				// list receives ours, and a non-matching, non-empty list is left alone.
				if (serviceList != null && serviceList.size() != 0) {
						
					if (playlist.matches(serviceList)) {
						
						playlist = serviceList;
						
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) 
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play is allowed when the service is stopped, or when it is paused on a
				// different playlist, since && binds before ||. A service paused on this playlist
				// stays paused.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
				// An explicit track from the intent wins over the pending start at track 0. Either
				// way the flags are cleared, so only one attempt is made even if refreshAdapter
				// runs later.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, points it at the shared cache file and folds this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio177867_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Refreshes the title, time and buttons from the service, but only while the service plays
	 * this playlist.
	 */
	private void updatePlaybackUi() {

		AudioService localAudioService = audioService;
		if (localAudioService != null && isPlayingThisPlaylist()) {
			
			if (localAudioService.hasTrack()) {
				// The title is taken from the service only when the view is not cached, as after
				// onStop or playTrack cleared it. Otherwise the broadcasts keep it current.
				if (trackTitleView == null) {
					String text = localAudioService.getNowPlayingText();
					setTrackTitle(text);
				}
			
				int currentDuration = localAudioService.getPosition();
				if (currentDuration != -1) {
					setTimeText(TimeFormatter.format(currentDuration));
				}
				else {
					setTimeText("0:00");
				}
	
				// Starts the progress loop one TIMER_DELAY from now; progressUpdater reposts
				// itself while the service plays.
				if (localAudioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, TIMER_DELAY);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
	
			boolean isPlaying = localAudioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Local copies make the check use one consistent pair of values. The result is false when
	 * there is no service or no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		AudioService localAudioService = audioService;
		Playlist localPlaylist = playlist;
		return localAudioService != null && localPlaylist != null
				&& localPlaylist.matches(localAudioService.getPlaylist());
	}

	/**
	 * Builds share text for one item: the title, a bracketed list of whichever of year, artist and
	 * album are non-empty, then the uri. For title "Song", an empty year, artist "Band" and album
	 * "Live", the inner text is "Song (Band, Live)" plus a space and the uri, which the
	 * listening_to string then wraps.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String infoMessage = "";				
    	if (item != null) {
			String trackTitle = item.title;
			
			// Without a title the uri is used alone, and an empty uri leaves the inner text empty.
			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = item.uri;
			
				if (trackTitle != null && trackTitle.length() > 0) {
					infoMessage = item.uri;
				}
			}
			else {
				boolean hasChannel = item.year != null && item.year. length() > 0;												
				boolean hasComposer = item.artist != null && item.artist. length() > 0;												
				boolean hasAlbum = item.album != null && item.album. length() > 0;
				if (hasChannel || hasComposer || hasAlbum) {
					trackTitle += " (";
					if (hasChannel) {
						trackTitle += item.year;
						if (hasComposer) {
							trackTitle += ", " + item.artist;
						}
						if (hasAlbum) {
							trackTitle += ", " + item.album;
						}
					} 
					else if (hasComposer) {
						trackTitle += item.artist;
						if (hasAlbum) {
							trackTitle += ", " + item.album;
						}
					}
					else {
						trackTitle += item.album;
					}
					trackTitle += ")";
				}

				if (item.hasUri()) {
					String url = item.uri;
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += url;
				}
				
				infoMessage = trackTitle;
			}
		}
    	
		// The wrapper string is applied even to empty inner text.
		infoMessage = getString(R.string.listening_to, infoMessage);

		return infoMessage;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the service is playing and its
	 * list is this one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playing = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the service position every TIMER_DELAY and reposts itself only while the service
	 * plays, so the loop ends on pause or stop. updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				
				if (seekBar != null) {
					int currentDuration = audioService.getPosition();
					if (currentDuration != -1) {
						seekBar.setProgress(currentDuration);
						setTimeText(TimeFormatter.format(currentDuration));
					}
					else {
						seekBar.setProgress(currentDuration);
						setTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, TIMER_DELAY);
					}
				}
				else {
					int currentDuration = audioService.getPosition();
					if (currentDuration != -1) {
						setTimeText(TimeFormatter.format(currentDuration));
					}
					else {
						setTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, TIMER_DELAY);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Callers that stop the timer set
	 * the view visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
		new Runnable() {
			@Override
			public void run () {
				if (timeCurrentView != null) {
					if (progressBlinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					
					progressBlinkOn = !progressBlinkOn;
				}
			}
		}
	);

	/**
	 * Expands the refresh action view. If the menu item does not exist yet, startProgressWhenReady
	 * asks onCreateOptionsMenu to do it later.
	 */
	private void showRefreshMenu() {
		
		boolean waitingForMenuItem = true;	// MenuItem may not be ready to set yet
		
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waitingForMenuItem = false;
		}

		startProgressWhenReady = waitingForMenuItem;
	}

	/**
	 * Collapses the refresh action view and cancels any deferred expansion.
	 */
	private void hideRefreshMenu() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The text is stored before the view lookup, so it survives a missing view and can be saved.
	 * The view is found on first use and cached.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only a fully mounted volume counts. Read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		mounted = true;
    	}
		return mounted;
	}

	/**
	 * Stores the request and asks for confirmation. On OK it opens the system write-settings page
	 * for this package, and the answer comes back in onActivityResult. Cancel or dismissal clears
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int argument) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionArg = argument;
		String description = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog gives this listener to both buttons, so the switch tells them
				// apart.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.elnovan.tokyo"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		};
		showConfirmDialog(description, okCallback, cancelCallback);
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before API 23 there is no separate write-settings grant, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Second step after the settings check. It asks for external storage write permission when
	 * needed, showing a rationale first if the platform suggests one. With the permission already
	 * held, it sets the sound at once and clears the pending request. The request code doubles as
	 * the permission request code, so onRequestPermissionsResult knows which sound type to set.
	 */
	private void checkPermissionAndSetRingtone(final int requestCode, final int argument) {
		
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionArg = argument;

	    String key = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(Radio177867.this, key)
	        	!= PackageManager.PERMISSION_GRANTED) 
	    {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(Radio177867.this,
	                key)) 
	        {
	        	String description = getString(R.string.file_save_permission_request);

	        	DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {

	        		@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio177867.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
							break;
						}
					}
				};
	        	DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				};
				showConfirmDialog(description, okCallback, cancelCallback);
	        }
	        else {
	        	ActivityCompat.requestPermissions(Radio177867.this, 
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestCode);
	        }
	    }
	    else {
			// For example, REQUEST_NOTIFICATION with argument 4 sets track 4 as the notification
			// sound.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(argument, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(argument, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(argument, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
	    }
	}
	
	/**
	 * Maps the request code back to a sound type and uses the stored track index. A denial or an
	 * empty result sets nothing, and the stored request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
		        }
			    break;
			}
			case REQUEST_NOTIFICATION: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
		        }
			    break;
			}
			case REQUEST_ALARM: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
		        }
			    break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; any other index goes to playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Item ids are set to the row index and group ids to the action, which
		// onContextItemSelected reads back. An invalid index adds no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * False only when the telephony service reports PHONE_TYPE_NONE. A missing manager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		boolean ok = true;

		TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
         
        if (telephonyManager != null && 
        	telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            ok = false;
        }
        
        return ok;
	}
	
	/**
	 * Checks, in order, that storage is mounted, that there is a playlist, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that there is a phone.
	 * Each failure ends with its own toast. A passing item goes to SetRingtoneService together
	 * with the playlist folder and the sound type.
	 */
	private void setAsRingtone(int position, int type) {

		boolean isExternalStorageAvailable = isExternalStorageMounted();
		
		if (isExternalStorageAvailable) {
			
			Playlist localPlaylist = playlist;
			
			if (localPlaylist != null) {
				AudioItem selectedItem = null;
				
				if (localPlaylist.isValidIndex(position)) {
					selectedItem = localPlaylist.getItem(position);
				}
				
				if (selectedItem != null) {
					
					if (selectedItem.type.isLiveStream()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(Radio177867.this, toastMessage, Toast.LENGTH_LONG).show();
					}
					else {

						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

							Intent intent = new Intent(Radio177867.this, SetRingtoneService.class);
							intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
							intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
						else {
							Toast.makeText(Radio177867.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}

					}
				}
	    		else {
					Toast.makeText(Radio177867.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
			}
    		else {
				Toast.makeText(Radio177867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Radio177867.this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than alarm, notification or ringtone throws, so callers must pass one of
	 * those RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type) {
		
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);		
		}
		
		return getString(resId);
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which can be the same
	 * object after onServiceConnected. It then stores the mode's name under PLAYLIST_MODE, which
	 * getPlaylistMode reads first.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {

		AudioService localPlayerService = audioService;
		Playlist localPlaylist = playlist;
			
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = playlistMode;
		}

		Playlist playerList = null;
		if (localPlayerService != null) {
			playerList = localPlayerService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = playlistMode;
		}
		
    	SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets repeat on the service and on this playlist, stores it under REPEAT_MODE, and shows a
	 * toast when a message is given. Menu choices pass null, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

		AudioService localPlayerService = audioService;
		if (localPlayerService != null) {
			localPlayerService.setRepeatMode(repeatMode);
		}
		
		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.repeatMode = repeatMode;
		}
		
    	SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument.
	 * cancelCallback covers dismissal by back or an outside tap.
	 */
	private void showConfirmDialog(String description,
			DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description)
			.setPositiveButton(R.string.ok_button, okCallback)
			.setNegativeButton(R.string.cancel_button, okCallback)
			.setOnCancelListener(cancelCallback);
		
		AlertDialog dialog = builder.create();

		dialog.show();
	}
	
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio177867.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Repeat and shuffle live in a preferences file shared by name. The list position instead uses
	 * this activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the saved first row, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, storing -1 (no row fully visible) as 0. It also saves the
	 * playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. If the service is already connected, it makes the pending auto-play
	 * attempt: the intent's track if one was given, otherwise track 0 when a fresh start is
	 * pending.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177867));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// For example, a service paused on another playlist starts the track, and a
				// service paused on this one stays paused. A service that is playing is left as it
				// is.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			// Cleared after one attempt, so onServiceConnected does not try again.
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins. Without one, the playlist's mode is used, then the service's,
	 * then SEQUENTIAL. A stored name that matches no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode playerMode = null;
		SharedPreferences settings = getPrefs();
		String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			playerMode = ShuffleMode.valueOf(storedMode);
		}
		
		if (playerMode == null) {
	        if (playlist != null) {
	        	playerMode = playlist.shuffleMode;
	        }
	        else if (audioService != null) {
	            playerMode = audioService.getShuffleMode();
	        }
	        else {
				playerMode = ShuffleMode.SEQUENTIAL;
	        }
		}

		return playerMode;
	}

	/**
	 * Puts a playlist built with the screen's settings but without tracks into the manager's
	 * static slot. It then sends EXPAND with the ids of the four track arrays, the save file and a
	 * request to save afterwards. The refresh item stays expanded until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.elnovan.tokyo.Radio177867.PlaylistManager.action.EXPAND", 
				null, 
				Radio177867.this.getApplicationContext(),
				Radio177867_PlaylistManager.class);

		PlaylistExpander playlistExpander = 
				new PlaylistExpander(Radio177867.this);
		playlistExpander.path = "Radio177867/radio_playlist_630050_504518_177867";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.playlistId = Radio177867.this.getClass().getName();
		
		Radio177867_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177867_track_files);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177867_track_titles);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177867_track_descriptions);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177867_track_types);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177867_playlist.json");
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshMenu();
	}

	/**
	 * LOAD names the saved playlist file, and maxAgeMillis goes along as the MAX_AGE_MILLISECS
	 * extra.
	 */
	private void loadPlaylist(long maxAgeMillis) {
	    Intent startIntent;
		startIntent = new Intent("com.elnovan.tokyo.Radio177867.PlaylistManager.action.LOAD", 
				null, 
				this,
				Radio177867_PlaylistManager.class);
	    startIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177867_playlist.json");
	    startIntent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Selects the index. If the adapter has an item there and a service is known, it hands the
	 * service this playlist and sends a play intent carrying the index. trackTitleView is cleared
	 * so updatePlaybackUi fetches the new title. If the service is not bound, the same intent is
	 * used to bind again.
	 */
	private void playTrack(int trackIndex) {

		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.setCurrentIndex(trackIndex);
		}
		
		// The adapter, not the playlist, decides whether the index holds a track. A missing item
		// means no play intent is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null) {
			
			AudioService localAudioService = audioService;

			if (localAudioService != null) {
				localAudioService.setPlaylist(playlist);
				localAudioService.playerType = PLAYER_TYPE;
				localAudioService.setAutoPlay(false);
				Intent startIntent = new Intent(localAudioService.getPlayAction(), 
						null, 
						Radio177867.this,
						localAudioService.getClass());
				startIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				
				trackTitleView = null;

				if (!serviceBound) {
					bindingRequested = true;
					Radio177867.this.bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			
			int id = view.getId();
			
	        // Play first gives the service this list, then starts at the playlist's current index,
	        // or at 0 when there is no playlist.
	        if (id == R.id.play) {        
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
	            	Intent msgIntent = new Intent(
	            			audioService.getPlayAction(), 
	            			null, 
	            			Radio177867.this,
	            			audioService.getClass());
					Playlist localPlaylist = playlist;
	            	int trackIndex = (localPlaylist != null ? localPlaylist.getCurrentIndex() : 0);
	            	msgIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", trackIndex);
	            	msgIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", PLAYER_TYPE);
	            	startService(msgIntent);
	    			
	    			getAnalyticsEventName();
	    			getActivityTitleForAnalytics();
	            }
	        }
	        
	        else if (id == R.id.pause) {        
	            if (audioService != null) {
	            	Intent msgIntent = new Intent(
            			audioService.getPauseAction(), 
            			null, 
            			Radio177867.this,
            			audioService.getClass());
	            	startService(msgIntent);
	            }
	        }

	        else if (id == R.id.stop) {        
	            if (audioService != null) {
	            	Intent msgIntent = new Intent(
            			audioService.getStopAction(), 
            			null, 
            			Radio177867.this,
            			audioService.getClass());
	            	startService(msgIntent);
	            }
	        }

			else if (id == R.id.prev) {
	            // Previous and next go to the service when it is playing this list. Otherwise they
	            // only move the selection within the list and redraw the rows.
	            if (isPlayingThisPlaylist()) {        
	            	Intent msgIntent = new Intent(
	            			audioService.getPreviousAction(), 
	            			null, 
	            			Radio177867.this,
	            			audioService.getClass());
	            	startService(msgIntent);
	            }
	            else {        
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio177867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
			}
	  		
	        else if (id == R.id.next) {        
	            if (isPlayingThisPlaylist()) {        
	            	Intent startIntent = new Intent(
	            			audioService.getNextAction(), 
	            			null, 
	            			Radio177867.this,
	            			audioService.getClass());
	            	startService(startIntent);
	            }
	            else {        
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null) {
						currentPlaylist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio177867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
			}

	        else if (id == R.id.indicator_shuffle) {        
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode,
	        	// and confirms with a toast.
	        	ShuffleMode playlistMode = getPlaylistMode();
	        	if (playlistMode == ShuffleMode.SEQUENTIAL) {
	        		setPlaylistMode(
    				ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setPlaylistMode(
    				ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));	        		
	        	}
	        }
	        
	        else if (id == R.id.indicator_repeat) {        
        		// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
        		RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
        		switch (repeatMode) {

				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}

				default:
					break;
        		}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		
		// The item id is the track index set in onCreateItemContextMenu, and the group id selects
		// the action. An id of -1, or an unknown group, goes to the base class.
		int id = item.getItemId();
		if (id != -1) {
			
			result = true;
			
			switch (item.getGroupId()) {
			
			// Sound entries first need the write-settings grant. With it the flow moves on to the
			// storage permission; without it, to the settings confirmation.
			case MENU_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_RINGTONE, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, id);
					}
				}
				break;
			}
			
			case MENU_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_NOTIFICATION, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
					}
				}
				break;
			}
			
			case MENU_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_ALARM, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM, id);
					}
				}
				break;
			}

			case MENU_SHARE: {
				String toastMessage = null;
				
				Intent sendMessageIntent = null;

				// Shares a text built from the pressed row rather than from the playing track.
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(id);
						if (localItem != null) {
							String infoMessage = buildNowPlayingText(localItem);	
								
							if (infoMessage.length() == 0) {
								infoMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}
				
							sendMessageIntent = new Intent(Intent.ACTION_SEND);
							sendMessageIntent.setType("text/plain");
							sendMessageIntent.putExtra(Intent.EXTRA_TEXT, infoMessage);
						}
						else {
							toastMessage = getString(R.string.error_could_not_get_selected_item);
						}
					}
					else {
						toastMessage = getString(R.string.error_no_playlist);
					}
					
					if (sendMessageIntent != null) {
						startActivity(sendMessageIntent);
					}
					else if (toastMessage != null && toastMessage.length() > 0) {
						Toast.makeText(Radio177867.this, toastMessage, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			// Starts the info flow: the progress dialog's prepare step reads pendingItem and
			// starts the lookup.
			case MENU_TRACK_INFO: {
				Playlist localPlaylist = playlist;

				if (localPlaylist != null) {
					AudioItem audioItem = localPlaylist.getItem(id);   
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			
			// Downloads a track and plays it when done. The play intent for this index is wrapped
			// in a PendingIntent and handed to the bound cache service, or sent with a DOWNLOAD
			// intent when no cache service is bound. A second PendingIntent, for loading this
			// screen's playlist file, travels under the load-intent extra.
			case 11: {
				Playlist localPlaylist = playlist;
				if (localPlaylist != null) {
					AudioItem audioItem = localPlaylist.getItem(id);   
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			        	int downloadRequestId = IdGenerator.next();
			        	String trackName = audioItem.title;
						
						Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", 
								null, 
								Radio177867.this,
								AudioService.class);
						
						playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", id);

						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", PLAYER_TYPE);

						if (localPlaylist != null) {
							playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", localPlaylist.id);
						}
						
						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177867_PlaylistManager.getPrefsKeyPrefix());
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", trackName);
						}
						
						Intent loaderIntent = Radio177867_PlaylistManager.createLoadIntent(Radio177867.this, "Radio177867_playlist.json");
						// PendingIntents that differ only in their extras are told apart by
						// request code, so each one gets a code from IdGenerator.next().
						PendingIntent playlistLoadListener = 
								PendingIntent.getService(Radio177867.this, IdGenerator.next(), loaderIntent, 0);
						playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", playlistLoadListener);
						
						PendingIntent cacheListener = PendingIntent.getService(
								Radio177867.this, downloadRequestId, playIntent, 0);
						if (cacheListener != null) {

					        AudioCacheService localCacheService = audioCacheService;
						
					        if (localCacheService != null) {
								localCacheService.download(audioItem.uri, false, true, cacheListener);
					        }
		        			else {
								Intent startIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", 
										null, 
										Radio177867.this.getApplicationContext(),
										AudioCacheService.class);

								startIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
								startIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", cacheListener);
								startService(startIntent);
		        			}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(Radio177867.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();							
						}
					}
				}
				break;
			}
			
			// Queues a download without playing it, through the bound service or through a
			// DOWNLOAD intent with autoplay off.
			case 12: {
				AudioItem audioItem = null;
				Playlist localPlaylist = playlist;
				if (localPlaylist != null) {
					audioItem = localPlaylist.getItem(id);   
				}
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", 
	        					null, 
	        					Radio177867.this.getApplicationContext(),
	        					AudioCacheService.class);

						intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}

			case 13: {
				Playlist localPlaylist = playlist;
				// Cancelling needs the bound cache service; without it nothing happens.
				if (localPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = localPlaylist.getItem(id);   
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Both groups simply play the row.
			case 14:
			case 15: {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause, like stop below, applies only when the row is the current track of the list
			// the service is playing.
			case 16: {
				AudioService localAudioService = audioService;
				Playlist localPlaylist = playlist;
				if (localAudioService != null && localPlaylist != null
						&& localPlaylist.matches(localAudioService.getPlaylist()) && localPlaylist.isCurrentIndex(id)) {
					localAudioService.playerType = PLAYER_TYPE;
					localAudioService.setAutoPlay(false);
					startService(new Intent(localAudioService.getPauseAction(), null, this, localAudioService.getClass()));
				}
				break;
			}

			case 17: {
				AudioService localAudioService = audioService;
				Playlist localPlaylist = playlist;
				if (localAudioService != null && localPlaylist != null
						&& localPlaylist.matches(localAudioService.getPlaylist()) && localPlaylist.isCurrentIndex(id)) {
					localAudioService.playerType = PLAYER_TYPE;
					localAudioService.setAutoPlay(false);
					startService(new Intent(localAudioService.getStopAction(), null, this, localAudioService.getClass()));
				}
				break;
			}

			// Resets the saved progress to 0. When the row is the playing track, the service is
			// reset too. Rows are redrawn only if something changed.
			case 18: {
				boolean dirty = false;
				AudioService localAudioService = audioService;
				Playlist localPlaylist = playlist;
				if (localAudioService != null && localPlaylist != null) {
					if (localPlaylist.matches(localAudioService.getPlaylist()) && localPlaylist.isCurrentIndex(id)) {
						localAudioService.playerType = PLAYER_TYPE;
						localAudioService.setAutoPlay(false); 
						localAudioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(localPlaylist.getUri(id), 0);
						}
						dirty = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(localPlaylist.getUri(id), 0);
						dirty = true;
					}
					if (dirty) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file, through the bound service or through a DELETE intent.
			case 19: {
				AudioItem audioItem = null;
				Playlist localPlaylist = playlist;
				if (localPlaylist != null) {
					audioItem = localPlaylist.getItem(id);   
				}
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", 
	        					null, 
	        					Radio177867.this.getApplicationContext(),
	        					AudioCacheService.class);

						intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			}
			
			default: {
				result = super.onContextItemSelected(item);
				break;
			}
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}	
}
