/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView, and sends play, pause, stop, next and previous commands as intents
 * to a bound AudioService, whose local broadcasts it mirrors back into the controls. Loading,
 * expanding and saving the playlist are left to Radio177876_PlaylistManager, whose LOADED and
 * EXPANDED broadcasts swap a new playlist into both the activity and the service. onStart binds
 * the service and registers three receivers; onStop saves the playlist, unbinds and unregisters,
 * so live UI updates happen only between those calls. Row context menus add ringtone, notification
 * and alarm setting behind a permission chain, sharing, track information dialogs filled by
 * background tasks, and cache actions sent to AudioCacheService.
 */
package com.elnovan.tokyo;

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
 * The activity is its own click listener for the control buttons and implements the
 * PlaylistAdapter row-click and context-menu callbacks; refreshPlaylistAdapter hands it to the
 * adapter, so user commands arrive through onClick, onItemClick and onContextItemSelected.
 */
public class Radio177876 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 marks the value as unset; onCreate then fills it from AppUtils.getStationId, and it is
	 * passed to AppUtils.getAppName when fallback share text is built.
	 */
	int accentColor = -1;
	
	// Permission request code (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission.
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	
	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager: onStart
	 * creates and registers one only when it is null, and onStop unregisters and nulls it, so a
	 * second onStart does not register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Defaults to streaming but is overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Null until onCreate builds it or a manager broadcast delivers it; on service connect it may
	 * be replaced by the service's own matching instance so both share one current index.
	 */
	private Playlist playlist;
	
	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy; binding completes
	 * after onStart returns, so callers check it for null before sending commands.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * bindPending it keeps onStart and playTrackAt from binding a second time.
	 */
	private boolean serviceBound;
	
	/**
	 * Set only by cacheServiceConnection; when it is null, delete and download actions fall back
	 * to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingCacheTask;
	/**
	 * Cancelled and cleared in onStop so no sync keeps running while the screen is hidden.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Looked up lazily by setTrackTitle, setTimeText and the receiver; onStop nulls trackTitleView
	 * and seekBar so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Found in onCreate before any click or broadcast can arrive; later code calls getAdapter on
	 * it directly.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the track info dialog, kept across recreation and applied by a posted
	 * scrollTo; reset to 0 whenever new information is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text for the track information dialog; onPrepareDialog hides any section whose value is null
	 * or empty, and all six survive recreation through the instance state bundle.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Item whose information is being fetched while dialog 3 is up; saved as a parcelable so a
	 * recreated activity can prepare dialog 3 for it again, and cleared when results arrive or the
	 * progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the html passed to the remote lookup's onError for codes -1 and -3; isNewHtmlContent
	 * compares a stream url against it. Being volatile, a write from any thread is seen by the
	 * next read.
	 */
	volatile String lastHtml;

	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, or -1 for none; it is
	 * consumed once, by service connection or refreshPlaylistAdapter, whichever runs first with
	 * both playlist and service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Tint for the controls and titles; applyThemeColors replaces this starting value from the
	 * toolbar theme or the swatch colour.
	 */
	private int primaryColor = -536870913;
	/**
	 * Computed in applyThemeColors from the toolbar theme's accent, starting from primaryColor.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the music controls, taken from the swatch accent in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	
	/**
	 * Raised when bindService is called and lowered in onStop; it keeps onStart from binding again
	 * before onServiceConnected has set serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * True on a fresh launch not opened from a notification; the first track then plays once
	 * playlist and service are both ready, provided the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers a request to show refresh progress before the options menu exists;
	 * onCreateOptionsMenu applies it, and it survives recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Feature switches for the row context menu; each one both adds its menu entry and guards the
	 * matching handler.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True when Playlist.isExpandable reports the track resource arrays as expandable; such
	 * playlists are loaded, expanded and saved through the playlist manager instead of being built
	 * in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean retainingConfig;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible toast
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle; kept even while the title view is absent, and saved in the
	 * instance state.
	 */
	private String statusText;
	/**
	 * Built with the no-argument constructor during construction, so it posts to the main thread's
	 * looper; dialog updates after info lookups go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Visibility the next blink tick applies; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Flashes the elapsed time while paused: every tick shows or hides timeCurrentView and flips
	 * blinkVisible. Only the Paused state starts it, and each stop is followed by forcing the view
	 * visible so it is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
        @Override
        public void run() {
        	if (timeCurrentView != null) {	
        		timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); 
				blinkVisible = !blinkVisible;
        	}
        }
    });
	
	
	private static boolean enabled = true;
	/**
	 * True while dialog 2 is on screen; its OK button and cancel clear it, and a restored true
	 * value makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Static helper used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	
	private Runnable progressRunnable = new Runnable() {
		
	    // Updates the seek bar and elapsed time every second while playing.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00 instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The runnable reposts itself one second later only while the service reports
					// playing, so the loop ends by itself after pause or stop; updateNowPlayingUi
					// starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsThenSetRingtone. The grant is checked again on return: if given, the
		// storage step continues with the remembered type and position; if not, both pending
		// values are cleared.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 &&
							pendingItemId != -1) {
						requestStorageThenSetRingtone(pendingRingtoneType, pendingItemId);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
			break;
		}

		// Always delegated so the base activity sees every result, code 50 included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Transport commands are not run in place: each builds an
	 * intent whose action string comes from the bound service and sends it with startService, so
	 * they do nothing until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						
						// The service gets this playlist and player type 3 before the play intent,
						// so playback starts on this list at its current index, or at 0 without a
						// playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						intent = new Intent(audioService.getPlayAction(),
								null, Radio177876.this, audioService.getClass());
						
						intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
		        	if (audioService != null) {
	        			intent = new Intent(audioService.getPauseAction(), null,
	        					Radio177876.this, audioService.getClass());
	        			startService(intent);
		        	}
		        	break;
				}
		        case R.id.stop: {
		        	if (audioService != null) {
	        			intent = new Intent(audioService.getStopAction(), null,
	        					Radio177876.this, audioService.getClass());
	        			startService(intent);
		        	}
		        	break;
		        }
				case R.id.prev: {
					// When the service is already playing this list, previous and next are left to
					// it; otherwise the local playlist moves its index and the adapter rebinds so
					// the rows follow the new current track.
					if (isPlayingThisPlaylist()) {
						intent = new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Allow skipping through tracks while stopped
						playlist.previous();
						RecyclerView.Adapter detachedAdapter = recyclerView.getAdapter();
						if (detachedAdapter != null) {
							detachedAdapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Allow skipping through tracks while stopped
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter detachedAdapter = recyclerView.getAdapter();
						if (detachedAdapter != null) {
							detachedAdapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				// Toggles between the two shuffle modes and toasts the new state; setPlaylistMode
				// also stores the choice in preferences.
				case R.id.indicator_shuffle: {
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
					// playlist the current mode counts as OFF, so the first press picks ONE_TRACK.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position plays that row.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and its item id carries the row position, which
	 * onContextItemSelected reads back. An invalid position gets no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhone, which is true when there is no telephony
			// manager or its phone type is not NONE.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Group id selects the action and item id holds the row position written when the menu was
	 * built; -1 or an unknown group goes to the base class. Groups 11 to 19 cover download,
	 * cancel, stream, play, pause, stop, reset and cached-file delete, served whenever a menu
	 * carries them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			boolean notify = false;
			AudioItem audioItem = null;
			int groupId = item.getGroupId();
		    switch (groupId) {
		    	case 1: {
		    		// Set as ringtone
		    		if (ringtoneEnabled) {
			    		// Without the system write-settings grant the settings screen is asked for
			    		// first; with it, the storage permission step runs before
			    		// SetRingtoneService is started.
			    		if (canWriteSettings()) {
			    			requestStorageThenSetRingtone(1, position);
			    		} else {
			    			requestWriteSettingsThenSetRingtone(1, position);
			    		}
		    		}
		    		break;
		    	}
		    	case 2: {
		    		// Set as notification sound
		    		if (notificationEnabled) {
			    		if (canWriteSettings()) {
			    			requestStorageThenSetRingtone(2, position);
			    		} else {
			    			requestWriteSettingsThenSetRingtone(2, position);
			    		}
		    		}
		    		break;
		    	}
		    	case 3: {
		    		// Set as alarm sound
		    		if (alarmEnabled) {
			    		if (canWriteSettings()) {
			    			requestStorageThenSetRingtone(3, position);
			    		} else {
			    			requestWriteSettingsThenSetRingtone(3, position);
			    		}
		    		}
		    		break;
		    	}
		    	case 4: {
		    		// Share
		    		if (shareEnabled) {
			    		Intent intent = null;
			    		if (playlist != null) {
			    			audioItem = playlist.getItem(position);
			    			if (audioItem != null) {
				    			String text = buildNowPlayingText(audioItem);
				    			if (text.length() == 0) {
				    				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				    			}
				                intent = new Intent(android.content.Intent.ACTION_SEND);
				                intent.setType("text/plain");
				                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				            } else {
				            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				            }
			    		} else {
							Toast toast;
							toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();	    			
			    		}
			            if (intent != null) {
			                startActivity(intent);
			            }
		    		}
		    		break;
		    	}
		    	case 6: {
		    		// Track information
		    		if (playlist != null) {
		    			audioItem = playlist.getItem(position);
		    			if (audioItem != null) {
		    				// Remembers the item and opens progress dialog 3; its onPrepareDialog
		    				// starts the lookup, which later swaps in dialog 2.
		    				pendingItem = audioItem;
							showDialog(3);
		    			}
		    		}
		    		break;
		    	}
		    	case 19: {
		    		// Delete cached file
		    		if (playlist != null) {
		    			audioItem = playlist.getItem(position);
		    			if (audioItem != null) {
		    				// A bound cache service is called directly; otherwise the same request
		    				// goes out as a DELETE intent naming the item's uri.
		    				if (audioCacheService != null) {
		    					audioCacheService.deleteCachedFile(audioItem.uri);
		    				} else {
		    					Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE",
		    							null, this.getApplicationContext(), AudioCacheService.class);
		    					intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
		    					startService(intent);
		    				}
		    			}
		    		}
		    		break;
		    	}
		    	case 13: {
		    		// Cancel downloading
		    		if (playlist != null && audioCacheService != null) {
		    			audioItem = playlist.getItem(position);
		    			if (audioItem != null) {
		    				audioCacheService.cancelDownload(audioItem.uri);
		    			}
		    		}
		    		break;
		    	}
		    	case 11: {
		    		// Download, then play when done
		    		if (playlist != null) {
		    			audioItem = playlist.getItem(position);
		    			if (audioItem != null &&
		    					audioItem.isDownloadable()) {
				    		// Live streams are not downloaded, even when the item reports itself
				    		// downloadable.
				    		if (!audioItem.type.isLiveStream()) {
						    	// A fresh id is the PendingIntent request code, so this play
						    	// intent does not replace one made for an earlier download.
						    	int notificationId = IdGenerator.next();
						    	
						    	Playlist currentPlaylist = playlist;
						    	String currentTitle = audioItem.title;
						    	
								// Play intent fired once the download finishes. It carries what
								// AudioService needs to rebuild this playlist without the
								// activity: track index, player type 3, playlist id, manager
								// prefix, title when non-empty, and a pending intent that loads
								// Radio177876_playlist.json.
								Intent playIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
		
				    			// Specific track
					    		playIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
					    		playIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
					    		if (currentPlaylist != null) {
					    			playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", currentPlaylist.id);
					    		}
					    		playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX",
					    				Radio177876_PlaylistManager.getPrefix());
					    		if (currentTitle != null && !currentTitle.isEmpty()) {
					    			playIntent.putExtra("com.elnovan.tokyo.extra.TITLE", currentTitle);
					    		}
		
					    		Intent loadPlaylistIntent = Radio177876_PlaylistManager.buildLoadIntent(this, 
					    				"Radio177876_playlist.json");
					    		PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
					    				IdGenerator.next(), loadPlaylistIntent, 0);
					    		playIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);
								
					    		PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
					    		
								// A null pending intent toasts the audio service error instead of
								// starting a download.
								if (pendingPlayIntent != null) {
									if (audioCacheService != null) {
								        // The direct call passes false, true and the pending play
								        // intent after the uri; the intent fallback below sets
								        // AUTOPLAY true with the same pending intent.
								        audioCacheService.download(
												audioItem.uri,
								        		false,
								        		true,
								        		pendingPlayIntent);
									} else {
										Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
										intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(intent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast toast;
									toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
				    		}
		    			}
		    		}
		    		break;
		    	}
		    	case 12: {
		    		// Download
		    		if (playlist != null) {
		    			audioItem = playlist.getItem(position);
		    			if (audioItem != null &&
		    					audioItem.isDownloadable()) {
				    		if (!audioItem.type.isLiveStream()) {
				    			// Plain download without playback afterwards; the fallback intent
				    			// sets AUTOPLAY false.
				    			if (audioCacheService != null) {
				    				audioCacheService.downloadFile(audioItem.uri);
				    			} else {
									Intent intent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.elnovan.tokyo.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", false);
									startService(intent);
				    			}
				    		}
		    			}
		    		}
		    		break;
		    	}
		    	case 14: {
		    		// Stream
		    		playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
		    		break;
		    	}
		    	case 15: {
		    		// Play
		    		playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
		    		break;
		    	}
		    	case 16: {
		    		// Pause
		    		if (audioService != null) {
		    			if (playlist != null) {
		    				// Pause, stop and reset act only when the service is playing this
		    				// playlist and the row is its current track, so a menu opened on
		    				// another row cannot act on the playing one.
		    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    					audioService.playerType = 3;
		    					audioService.setAutoPlay(false);
			    				Intent intent = new Intent(audioService.getPauseAction(), null,
			    						Radio177876.this, audioService.getClass());
								startService(intent);
		    				}
		    			}
		    		}
		    		break;
		    	}
		    	case 17: {
		    		// Stop
		    		if (audioService != null) {
		    			if (playlist != null) {
		    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    					audioService.playerType = 3;
		    					audioService.setAutoPlay(false);
			    				Intent intent = new Intent(audioService.getStopAction(), null,
			    						Radio177876.this, audioService.getClass());
								startService(intent);
		    				}
		    			}
		    		}
		    		break;
		    	} 
		    	case 18: {
		    		// Reset playback progress
		    		if (audioService != null) {
		    			if (playlist != null) {
		    				// The current row resets the service and zeroes its stored progress
		    				// when the cache service is bound; any other row only has its stored
		    				// progress zeroed, and only with a bound cache service.
		    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    					audioService.playerType = 3;
		    					audioService.setAutoPlay(false);
		    					audioService.reset();
		    					if (audioCacheService != null) {
		    						audioCacheService.setItemProgress(playlist.getUri(position), 0);
		    					}
								notify = true;
		    				} else if (audioCacheService != null) {
		    					audioCacheService.setItemProgress(playlist.getUri(position), 0);
		    					notify = true;
		    				}
		    				// Rows rebind only when something was reset.
		    				if (notify) {
								RecyclerView.Adapter detachedAdapter = recyclerView.getAdapter();
								if (detachedAdapter != null) {
									detachedAdapter.notifyDataSetChanged();
								}
		    				}
		    			}
		    		}
		    		break;
		    	}
		    	
		    	default: {
		    		// Unknown groups return the base class's answer; handled groups return true.
		    		return super.onContextItemSelected(item);
		    	}
		    }
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the view, restores saved dialog and refresh state, then obtains a playlist either by
	 * asking the playlist manager or by building it from resources. Binding and receivers wait for
	 * onStart, so this method never uses AudioService.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio177876_activity_title);

		boolean restoreInfo = false;
		boolean fromNotification = false;

		// The control bar is a ViewStub filled with radio_controls; the stub is hidden when
		// inflation yields nothing.
		ViewStub audioControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlStub != null) {
			audioControlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			audioControlStub.setInflatedId(ViewStub.NO_ID);
			View audioControlView = audioControlStub.inflate();
			if (audioControlView == null) {
				audioControlStub.setVisibility(View.GONE);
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

		// Fixed size lets the RecyclerView skip relayout of itself when its content changes.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getStationId(this);
		}
		
		// A saved pendingItem means a lookup was under way, so restoreInfo is set just as for an
		// open dialog; both make onCreate load the playlist with a zero age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreInfo = true;
			}

			String value = savedInstanceState.getString("TrackInfoTitle");
			if (value != null) {
				trackInfoTitle = value;
			}
			
			value = savedInstanceState.getString("TrackInfoAlbum");
			if (value != null) {
				trackInfoAlbum = value;
			}
			
			value = savedInstanceState.getString("TrackInfoArtist");
			if (value != null) {
				trackInfoArtist = value;
			}
			
			value = savedInstanceState.getString("TrackInfoYear");
			if (value != null) {
				trackInfoYear = value;
			}
			
			value = savedInstanceState.getString("TrackInfoShoutcast");
			if (value != null) {
				trackInfoShoutcast = value;
			}
			
			value = savedInstanceState.getString("TrackInfoDescription");
			if (value != null) {
				trackInfoDescription = value;
			}
			
			// A missing key gives 0, so the dialog opens at its top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);			

			// Restores the title text directly, before any service connection can supply a newer
			// one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start; after recreation it is forced to -1
			// so a rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager neither loading nor expanding, an expandable playlist is loaded from
		// its saved file and a fixed one is built right here; while the manager is busy, its later
		// broadcast delivers the playlist instead.
		if (!Radio177876_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio177876_track_types,
					R.array.Radio177876_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;

				boolean skipExistingFile = (showingTrackInfo || restoreInfo);

				// 86400000 ms is 24 hours; while track info is open or being restored the age
				// limit drops to 0.
				long maxPlaylistAge = skipExistingFile ? 0 : 86400000L;

				loadPlaylist(maxPlaylistAge);
			} else {
				// The fixed playlist is built from the four resource arrays with shuffle from
				// preferences, repeat OFF and the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio177876/radio_playlist_630050_504518_177876";
				expander = expander.withTracks(
						this,
						R.array.Radio177876_track_files,
						R.array.Radio177876_track_titles,
						R.array.Radio177876_track_descriptions,
						R.array.Radio177876_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager is expanding or loading the playlist
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability here; a recreated activity keeps the
				// restored flags.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio177876_track_types,
						R.array.Radio177876_track_files);
				needRefreshAction = playlistExpandable;
			}
					
			// While the manager is expanding, refresh progress is shown, or queued in
			// refreshPending until the menu exists.
			if (Radio177876_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout AdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, AdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		if (dis != null) {
			rotation = dis.getRotation();
		}

		// -1 means no swatch colour yet, so applyThemeColors takes the tint from the toolbar
		// theme.
		applyThemeColors(-1);
	} 
	
	/**
	 * Two managed dialogs: 2 shows track information and 3 is an indeterminate progress shown
	 * while it is fetched. Content is filled in onPrepareDialog, which runs on each showDialog,
	 * not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track information
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            	showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
			}
			case 3: {
				// Progress while track information is being fetched
	            ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            // Cancelling the progress stops the running lookup and forgets the pending item;
	            // removeDialog drops the instance so the next showDialog(3) builds a new one.
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
	            });
			    break;
			}
			default: {
				dialog = super.onCreateDialog(id);	
				break;
			}
		}
		return dialog;
	}


	/**
	 * Share is pinned to the action bar when showShareAction is set. Refresh is kept only when
	 * needRefreshAction is set, and a refresh queued before the menu existed starts now that
	 * refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Show Share on the ActionBar.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show Refresh on the ActionBar, or remove it if there's no need to refresh.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout AdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, AdLayout);
	}

	@Override
	public void onDestroy() {
		// Stops any lookup and drops the service reference; unbinding already happened in onStop.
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
		// handled starts true and is set false by cases that do nothing, so those fall through to
		// the base class.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh: {
			// Refresh saves the scroll position first, then asks the manager to expand the
			// playlist again from resources.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String text = "";
			// Share text prefers the service's now-playing text plus the current item's uri,
			// separated by a space; without a service track it uses the playlist's current item;
			// with neither it names the app.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
	        } else {
	        	if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
	    			text = buildNowPlayingText(playlist.getCurrentItem());
	        	}
	        }
			
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
	        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	        startActivity(intent); 
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items need a playlist; without one they fall through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			// Shuffle items work without a playlist because the choice is still stored in
			// preferences.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		}
		case R.id.stop: {
        	if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null,
    					Radio177876.this, audioService.getClass());
    			startService(intent);
        	}
			break;
		}
		default: {
			handled = false;
		}			
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Every time the screen leaves the foreground, saveListState writes scroll position, current
	 * track and playback state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the lookup that will
	 * produce them. As this runs on each showDialog, a restored dialog 3 starts a new fetch for
	 * the restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(R.string.track_has_no_title);
						}
					}
					
					// Each section below follows one pattern: with a non-empty value the heading,
					// divider and text are shown and the text filled; otherwise all three are
					// GONE.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
						
							// The stored offset is applied in a posted runnable so it runs after
							// this layout pass has measured the new description.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView  != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {						
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Copied to a final local so the anonymous listeners can keep it.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams go to RemoteTrackInfoTask unless isNewHtmlContent finds the url
					// equal to lastHtml, in which case the dialog opens at once with empty stats.
					if (item.type.isLiveStream()) {
						if (isNewHtmlContent(item.uri)) {
							pendingItem = item;
							RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
			        			// The listener keeps its own item, which setItem can replace
			        			// before results arrive.
			        			AudioItem audioItem = item;
								public void publishProgress(StreamStats stats) {
								}

								public void setWrapperTask(TrackInfoTask wrapperTask) {
									trackInfoTask = wrapperTask;
								}

								public void setItem(AudioItem item) {
									audioItem = item;
								}

								@Override
								public void onResult(StreamStats stats) {
									showTrackInfo(audioItem, stats);
								}

								@Override
								public void onError(String html, int code) {
									// A page without statistics (-1) or an error status (-3) is
									// not asked for again.
									if (code == -3 || code == -1) {
										lastHtml = html;
									}
								}
							};
			        		// Stored before execute so the progress dialog's cancel listener can
			        		// stop it.
			        		RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
			        		trackInfoTask = infoTask;
			        		infoTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamStats.empty());
						}
					} else {
						// Local file: no need to check the html since the file does not change during runtime.
						
						pendingItem = item;
						// Used for both asset and plain-file items: it closes the progress dialog
						// and shows dialog 2 with artist, album and year from TrackInfo, or empty
						// strings when info is null.
						TrackInfoCallback listener = new TrackInfoCallback() {
		        			AudioItem audioItem = item;

							public void publishProgress(StreamStats stats) {
							}

							public void setWrapperTask(TrackInfoTask wrapperTask) {
								trackInfoTask = wrapperTask;
							}
							
							public void setItem(AudioItem item) {
								audioItem = item;
							}

							@Override
							public void onTrackInfo(TrackInfo info) {
								// The file's tags are shown with the item's own title and
								// description; without tags they stay empty.
								removeDialog(3);
								trackInfoTask = null;
								trackInfoTitle = audioItem.title;
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								pendingItem = null;
								showDialog(2);
							}
						};

						// Assets are opened by path: playlist folder, a slash, then the item uri,
						// or the uri alone when the folder is null or empty. Example: folder f and
						// uri a.mp3 open f/a.mp3.
						if (item.isAsset()) {
				    		AssetInfoTask infoTask = new AssetInfoTask(listener);
				    		trackInfoTask = infoTask;
				    		AssetFileDescriptor afd = null;
				    		boolean showError = false;
				    		try {
				    			String path;
				    			String filename = item.uri;
				    			String folder = playlist.folder;
				    			
				    			if (folder != null && !"".equals(folder)) {
				    				path = folder + "/" + filename;
				    			} else {
				    				path = filename;
				    			}
				    			
								afd = getAssets().openFd(path);
				    			infoTask.execute(afd); 
							} catch (IOException e) {
								showError = true;
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;								
							}
				    		if (showError) {
				                if (handler != null) {
				                	handler.post(new Runnable(){
				                		@Override
				                		public void run() {
				                			showTrackInfo(item, StreamStats.empty());
				                		}
				                	});
				                }
				    		}
						} else {
							// Any other non-stream item is passed by uri to StreamInfoTask.
							StreamInfoTask infoTask = new StreamInfoTask(listener);
			        		trackInfoTask = infoTask;
				    		infoTask.execute(item.uri);
			    		}
					}
				} else {
	                // With no pending item the progress dialog is removed through the handler,
	                // after this prepare call has returned.
	                if (handler != null) {
	                	handler.post(new Runnable(){
	                		@Override
	                		public void run() {
	                			removeDialog(3);
	                		}
	                	});
	                }
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestStorageThenSetRingtone and map to ringtone types
	 * 1, 2 and 4; only a granted first result sets anything.
	 */
	@Override
	public void onRequestPermissionsResult(
	        int requestCode,
	        String permissions[],
	        int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
	    			setRingtone(pendingItemId, 1);
	    		}
	            break;
	        }
	        case 2: {
	            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
	    			setRingtone(pendingItemId, 2);
	    		}
	            break;
	        }
	        case 3: {
	            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
	    			setRingtone(pendingItemId, 4);
	    		}
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
	    }
	    // The pending type and position are cleared whatever the result, even for codes passed to
	    // the base class.
	    pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-driven playlists, returning to the screen refreshes ads, then re-expands if
		// the manager last expanded, or reloads with the 24-hour limit if it last saved; other
		// statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio177876_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys written here are the ones onCreate reads back. pendingItem is written only when
	 * non-null, so its absence tells onCreate that no lookup was under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		AudioItem item = pendingItem;
		if (item != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		}
		
		savedInstanceState.putString("LastBad7Html", lastHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the dialog is showing; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =  trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);	
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	

	/**
	 * Binds AudioService, registers the three local receivers, then refreshes the now-playing UI
	 * from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindIntent = new Intent("com.elnovan.tokyo.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elnovan.tokyo.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
	    	}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	    	}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
	    	}
		}
		// audioService keeps its last value across onStop, so after a restart this refreshes from
		// that reference before the new binding connects; on a first start it is still null and
		// nothing happens.
		updateNowPlayingUi();
	}
	

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio177876_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindPending counts too, so a binding that has not connected yet is still released.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the next start looks the views up again; a null trackTitleView also lets
		// updateNowPlayingUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Refresh progress does not outlive the visible screen.
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int accentColor, int primaryTextColor) {
		// An accent of -1 leaves the control bar background alone; the text colour is applied
		// either way.
		if (accentColor != -1) {
			toolbarColor = accentColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Connecting stores the service, reconciles the playlist in both directions and runs any
	 * pending auto-play, with the same rules as refreshPlaylistAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        // The reference from serviceReference.get() is checked for null below before it is
	        // used.
	        audioService = (AudioService) binder.serviceReference.get();
	        serviceBound = true;
	        updateNowPlayingUi();

	        if (audioService != null) {
		        // When this list is already paused as the service connects, the blinker is started
		        // so the screen matches the service.
		        if (isPlayingThisPlaylist()) {
		    		// If this list is already paused when the service connects, the blinker is
		    		// started to match.
		    		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            			if (blinker != null) {
            				blinker.start();
            			}
		    		}
		        }
	        }

	        if (playlist != null &&
	        		audioService != null) {
	        	// propagate playlist that was loaded or expanded.
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service with no playlist, or an empty one, receives this activity's list
	        	// without autoplay.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
					audioService.setAutoPlay(false);
	        	} else if (playlist.matches(servicePlaylist)) {
	        		playlist = servicePlaylist;
	        		audioService.playerType = 3;
					audioService.setAutoPlay(false);
	        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.setPlaylist(servicePlaylist);
	        		}
	        	}
	        
				// notYetLoaded is computed after the sync above, so it is false whenever the
				// service was just given this list or already held it. idle means stopped, or
				// paused on another list. Example: a service paused on this same list gives idle
				// false, so its paused track is not replaced.
				boolean notYetLoaded = !playlist.matches(audioService.getPlaylist());
				boolean idle = audioService.isStopped() || (audioService.isPaused() && notYetLoaded);
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	serviceBound = false;
	    }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceReference.get();
	        cacheBound = true;
	        // The cache service is pointed at audio_cache.dat and then mergeAndDelete is called
	        // with Radio177876_cache.dat.
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.mergeAndDelete("Radio177876_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheBound = false;
	    	pendingCacheTask = null;
	    }
	};
	

	/**
	 * A primaryTextColor of -1 takes the tint from the toolbar theme; any other value is used
	 * directly. Play, pause and stop icons are tinted with SRC_IN, so only their shape shows the
	 * colour, and the title and time text take the same colour.
	 */
	private void applyThemeColors(int primaryTextColor) {
		if (primaryTextColor == -1) {
			Context context = this;
			int toolbarThemeId = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);				
			if (toolbarThemeId != 0) {
				Context themeStyle = ThemeUtils.getThemedContext(context, toolbarThemeId);
				primaryColor = ThemeUtils.getToolbarColor(themeStyle);
			}
		} else {
			primaryColor = primaryTextColor;
		}

		// secondaryColor starts as primaryColor and is replaced by the theme accent when a toolbar
		// theme exists.
		secondaryColor = primaryColor;
		Context context = this;
		int toolbarThemeId = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);				
		if (toolbarThemeId != 0) {
			Context themeStyle = ThemeUtils.getThemedContext(context, toolbarThemeId);
			secondaryColor = ThemeUtils.getAccentColor(themeStyle, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the ringtone right away when storage may be written, otherwise asks for the permission first.
	private void requestStorageThenSetRingtone(int requestCode, int position) {
		pendingRingtoneType = requestCode;
		pendingItemId = position;
		// With storage permission already granted the ringtone is set at once; otherwise a
		// rationale dialog or the system prompt is shown, and onRequestPermissionsResult finishes
		// with the same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRingtoneType as request code,
										// which still equals the requestCode that opened this
										// dialog.
										ActivityCompat.requestPermissions(Radio177876.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request code 3, the alarm, becomes ringtone type 4 here, matching getRingtoneTypeName;
		// any other code does nothing.
		switch (requestCode) {
			case 1:
				setRingtone(position, 1);
				break;
			case 2:
				setRingtone(position, 2);
				break;
			case 3:
				setRingtone(position, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	/**
	 * Opens a confirm dialog; OK starts the system write-settings screen for this package with
	 * request code 50, and onActivityResult carries on. The negative button or a cancel clears the
	 * pending values.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, int position) {
		pendingRingtoneType = requestCode;
		pendingItemId = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.elnovan.tokyo"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
	}

	// ringtoneType: 1 ringtone, 2 notification sound, 4 alarm sound.
	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order and each failure toasts and returns: external storage mounted,
		// playlist present, valid position, not a live stream, and a phone for type 1. Only then
		// does SetRingtoneService receive the item, the playlist folder and the type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhone() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps types 1, 2 and 4 to their names; any other value throws IllegalArgumentException, for
	 * example 3 gives the message Invalid type: 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the answer there is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhone() {
		// With no telephony manager the device is still treated as a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	private void loadPlaylist(long maxPlaylistAge) {
    	// The manager gets the file name and the age limit in milliseconds; its answer comes back
    	// to PlaylistManagerReceiver, where NOT_LOADED triggers an expansion.
    	Intent intent = new Intent("com.elnovan.tokyo.Radio177876.PlaylistManager.action.LOAD",
    			null, this, Radio177876_PlaylistManager.class);
    	intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177876_playlist.json");
    	intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}
	
	
	/**
	 * The dialog work is posted to handler, so it runs on the main thread whichever thread calls
	 * this. The task and pending item are cleared at once; the runnable removes the progress,
	 * rebuilds the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, StreamStats stats) {
		final AudioItem trackItem = item;
		final StreamStats streamStats = stats;

		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// Stats count as missing when null or the very object StreamStats.empty()
					// returns, compared by reference.
					if (streamStats != null && streamStats != StreamStats.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is placed below the item title after two line
						// separators; example: item Radio and song Tune give Radio, a blank line,
						// then Tune.
						if (streamStats.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + newline + newline + streamStats.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, each from a format string.
						shoutcastInfo = getString(streamStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners,
										streamStats.currentListeners,
										streamStats.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newline +
								getString(R.string.metadata_bitrate, streamStats.bitrate);
					} else {
						shoutcastInfo = "";
						trackInfoTitle = trackItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtmlContent(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; back or
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

	    Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok_button, clickListener)
        .setNegativeButton(R.string.cancel_button, clickListener)
        .setOnCancelListener(cancelListener)
        .create();

	    dialog.show();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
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
	 * The mode goes to the activity's playlist, the service's playlist when one exists, and
	 * preferences, so playlists built later start with it through getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat is set through the service, on the local playlist and in preferences. Playlists built
	 * in onCreate and expandPlaylist start with repeat OFF, while the manager receivers carry the
	 * mode over from the previous playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A stored preference wins; without one the playlist's mode, then the service's, then
	 * SEQUENTIAL. The stored text must be a ShuffleMode name, as valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
	private void setAudioServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service already holds the activity's own playlist object, its index is
				// not remapped. Otherwise the service's list must match the new one, or the
				// service is left untouched.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's current index is kept when it still points at the
					// service's current item; otherwise that item is looked up in the new list
					// with indexOf, then indexOfUri. Example: the item moved from row 2 to row 5,
					// so row 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file where the
	 * service maps that path.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	
	/**
	 * Builds title, then artist, album and year in parentheses with empty parts left out, then the
	 * uri, and wraps it in listening_to. Example: title Song, artist A, no album, year 1999, uri u
	 * gives Song (A, 1999) u. Without a title only the uri is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = item.title;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
			    			text += ", " + album;
						}
						if (hasYear) {
			    			text += ", " + year;
						}	    		
			    	} else if (hasAlbum) {
			    		text += album;

						if (hasYear) {
			    			text += ", " + year;
						}	    		
			    	} else if (hasYear) {
			    		text += year;
			    	}
					text += ")";
				}
			
			    if (item.hasUri()) {
	    			if (text.length() > 0) {
	    				text += " ";
	    			}
	        	    text += item.uri;
			    }
			} else if (item.uri != null && item.uri.length() > 0) {
        	    text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True when url is non-null and differs from lastHtml; a null url gives false.
	 */
	private boolean isNewHtmlContent(String url) {
        boolean updateNeeded = false;
		if (url != null &&
				!url.equals(lastHtml)) {
			updateNeeded = true;
		}
		return updateNeeded;
	}

	/**
	 * Both ringtone result broadcasts are received but leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls: state changes toggle buttons, blinker and
	 * seek bar, position updates set the time, and text changes or errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;  // not the one we're playing 
			}
			String playerStateString;
			int position;
			if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
				playerStateString = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
				intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
		    	// The STATE extra must be a PlaybackState constant name; valueOf throws for null
		    	// or unknown text.
		    	AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateString);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Preparing, Playing and Stopped stop the blinker; only Paused starts it.
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
						}
						
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
	                	setTimeText("0:00");
						break;
					}
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

				    	if (blinker != null && timeCurrentView != null) {
							blinker.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
			        	if (blinker != null) {
	    					blinker.start();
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
						updatePlayPauseButtons(false);
			        	if (blinker != null && timeCurrentView != null) {
							blinker.stop();
			    			timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Rows rebind after any state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when absent.
				if (seekBar != null) {
					position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, new text is blanked instead, unless
				// the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}	
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive (Context context, Intent intent) {
		}	
	}

	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's current
	 * playlist, keeping the old repeat mode and the stored shuffle mode; NOT_LOADED starts an
	 * expansion; an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive (Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
 			Playlist.ShuffleMode shuffleMode;
 			boolean shouldPlay;
 			String action;
			
			action = intent.getAction();
			
			if ("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous one: true when the service has no list or held the old one.
				shouldPlay = audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio177876_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {			
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAudioServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Save the playlist
					savePlaylist();

					// shouldPlay only hands the list and player type to the service again; no play
					// command is sent.
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

				    if (audioService != null) {
				        if (isPlayingThisPlaylist()) {
				    		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            			if (blinker != null) {
		            				blinker.start();
		            			}
				    		}
				        }
				    }
				}
			} else if ("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources, which also shows refresh
				// progress.
				expandPlaylist();
	       	} else if ("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				shouldPlay = audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio177876_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {			
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAudioServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress ends even when no playlist came back.
				hideRefreshAction();
			} else if ("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elnovan.tokyo.Radio177876.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since every step reads the playlist and both services
		 * through it.
		 */
		Radio177876 activity;

		/**
		 * Walks every playlist item: pinned entries whose file is gone are unpinned, DOWNLOADED
		 * ones are pinned if the file exists or reset to NONE, QUEUED ones are downloaded when the
		 * network allows, and stale PLAYING or STREAMING marks become STOPPED. The current item
		 * then gets STREAMING, PLAYING or PAUSED from the service. Returns whether anything
		 * changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network are checked once before the loop, not per item.
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Without this list in the service, comparisons run against AudioItem.empty().
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every step so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A pin is kept only while storage is mounted and the cached file is
							// present.
							if (cacheItem.pinned) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemPinned(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemPinned(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// QUEUED items are downloaded when the network is available, except
							// live streams and items that are not downloadable.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (playingThisPlaylist && isCurrent) {
							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newStatus = CacheItem.CacheState.STREAMING;
								} else {
									newStatus = CacheItem.CacheState.PLAYING;
								}
							} else {
								// A current item that is neither playing nor paused keeps its
								// status.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, newStatus);
							changed = true;
						}
					}
				} else {
					// Without a service only pin and file checks run; playback marks are left
					// alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemPinned(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemPinned(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows rebind only if something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	
	/**
	 * Expands the refresh item's action view as a progress sign; before the menu exists the
	 * request waits in refreshPending.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;		
	}
	
	/**
	 * The playlist is placed with setCurrentPlaylist before the SAVE intent naming
	 * Radio177876_playlist.json is sent.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.elnovan.tokyo.Radio177876.PlaylistManager.action.SAVE",
    			null, this, Radio177876_PlaylistManager.class);
    	intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177876_playlist.json");
		Radio177876_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Makes index current in the playlist, then, if the adapter has an item there and the service
	 * is bound, hands the service this list and sends a play intent for that index. Nothing is
	 * sent when either is missing.
	 */
	private void playTrackAt(int index) {
		Intent intent = null;

		boolean handled = false;
		
		if (playlist != null) {
			playlist.setCurrentIndex(index); 
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", index);
			startService(intent);
			handled = true;
		}

		if (handled) {		
			// Nulling the title view makes updateNowPlayingUi rewrite the title from the service.
			trackTitleView = null;

			// When not bound, the play intent is reused to bind, and onServiceConnected fills the
			// UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Refreshes title, elapsed time and play or pause buttons, only while the service plays this
	 * playlist. The title is rewritten only when trackTitleView is null, so callers null it to
	 * force an update; while playing it starts the one-second progress loop.
	 */
	private void updateNowPlayingUi() {
        if (audioService != null) {
        	if (isPlayingThisPlaylist()) {
    			if (audioService.hasTrack()) {
    				if (trackTitleView == null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
    		}
        }
	}
	
	/**
	 * True only with a bound service whose playlist matches this one by id.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing this playlist, play otherwise, so exactly one of the two
		// buttons is visible when both exist.
		boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }    	
        if (playButton != null) {
        	if (visible) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
	    }

        if (pauseButton != null) {
        	if (visible) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so the text survives for
		// instance state and later comparisons.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Places a playlist built with the same path, shuffle mode and id but no track arrays as the
	 * manager's current one, then passes the four resource array ids and asks for a save after
	 * expanding. The EXPANDED broadcast later delivers the result.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.elnovan.tokyo.Radio177876.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Radio177876_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio177876/radio_playlist_630050_504518_177876";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		
		Radio177876_PlaylistManager.setCurrentPlaylist(expander.build());
		
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177876_track_files);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177876_track_titles);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177876_track_descriptions);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177876_track_types);
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177876_playlist.json");
	    intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService(intent);
		// Shown right after the request so the refresh item spins until EXPANDED or an expansion
		// error hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist; then restores the saved
	 * scroll and runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio177876));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();

		if (playlist != null &&
				audioService != null) {
			// Auto-play fires only when the service is stopped, or is paused on a different
			// playlist. The flags are cleared either way, so only one attempt is made.
			if (autoPlayTrack >= 0) {
				boolean notYetLoaded = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && notYetLoaded)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean notYetLoaded = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && notYetLoaded)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreListScroll() {
		// Reads the row index written by saveListState, defaulting to 0 for the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, and with a playlist its
	 * playback state name and current index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	
	/**
	 * Named, app-wide preferences holding PLAYLIST_MODE and REPEAT_MODE, unlike the per-activity
	 * getPreferences used for list state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(
				"com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
	}
	

	/**
	 * Returns radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177876_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		
	}

	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent check uses the shared static helper with the material flavour name.
		return parentChecker.isParentReachable(this, "material");
	}

	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
