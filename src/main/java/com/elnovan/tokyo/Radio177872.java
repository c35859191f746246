/*
 * Shows one radio playlist as a list with play, pause and stop controls and drives playback
 * through a bound AudioService. The playlist is either built straight from resource arrays in
 * onCreate or, when those arrays make it expandable, loaded, expanded and saved by the
 * Radio177872_PlaylistManager service, whose broadcasts replace the shared playlist field and pass
 * it on to the audio service. Service state comes back through local broadcasts and the bind
 * callback, which update the title, time label, buttons and rows. The audio binding and all three
 * receivers are set up in onStart and torn down in onStop. Context menu actions cover track info
 * dialogs, sharing, cache downloads and setting a track as ringtone, notification or alarm sound
 * after the needed permissions are granted.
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

public class Radio177872 
extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean useDefaultTheme = true;

    /**
     * Shared by every instance; only used here to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    private int toolbarColor;
    /**
     * Compared with a stream uri by hasNewHtml; when they are equal the remote stats request is
     * skipped and the info dialog opens without stats. It is volatile, so a write from any thread
     * is seen by the next read.
     */
    volatile String lastBadHtml;
	/**
	 * True from the moment the info dialog is filled until its OK or cancel; saved across
	 * recreation so the dialog state can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by onPrepareDialog; a null or empty value hides that section with its heading
	 * and divider.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The info fetch in flight, if any; cancelled from the progress dialog's cancel and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable so that a recreated activity
	 * re-prepares the progress dialog and restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and restored
	 * after recreation.
	 */
	private String statusText;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	
	/**
	 * True only for a fresh launch not started from the notification; consumed once, by the
	 * service connection or by refreshList.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Remembers a request to show the refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the refresh menu item is kept or removed when the options menu is built.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	/**
	 * Whether the track resource arrays describe a list that has to be expanded through the
	 * playlist manager service.
	 */
	private boolean playlistExpandable;
	
	private Playlist playlist;
    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still pending is undone
     * too.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheServiceHolder;
	
	private AudioCacheSyncTask metadataTask;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track position of a ringtone
     * request waiting for a permission; -1 in both means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private Toast toast = null;
	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getStationId, and it is then passed to
	 * AppUtils.getAppName for share texts.
	 */
	int accentColor = -1;
	/**
	 * Defaults stay in place until applyThemeColors reads the toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccent = 0xDFFFFFFF;
    
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; read only when
     * there is no saved state so recreation does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity syncs its controls, starts blinking for a paused track, shares
     * its playlist with the service, and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            
            syncPlayerUi();
            
            // A paused track makes the time label blink.
            if (audioService != null && isPlayingThisPlaylist()) {
            	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            		if (blinker != null) {
            			blinker.start();
            		}
            	}
            }

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
	            // When the service holds no tracks it takes this list without autoplay. When it
	            // already holds a matching list, the activity adopts the service's instance, so
	            // both share one current index and state, and the adapter is pointed at it.
	            if (p == null || p.size() == 0) {
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
					audioService.setAutoPlay(false);
	            }
	            else if (playlist.matches(p)) {
	            	playlist = p;
	            	audioService.playerType = 3;
					audioService.setAutoPlay(false);
		            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            if (adapter != null) {
			            adapter.setPlaylist(p);
	            	}
	            }
	            
	            boolean matches = playlist.matches(audioService.getPlaylist());
	            // For example a stopped service may play; a service paused on another list may
	            // play; a service paused on this list, or one that is playing, is left alone so
	            // its track is not restarted.
	            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
	            // An explicit track index wins over the start-at-first-track rule. Both flags are
	            // cleared even when mayPlay is false, so each fires at most once.
	            if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
	            }
	            else if (autoPlayOnStart) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
	            }
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects audio_cache.dat as the current file
     * and calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177872_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Each tick flips the time label's visibility. It is started while a track is paused and
     * stopped, with the label forced visible, on preparing, playing, stopped and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service and reposts itself after 1000 ms only
	 * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
	 * means there is none and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The seek bar is the host when present; otherwise the time label carries
						// the repost.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177872_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		// audio_main holds the music_controls stub and the recycler looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
		// writing is now allowed, the stored ringtone request is resumed; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play hands this list to the service and starts it at the list's current index. Previous and
	 * next are delegated to the service only when it holds this list; otherwise they just move the
	 * local current index and redraw the rows.
	 */
	@Override
    public void onClick(View view) {
		if (view != null) {
	        int id = view.getId();
	        if (id == R.id.play) {
	    		if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// With no playlist the index falls back to 0.
	    			intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    		        intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
	    			startService(intent);

	    			getEventName();
	    			getActivityTitleForAnalytics();
	    		}
	        }
	        else if (id == R.id.pause) {
	    		if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	        }
	        else if (id == R.id.stop) {
	    		if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	        }
	        else if (id == R.id.prev) {
	    		if (isPlayingThisPlaylist()) {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    		else if (playlist != null) {
	        		playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
	    		}
	    		else {
	           		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        }
	        else if (id == R.id.next) {
	    		if (isPlayingThisPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    		else if (playlist != null) {
	        		playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
	    		}
	    		else {
	           		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        }
	        else if (id == R.id.indicator_shuffle) {
	    		// Toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL is
	    		// switched to SEQUENTIAL.
	    		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	        }
	        else if (id == R.id.indicator_repeat) {
	    		// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the
	    		// cycle starts from OFF, so the next mode is ONE_TRACK.
	    		Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    		switch (mode) {
	    		case OFF:
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
	        }
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Menu item ids carry the track position and group ids carry the action, as
		// onCreateItemContextMenu sets them. An id of -1 goes straight to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			// Below API 23 canWriteSettings is always true, so the request goes straight to
			// handleRingtoneRequest, which still checks storage permission. Otherwise the code and
			// position are stored and the user is sent to the system settings screen first, with
			// onActivityResult resuming the request.
			case 1: // set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // share track
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = buildNowPlayingText(item);
							// Fallback text names the app when no track text can be built.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
				   		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
				    }
				}
				break;
			case 6: // show track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Storing the item before showDialog matters: onPrepareDialog reads
						// pendingItem to start the fetch.
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// The cache service gets a PendingIntent for a PLAY of this position on this playlist,
			// which it can fire once the download is done. The PLAY intent also carries a
			// PendingIntent for a playlist manager LOAD of the saved JSON file. Request codes come
			// from IdGenerator.next; Android treats PendingIntents with different request codes as
			// separate, while equal ones with flags 0 reuse the existing one.
			case 11: // download track to cache and play it
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						String title = item.title;
						
						Intent audioIntent = new Intent("com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_ID", playlist.id);
						}
						audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177872_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.elnovan.tokyo.extra.TITLE", title);
						}
						
						Intent loadIntent = Radio177872_PlaylistManager.newLoadIntent(this, "Radio177872_playlist.json");
						audioIntent.putExtra("com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						
		    			if (autoplayIntent != null) {
		    				// A bound cache service is called directly; without it the same
		    				// request goes out as a DOWNLOAD intent with the uri, the autoplay
		    				// flag and the PendingIntent. Cases 12 and 19 follow the same pattern.
		    				if (audioCacheService != null) {
		    					audioCacheService.download(item.uri, false, true, autoplayIntent);
		    				}
		    				else {
				    			Intent cacheIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    		cacheIntent.putExtra("com.elnovan.tokyo.extra.FROM_URI", item.uri);
					    		cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY", true);
					    		cacheIntent.putExtra("com.elnovan.tokyo.extra.AUTOPLAY_INTENT", autoplayIntent);
					    		startService(cacheIntent);
		        			}
		    				getEventName();
		    				getActivityTitleForAnalytics();
		    			}
		    			else {
				       		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
					}
				}
				break;
			case 12: // download track to cache in background only
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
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
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			// Groups 14 and 15 both play the track.
			case 15: // play track
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause track
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop act only when the service holds this list and the
						// position is its current track.
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
					            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    			startService(intent);
							}
						}
					}
				}
				break;
			case 17: // stop track
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
					            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    			startService(intent);
							}
						}
					}
				}
				break;
			// For this list's current track in the service, playback is reset and the cached
			// progress is set to 0. Any other track only has its cached progress cleared, which
			// needs the cache service. Nothing happens without the audio service, and rows are
			// redrawn only when something changed.
			case 18: // clear progress
				boolean changed = false;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								changed = true;
							}
						}
					    if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
				            if (adapter != null) {
				            	adapter.notifyDataSetChanged();
				            }
					    }
					}
				}
				break;
			case 19: // delete download from cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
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
			// Unknown groups go to the superclass; known groups consume the event even when their
			// feature flag is off.
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
        return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio177872_activity_title);
        
        // The stub is replaced by radio_controls; if inflation returns null, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
        	controls.setLayoutResource(R.layout.radio_controls);
        	// The inflated controls keep the id from their own layout.
        	controls.setInflatedId(View.NO_ID);
        	View view = controls.inflate();
        	if (view == null) {
        		controls.setVisibility(View.GONE);
        	}
        }

        // Buttons are looked up once and route taps to onClick; updatePlayPauseButtons repeats the
        // lookup if they are still null.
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
		recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only filled when not set yet, so an existing value is kept.
		if (accentColor == -1) {
	        accentColor = AppUtils.getStationId(this);
		}
		
		// true while the track info dialog was showing or being fetched before the restart
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item also counts as restoring, even if the dialog flag was false.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	        
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads the autoplay extra; after recreation it stays -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded through the service and a fixed
        // list is built here from the resource arrays and shown at once. While the manager is
        // busy, its result will arrive as a broadcast instead.
        if (!Radio177872_PlaylistManager.isLoadingOrExpanding(this)) {
	        // start expanding playlist if necessary
	        playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio177872_track_types,
					R.array.Radio177872_track_files);
	        if (playlistExpandable) {
	        	needRefresh = true;
	        	// While track info is shown or being restored, the load is asked with a max age of
	        	// 0 rather than 24 hours.
	        	startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L); // force load after 24 hours
	        }
	        else {
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.path = "Radio177872/radio_playlist_630050_504518_177872";
				Playlist.PlaylistExpander resources = expander.withTracks(this, R.array.Radio177872_track_files,
						R.array.Radio177872_track_titles,
						R.array.Radio177872_track_descriptions,
						R.array.Radio177872_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				// The list's id is this activity's class name.
				resources.playlistId = this.getClass().getName();
				playlist = resources.build();
		        refreshList();
	        }
        }
        else {
        	if (savedInstanceState == null) {
		        // Saved state already holds this flag, so it is recomputed only on a fresh start.
		        playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio177872_track_types,
						R.array.Radio177872_track_files);
        		needRefresh = playlistExpandable;
        	}
	        if (Radio177872_PlaylistManager.isExpanding(this)) {
	        	// update refresh action when UI is ready
	        	showRefreshAction();
	        }
        }
        
        // Make it so the volume buttons control the music playback:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// save rotation
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	rotation = display.getRotation();
	    }

		// -1 asks applyThemeColors to take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With -1 the colour comes from the toolbar theme; a theme resource id of 0 leaves the current
	 * colour unchanged. Any other value is used as is. The colour then tints the play, pause and
	 * stop icons and the title and time texts; each view is skipped if it is missing.
	 */
	private void applyThemeColors(int defaultColor) {
    	if (defaultColor == -1) {
	    	int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    	if (resId != 0) {
	    		themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, resId));
	    	}
    	}
    	else {
			themeColor = defaultColor;
    	}
		// The accent starts as the theme colour and is replaced only when a toolbar theme exists.
		themeAccent = themeColor;
    	int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (resId != 0) {
    		themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
    	}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(themeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
    }

	@Override
	protected void onToolbarSwatchReady(int color, int defaultColor) {
    	// -1 means no swatch colour, and the controls background is left unchanged; the theme
    	// colours are applied with defaultColor either way.
    	if (color != -1) {
    		toolbarColor = color;
    		LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
    		if (view != null) {
    			view.setBackgroundColor(toolbarColor);
    		}
    	}
    	applyThemeColors(defaultColor);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Indeterminate progress shown while track info is fetched; cancelling it stops the task
		// and forgets the item, but the dialog is removed only when a task exists.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					// cancel the current track info request
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text and
			// scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int i) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialogs created by showDialog are filled here each time they are shown. The info dialog gets
	 * its texts; the progress dialog starts the fetch, so a recreated activity with a restored
	 * pendingItem restarts it by re-showing the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty or null title falls back to the track_has_no_title string.
					view.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				}
				
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stats, description) is shown only
				// when its text is non-empty; its heading and divider follow the same rule.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(infoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(infoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(infoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(infoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(infoDescription);
						view.setVisibility(View.VISIBLE);

			        	 // ensure that the scroll position is set after the page is shown
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
			 		             @Override
			 		             public void run() {
			 	 		   				scrollView.scrollTo(0, trackInfoScrollY);
			 		             }
						    });
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams ask a remote server for stats, unless their uri is the one stored
				// as bad. Other tracks read file metadata from an asset or from the stream.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
							@Override
							public void onResult(StreamStats stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String html, int responseCode) {
								// A page without stats (-1) or an error status (-3) is not asked again.
								if ((responseCode == -3) || (responseCode == -1)) { lastBadHtml = html; }
							}
						};

						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
					else {
						// A uri flagged as bad opens the dialog at once with empty stats.
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							pendingItem = null;
							infoTitle = item.title;
							// A null info yields empty strings, which hides those sections.
							infoArtist = info != null ? info.artist : "";
							infoAlbum = info != null ? info.album : "";
							infoYear = info != null ? info.year : "";
							infoShoutcast = "";
							infoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Asset paths get the playlist folder as prefix when it is non-empty: folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, StreamStats.empty());
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Removal is posted so that it runs after the showDialog call in progress returns.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
    }

	/**
	 * Clears the fetch state at once and builds the dialog texts on the main thread through
	 * mainHandler, so it can be called from a task callback. With stats, the title becomes the
	 * track title, a blank line and the song: "Station" and "Song" give "Station", a blank line,
	 * "Song".
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					// The check against StreamStats.empty() compares instances, so only the shared
					// empty object counts as no stats.
					boolean hasStats = (stats != null && stats != StreamStats.empty());
					infoTitle = hasStats && stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
					// Five lines: online or offline status, current and unique listeners, peak,
					// maximum and bitrate.
					infoShoutcast = !hasStats ? "" : new StringBuilder()
							.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(separator)
							.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
							.append(separator)
							.append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
							.append(separator)
							.append(getString(R.string.metadata_max_listeners, stats.maxListeners))
							.append(separator)
							.append(getString(R.string.metadata_bitrate, stats.bitrate))
							.toString();
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or for the uri stored in lastBadHtml; true otherwise.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			// show the share icon if enabled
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
		// The refresh item is kept only when a refresh is possible; if showRefreshAction ran
		// before the menu existed, startProgress makes it show now.
		if (needRefresh) {
			// get icon when it becomes available
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        // show it now if needed
	        if (startProgress) {
	        	showRefreshAction();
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
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    @Override
	public void onDestroy() {
    	// Stops a running info fetch so its callback does not reach a destroyed activity.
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
		switch (item.getItemId()) {
		// The share text prefers the service's now-playing text plus its current uri, for example
		// "Song" and uri U give the listening_to text for "Song", a space and U. Without a service
		// track it uses the local current item. With neither it names the app.
		case R.id.share:
			if (true) {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem a = audioService.getCurrentItem();
					if (a != null && a.hasUri()) { 
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + a.uri;
					}
				}
				else	if (playlist != null) {
					int index = playlist.getCurrentIndex();
					// NONE is -1, the value for no current track.
					if (index != NONE) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

		    	Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
		    }
			break;
			
	    case R.id.shuffle_mode_on: {
	        if (true) {
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    handled = true;
	        }
        } break;
	    case R.id.shuffle_mode_off: {
	         if (true) {
	         	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    handled = true;
	         }
         } break;
	    case R.id.repeat_mode_off: {
	         if (playlist != null) {
	         	setRepeatMode(Playlist.RepeatMode.OFF, null);
			    handled = true;
	         }
         } break;
	    case R.id.repeat_mode_single: {
	         if (playlist != null) {
	         	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    handled = true;
	         }
         } break;
	    case R.id.repeat_mode_all: {
	         if (playlist != null) {
	         	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    handled = true;
	         }
         } break;

        case R.id.goto_current_track: {
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    handled = true;
         } break;

        // Saves the scroll position, then starts a new expansion, which also shows the refresh
        // progress.
        case R.id.refresh:
        	saveListState();
        	// expand the dynamic playlist
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
		    handled = true; 
		    break;
        	
        case R.id.stop: {
	         if (audioService != null) {
	             Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	 			 startService(intent);
	         }
	    	 handled = true;
         } break;
		}
		// Unhandled items go to the superclass.
		return handled ? handled : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position, playback state and current track on every pause.
		saveListState();

		retainingInstance = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Request codes 1 to 3 come from handleRingtoneRequest and pendingRequestType holds the track
     * position. The pending pair is cleared whatever the result or code.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	case 1:
    		if (grantResults.length > 0) {
	    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
	    		}
    		}
    		break;
    	case 2:
    		if (grantResults.length > 0) {
	    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
	    		}
    		}
    		break;
    	case 3:
    		if (grantResults.length > 0) {
	    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
	    		}
    		}
    		break;
		default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists react: an EXPANDED status starts a new expansion and a SAVED
		// status a load with a 24-hour max age. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();    
	    	PlaylistStatus status = Radio177872_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	        	// re-expand the dynamic playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
	        	startPlaylistLoad(24*60*60*1000L); // force load after 24 hours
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
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys match those read in onCreate; renaming one on either side loses that value across
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			
            Intent intent = new Intent("com.elnovan.tokyo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so a start and stop pair registers it once.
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
		
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.tokyo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            	
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
        		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}
		
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
		
        // audioService keeps its reference from an earlier connection until onDestroy, so a
        // restart can refresh the controls before the new connection arrives.
        syncPlayerUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio177872_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
			}
		}
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		// Unbind from the audio service
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes them be looked up again; syncPlayerUi only sets the title when
		// trackTitleView is null, so this also lets the next sync refresh the title.
		trackTitleView = null;
		seekBar = null;
		
        hideRefreshAction();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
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
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Title, then album, artist and year in parentheses where present, then the uri, all wrapped
	 * in the listening_to string. For example title "T", album "A", year "Y" and uri U give "T (A,
	 * Y) U". An empty title gives the uri alone, or an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = nowPlaying + " (";
					if (hasAlbum) {
						// The assignment around += only appends once, as += does alone.
						details = details += item.album;
						if (hasArtist) {
							details = details += ", " + item.artist;
						}
						if (hasYear) {
							details = details += ", " + item.year;
						}
					}
					else if (hasArtist) {
						details = details += item.artist;
						if (hasYear) {
							details = details += ", " + item.year;
						}
					}
					else if (hasYear) {
						details = details += item.year;
					}
					details = details += ")";
					nowPlaying = details;
				}
				
				if (item.hasUri()) {
			        nowPlaying = nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying;
					nowPlaying = nowPlaying + item.uri;
				}
			}
			else {
				nowPlaying = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 no runtime check exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	granted = Settings.System.canWrite(this);
        }
		return granted;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone being present.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * service gives for it.
	 */
	private boolean isCachedFileAvailable(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * requestCode is 1, 2 or 3 and type holds the track position, which is forwarded to
	 * setRingtone as its position. Without storage permission the pair stays pending and the
	 * permission request uses the same code, so onRequestPermissionsResult can map it. With
	 * permission the tone is set at once and the pair cleared.
	 */
	private void handleRingtoneRequest(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		// The rationale dialog asks first; only its OK button requests the permission, and
        		// cancel or any other button drops the request.
        		showConfirmDialog(
        				getString(R.string.file_save_permission_request), 
        				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request file storage permission
						            ActivityCompat.requestPermissions(Radio177872.this,
						                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                    pendingRequestCode);
									break;
								default:
							        pendingRequestCode = -1;
							        pendingRequestType = -1;
									break;
								}
							}
            			}, 
        			new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					        pendingRequestCode = -1;
					        pendingRequestType = -1;
						}
					}
            	);
            }
            else {
                // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
            }
        }
        else {
			switch (requestCode) {
			case 1:
				setRingtone(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(type, RingtoneManager.TYPE_ALARM);
				break;
			}
	        pendingRequestCode = -1;
	        pendingRequestType = -1;
        }
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, listener)
		        .setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing on this list; exactly one of play and pause is visible
		// when both views exist.
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * The list's current index is set even when no item or service follows. When the service is
	 * not bound yet, the same play intent is used to bind, so the connection callback syncs the
	 * controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
	    	if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;
	    		audioService.setAutoPlay(false);
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.elnovan.tokyo.extra.TRACK_INDEX", position);
    			startService(intent);

    			// Clearing the cached title view lets syncPlayerUi write the new title.
    			trackTitleView = null;

	        	if (!audioBound) {
	        		bindRequested = true;
	                bindService(intent, audioConnection, BIND_AUTO_CREATE);
	        	}
	        	else {
	        		syncPlayerUi();
	        	}
			}
		}
	}
    
    /**
     * Applies the mode to the local list and to the service's list, then stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
	    if (playlist != null) {
			playlist.shuffleMode = mode;
	    }
	    Playlist p = audioService != null ? audioService.getPlaylist() : null;
	    if (p != null) {
	    	p.shuffleMode = mode;
	    }
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
            	edit.putString("PLAYLIST_MODE", mode.name());
        		edit.commit();
        	}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Applies the mode through the service and to the local list and stores its name under
     * REPEAT_MODE.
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
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
            	edit.putString("REPEAT_MODE", mode.name());
        		edit.commit();
        	}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Stores the pending pair, then asks before opening the system screen for this package with
     * request code 50, which onActivityResult handles; declining clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request modify system settings permission
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.elnovan.tokyo"));
							startActivityForResult(intent, 50);
							break;
						default:
					        pendingRequestCode = -1;
					        pendingRequestType = -1;
							break;
						}
					}
    			}, 
    			new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				        pendingRequestCode = -1;
				        pendingRequestType = -1;
					}
				}
        );
	}

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
    }
    
	/**
	 * The stored mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio177872.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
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
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the
	 * position is out of range, the track is a live stream, or a ringtone is asked for on a device
	 * without telephony. Otherwise SetRingtoneService gets the item, folder and type, and reports
	 * back through broadcasts.
	 */
	private void setRingtone(int position, int type) {
		boolean hasExternalStorage = isExternalStorageMounted();
		if (hasExternalStorage) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
				   		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				   		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
	   		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * maxAgeMs is passed to the manager as MAX_AGE_MILLISECS together with the JSON file name.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		// Load the saved playlist using the service
        Intent intent = new Intent("com.elnovan.tokyo.Radio177872.PlaylistManager.action.LOAD", null, this, Radio177872_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177872_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
	}
	
	/**
	 * A playlist with this activity's path, id and modes is handed to the manager through a static
	 * setter, and the intent carries the resource array ids to expand from. The result is saved to
	 * the JSON file and announced by PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Expand the dynamic playlist using the service
        Intent intent = new Intent("com.elnovan.tokyo.Radio177872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177872_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.path = "Radio177872/radio_playlist_630050_504518_177872";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = this.getClass().getName();
		Radio177872_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177872_track_files);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177872_track_titles);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177872_track_descriptions);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177872_track_types);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177872_playlist.json");
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
	}
	
	private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.tokyo.Radio177872.PlaylistManager.action.SAVE", null, this, Radio177872_PlaylistManager.class);
        intent.putExtra("com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177872_playlist.json");
        // The manager reads the list from this static slot, so it must be set before the service
        // starts.
        Radio177872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then restores the scroll
	 * position. Autoplay follows the same rules as the service connection, so a list that arrives
	 * after the connection still plays once.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
	    if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(
	        		new PlaylistAdapter(this, this, this,
	        				playlist, R.layout.audio_list_row_radio177872));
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
				Playlist p = audioService.getPlaylist();
				boolean matches = playlist.matches(p);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
		    	autoPlayTrack = -1;
			}
        	else if (autoPlayOnStart) {
				Playlist p = audioService.getPlaylist();
				boolean matches = playlist.matches(p);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
	    	}
			
			// autoPlayOnStart is cleared once a list and a service are present, even after the
			// track-index branch ran.
			autoPlayOnStart = false;
		}
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track in sync.
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.validate();
				// If the service holds another list instance that does not match the loaded one,
				// the service is left alone. If it holds this activity's own instance, the index
				// step is skipped and only the state is copied.
				if (!p.isSame(playlist)) {
					if (!p.matches(loaded)) {
						return;
					}
					int position = p.getCurrentIndex();
					// The service list's index is kept when it still points at the service's
					// current item; otherwise that item is searched in the loaded list, first as
					// an item, then by uri. An index that is invalid in the loaded list is not
					// applied.
					if (position == -1 || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem())) {
						AudioItem lastItem = audioService.getCurrentItem();
						if (lastItem != null) {
							position = loaded.indexOf(lastItem);
							if (position == -1) {
								position = loaded.indexOfUri(lastItem.uri);
							}
						}
						else {
							position = -1;
						}
					}
					if (loaded.isValidIndex(position)) {
						loaded.setCurrentIndex(position);
					}
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * True when the service holds a list matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
    	playTrack(position);

    	getEventName();
    	getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
    static final int NONE = -1;
	
	/**
	 * Expanding the refresh item's action view shows refresh progress. Before the menu exists,
	 * startProgress records the request instead.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Acts only when the service holds this list. The title is written only while no title view is
	 * cached, and the progress loop is started while playing.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				if (trackTitleView == null) {
		        	setTrackTitle(audioService.getNowPlayingText());
				}
	        	int position = audioService.getPosition();
		        if (position != -1) {
		        	setCurrentTime(TimeFormatter.format(position));
		        }
		        else {
		        	setCurrentTime("0:00");
		        }
				if (audioService.isPlaying()) {
			        if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
			        }
				}
			}
			else {
	        	setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Uses the activity's own preferences, which are separate from getPrefs; with no stored index
	 * the list scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(position);
	        }
		}
	}
	
    private void saveListState() {
		if (layoutManager != null) {
			// -1 (no item fully visible) is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == NONE) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Reconciles each cache entry with its file on disk and with playback, off the main thread,
	 * and redraws the rows when anything changed. The radio field must be set before execute,
	 * since every step reads through it. Cancellation is checked before each item.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Radio177872 radio;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean mobile = NetworkState.isAvailable();
				if (radio.audioService != null) {
					AudioItem current = null;
					boolean matches = radio.playlist.matches(radio.audioService.getPlaylist());
					if (matches) {
						current = radio.audioService.getCurrentItem();
					}
					else {
						// With a list that does not match, itemMatches has no effect, since the
						// STOPPED rule already holds through !matches and the status marking below
						// needs matches.
						current = AudioItem.empty();
					}
					int n = radio.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean itemMatches = item.isSameAs(current);
						
						if (radio.audioCacheService.isReady(itemUri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
							// A pinned item stays pinned only with its cached file present.
							if (cacheItem.pinned) {
								boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
								if (!cached) {
									radio.audioCacheService.setItemPinned(itemUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded item is pinned with its file present;
								// otherwise it is reset to NONE.
								boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
								if (cached) {
								    radio.audioCacheService.setItemPinned(itemUri, true);
								}
								else {
								    radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
	    					// Queued items start downloading only when NetworkState.isAvailable()
	    					// is true and the track is downloadable and not live.
	    					if (mobile && cacheItem.state == CacheItem.CacheState.QUEUED) {
	    						if (item.isDownloadable() && !item.type.isLiveStream()) {
	    							radio.audioCacheService.downloadFile(item.uri);
	    						}
	    					}
	    					else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
	    							&&
	    							(!matches || !itemMatches)) {
	    						radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
	    					}
						}
						
						// The current item of the service's matching list is marked STREAMING or
						// PLAYING while playing, or PAUSED while paused.
						if (matches) {
							if (itemMatches) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									}
									else {
										radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the pinned and downloaded file checks run.
					int n = radio.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						
						if (radio.audioCacheService.isReady(itemUri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.pinned) {
								boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
								if (!cached) {
									radio.audioCacheService.setItemPinned(itemUri, false);
									changed = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = radio.isCachedFileAvailable(cacheItem.fileName);
									if (cached) {
									    radio.audioCacheService.setItemPinned(itemUri, true);
									}
									else {
									    radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null) {
				if (radio.audioCacheService != null) {
				}
			}
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
		            	adapter.notifyDataSetChanged();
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
     * Reflects audio service broadcasts in the controls, title and rows; every broadcast is
     * ignored unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
            if ("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.elnovan.tokyo.extra.STATE");
            	intent.getIntExtra("com.elnovan.tokyo.extra.PLAYER_TYPE", 0);
            	// Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
            	AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            	switch (playbackState) {
            	case Preparing:
		    		if (audioService != null) {
		    			setTrackTitle(audioService.getNowPlayingText());
	    	    	}
                	updatePlayPauseButtons(true);
	        	    if (blinker != null && timeCurrentView != null) {
	        	    	blinker.stop();
	        			timeCurrentView.setVisibility(View.VISIBLE);
	        	    }
		        	if (seekBar != null) {
		        		seekBar.setProgress(0);
		        	}
		        	setCurrentTime("0:00");
            		break;
            	case Stopped:
		        	if (seekBar == null) {
		        		seekBar = (SeekBar) findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null) {
		        		seekBar.setProgress(0);
		        	}
		        	setCurrentTime("0:00");
                	updatePlayPauseButtons(false);
	        	    if (blinker != null && timeCurrentView != null) {
	        	        blinker.stop();
	        			timeCurrentView.setVisibility(View.VISIBLE);
	        		}
		        	// On stop the title is cleared unless it shows the no_track text.
		        	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        	setTrackTitle("");
		        	}
            		break;
            	case Playing:
            		syncPlayerUi();
                	updatePlayPauseButtons(true);
        	        if (blinker != null && timeCurrentView != null) {
        	        	blinker.stop();
        				timeCurrentView.setVisibility(View.VISIBLE);
        	        }
            		break;
            	case Paused:
                	updatePlayPauseButtons(false);
        	        if (blinker != null) {
        	        	blinker.start();
        	        }
            		break;
            	default:
            		break;
            	}
	    		// Rows are redrawn after every state change so row state indicators follow
	    		// playback.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
            }
            else if ("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
                	int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
		        	setCurrentTime(TimeFormatter.format(position));
            	}
            	else {
                	int position = intent.getIntExtra("com.elnovan.tokyo.extra.SEEK_POSITION", 0);
		        	setCurrentTime(TimeFormatter.format(position));
            	}
            }
            else if ("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlaying = intent.getStringExtra("com.elnovan.tokyo.extra.NOW_PLAYING_TEXT");
            	if (nowPlaying == null || nowPlaying.length() == 0) {
                	nowPlaying = getString(R.string.no_track);
            	}
            	else {
            		if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            				nowPlaying = "";
            			}
            		}
            	}
            	setTrackTitle(nowPlaying);
            }
            else if ("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.elnovan.tokyo.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
                	setTrackTitle(errorMessage);
            	}
            }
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
     * Takes playlists the manager loaded or expanded and makes them the shared list of this
     * activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            	
            if ("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before the swap: true when the service has no list or its list matches
    			// the current one, so it follows the new list too.
    			boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist p = Radio177872_PlaylistManager.getCurrentPlaylist();
    			if (p != null) {
    				playlist = p;
					// Repeat is kept from the old list and shuffle comes from getPlaylistMode,
					// whatever the loaded file held.
					playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

	    			refreshList();
					// A loaded list is saved again at once; the expanded branch relies on the
					// manager's save after expanding.
					savePlaylist();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// update the UI
					syncPlayerUi();
					// A paused track starts the blink again after the swap.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            		if (blinker != null) {
		            			blinker.start();
		            		}
		            	}
					}
    			}
            }
            else if ("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A failed load falls back to a fresh expansion.
            	expandPlaylist();
            }
            else if ("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist p = Radio177872_PlaylistManager.getCurrentPlaylist();
    			if (p != null) {
    				playlist = p;
					playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

	    			refreshList();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
    			}
				// The refresh progress is hidden even when no playlist was delivered.
				hideRefreshAction();
            }
            else if ("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.tokyo.Radio177872.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String message = intent.getStringExtra("com.elnovan.tokyo.PlaylistManager.extra.STATUS");
            	if (message != null) {
                	// Enum.valueOf throws if the status is not a PlaylistStatus name; only
                	// ERROR_EXPANDING hides the refresh progress.
                	PlaylistStatus status = PlaylistStatus.valueOf(message);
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
}
