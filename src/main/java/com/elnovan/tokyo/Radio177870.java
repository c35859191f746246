/*
 * Drives one radio-station screen: it shows a playlist in a RecyclerView, mirrors the bound
 * AudioService in a small control bar, and offers per-track actions such as track info, sharing,
 * ringtone setting and cache downloads. The playlist is either built at once from resource arrays
 * or requested from Radio177870_PlaylistManager, whose load, expand and save results come back as
 * local broadcasts and replace the playlist field. onStart binds the audio service and registers
 * three receivers, and onStop undoes both and saves the playlist. onCreate, setupRecyclerAdapter
 * and onServiceConnected share the autoplay flags, so a requested track starts once both the list
 * and the service exist, whichever is ready last. The control updates and the service receiver are
 * gated on isPlaylistPlaying, so the bar only follows the service while it holds a playlist
 * matching this one.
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
 * Acts as the click listener for the control buttons, and as the row-click and context-menu
 * listener passed to PlaylistAdapter; it tells these apart by view id, row position and menu
 * group.
 */
@SuppressWarnings("unused")
public class Radio177870 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	////////////////////////////////////////////////////////////////////////////
	// view management
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	private static boolean initialFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable passes
	 * it this activity and the "material" argument.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Starts at the -1 sentinel and is filled once in onCreate from AppUtils.getStationId; it is
	 * later passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString( R.string.Radio177870_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// intentionally does not call super.onUserLeaveHint()
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}


	////////////////////////////////////////////////////////////////////////////
	// player control - message sending and broadcast receiving
	////////////////////////////////////////////////////////////////////////////

	// blinks the time display while paused
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the time and the next shows
				// it again; each place that stops the timer also sets the view back to VISIBLE, so
				// a stop in mid-blink does not leave the time hidden.
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	// periodically updates progress/time
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself once a second only while the service reports playing, so the loop
			// ends by itself when playback pauses or stops; updatePlaybackUi posts it again when a
			// Playing state arrives.
			if(audioService != null) {
				int seekPosition;
				if(seekBar != null) {
					seekPosition = audioService.getPosition();
					// A position of -1 from the service means no position is known; the seek bar
					// still receives that value, but the time text falls back to "0:00".
					if(seekPosition != -1) {
						// update view and text
						seekBar.setProgress( seekPosition );
						setTimeText( TimeFormatter.format( seekPosition) );
					} else {
						seekBar.setProgress( seekPosition );
						setTimeText( "0:00" );
					}
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// queued on the time view instead.
					seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						setTimeText( TimeFormatter.format( seekPosition) );
					} else {
						setTimeText( "0:00" );
					}
					if( audioService.isPlaying() ) {
						currentTimeView.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		}
	};

	// controls the player service
	private AudioService audioService;
	// to receive messages from service and broadcast to service
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The three receivers are registered in onStart only while null, and are unregistered and
	 * nulled in onStop, so a start and stop cycle never registers the same receiver twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// cache service
	private AudioCacheService audioCacheService;
	/**
	 * audioCacheService is filled by cacheConnection; while it is null, download and delete
	 * requests from the context menu go out as intents to AudioCacheService instead of direct
	 * calls. syncTask is cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;

	// track info, if showing, and tasks for obtaining it
	private View trackInfoView;

	/**
	 * trackInfoView is inflated with the info dialog and filled by onPrepareDialog. These fields
	 * are filled by showTrackInfo and go through the saved-state bundle, so a recreated activity
	 * can show the same dialog contents and scroll offset without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose info is being fetched; onPrepareDialog reads it for the progress dialog, and
	 * it is saved as a parcelable so that onCreate counts an interrupted fetch as pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result or an error arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Set by the error callbacks to the text they report. Before a remote stats lookup for a live
	 * stream, isDifferentFromLastHtml compares the item URI against it; on a match, empty stats
	 * are shown instead of a new query. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the playlist comes through the manager service instead of being
	 * built in place. autoPlayOnStart is true only on a fresh create that was not launched from a
	 * notification. retainingInstance is set while the instance is retained and cleared in
	 * onPause. refreshPending records a spinner request made before the menu item existed.
	 */
	private boolean playlistExpandable, autoPlayOnStart, retainingInstance, refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; every assignment ties it to the
	 * playlist being expandable or restores it from the bundle.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the menu is built with a refresh item, and null again when that item is removed;
	 * showRefreshMenu and hideRefreshMenu both check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True while the info dialog is up; its OK button or a cancel clears it. onCreate uses it to
	 * pass a max age of 0 instead of one day when reloading.
	 */
	boolean showingTrackInfo;

	/**
	 * The list being shown. It can be swapped for the service's own instance when the two match on
	 * connect, or for the manager's playlist after a load or expansion, so a reference held across
	 * those events can go stale.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingCacheMonitor;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Created during activity construction on the main thread, so runnables posted from lookup
	 * callbacks run their showDialog and removeDialog calls on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the screen in a fixed order: the control bar and buttons, the list and its layout
	 * manager, the restored dialog and title state, the autoplay flags from the launch intent, and
	 * then the playlist. The playlist is either built right away or requested from the manager and
	 * delivered later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// create local broadcast receiver
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio177870_activity_title );

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if(stub != null) {
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated root keeps the id that its own layout gives it instead of
			// taking the stub's id.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if( inflated == null ) {
				stub.setVisibility( View.GONE );
			}

		}
		// Each button is looked up only if not yet cached and gets this activity as its listener;
		// onClick tells them apart by view id.
		if(playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if(playButton != null) {
			playButton.setOnClickListener( this );
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if(stopButton != null) {
			stopButton.setOnClickListener( this );
		}

		// Used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Row changes do not change the list's own size, which lets RecyclerView skip relayout of
		// the whole view when the adapter updates.
		recyclerView.setHasFixedSize( true );

		// layoutManager required
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 is the unset sentinel.
		if(defaultColor == -1) {
			defaultColor = AppUtils.getStationId( this );
		}

		// restore contents
		boolean gettingTrackInfo = false;
		// Becomes true when the info dialog was showing or an info fetch was pending; the playlist
		// load below then passes a max age of 0 instead of one day.
		if(savedInstanceState != null) {
			// restore track info if showing
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			gettingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if(pendingItem != null) {
				gettingTrackInfo = true;
			}

			// restore track info fields
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			// restore scroll position
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Puts back the last status text shown before recreation, which may be an error
			// message or a blank.
			statusText = savedInstanceState.getString( "StatusText" );
			if(statusText != null) {
				setTrackTitle( statusText );
			}

			// Restored so that a spinner requested before recreation starts once
			// onCreateOptionsMenu finds the refresh item.
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// pick up autoPlayTrack value
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Read only on a fresh create; after recreation it is -1, so a rotation does not
			// restart the requested track. For example, a launch with AutoPlayTrack 2 plays index
			// 2 once both the list and the service exist, then resets the field to -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Launches from the notification return to the player without starting playback from the
		// first track.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager has no load or expansion pending, this screen starts a load or builds the
		// list itself; otherwise it only waits for the broadcast from the running one.
		if( !Radio177870_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// no load or expand request pending
			// create or load playlist
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio177870_track_types, R.array.Radio177870_track_files );
			// For a manager-backed list, the saved file is requested with a max age of
			// DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when a track-info dialog is involved.
			// The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
			// expandPlaylist.
			if(playlistExpandable) {
				needRefreshAction = true;
				// try to load playlist
				loadPlaylistFile( !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
			} else {
				// A fixed list is built synchronously from the four resource arrays, with the same
				// path, expand mode, repeat mode and id that expandPlaylist uses, and is bound to
				// the list at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander( this );
				pe.path = "Radio177870/radio_playlist_630050_504518_177870";
				Playlist.PlaylistExpander tracks = pe.withTracks( this, R.array.Radio177870_track_files, R.array.Radio177870_track_titles, R.array.Radio177870_track_descriptions, R.array.Radio177870_track_types );
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrderMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				setupRecyclerAdapter();
			}
		} else {
			// one is in progress
			if( savedInstanceState == null ) {
				// first time
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio177870_track_types, R.array.Radio177870_track_files );
				// After recreation playlistExpandable was already restored from the bundle, so it
				// is recomputed only on a first create.
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner again when the pending work is an expansion.
			if( Radio177870_PlaylistManager.isExpanding( this ) ) {
				showRefreshMenu();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if(display != null) {
			// Recorded once at creation into the rotation field.
			rotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the control colors from the toolbar theme attribute.
		applyThemeColors( -1 );
	}

	/**
	 * Builds the two managed dialogs. The info dialog keeps its content view in trackInfoView so
	 * that onPrepareDialog can refill it each time it is shown. Cancelling the progress dialog
	 * aborts the lookup and removes the dialog, so the next showDialog creates a fresh one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch( id ) {
		case UPDATE_TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
					.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int which )
						{
							// Clearing the flag keeps onCreate and onSaveInstanceState from
							// treating the dialog as open.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialogInterface )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
			break;
		case GET_TRACK_INFO_DIALOG_ID:
			ProgressDialog pd = new ProgressDialog( this );
			dialog = pd;
			pd.setMessage( getString( R.string.getting_track_info ) );
			pd.setIndeterminate( true );
			pd.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialogInterface )
				{
					// Acts only while a lookup is running; it clears both the task and the pending
					// item, so onSaveInstanceState stores no pending fetch afterwards.
					if(infoTask != null) {
						infoTask.cancel( true );
						infoTask = null;
						pendingItem = null;
						removeDialog( GET_TRACK_INFO_DIALOG_ID );
					}
				}
			} );

			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing. For the info dialog it fills five sections from the trackInfo
	 * fields. For the progress dialog it starts the lookup that fits the pending item, and each
	 * callback ends either in showTrackInfo or in the progress dialog being removed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch( id ) {
		case UPDATE_TRACK_INFO_DIALOG_ID:
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById( R.id.title_text );
				if(tv != null) {
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					tv.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}
				// Each optional section is a heading, a divider line and a text view. All three
				// are shown when the value is non-empty and all three are GONE otherwise, so an
				// absent artist leaves no empty heading behind.
				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if(line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if(tv != null) {
						tv.setText( trackInfoArtist );
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if(heading != null) {
						heading.setVisibility( View.GONE );
					}
					if(line != null) {
						line.setVisibility( View.GONE );
					}
					if(tv != null) {
						tv.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				tv = (TextView) trackInfoView.findViewById( R.id.album_text );
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if(line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if(tv != null) {
						tv.setText( trackInfoAlbum );
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if(heading != null) {
						heading.setVisibility( View.GONE );
					}
					if(line != null) {
						line.setVisibility( View.GONE );
					}
					if(tv != null) {
						tv.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				tv = (TextView) trackInfoView.findViewById( R.id.year_text );
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if(line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if(tv != null) {
						tv.setText( trackInfoYear );
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if(heading != null) {
						heading.setVisibility( View.GONE );
					}
					if(line != null) {
						line.setVisibility( View.GONE );
					}
					if(tv != null) {
						tv.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if(line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if(tv != null) {
						tv.setText( trackInfoShoutcast );
						tv.setVisibility( View.VISIBLE );
					}
				} else {
					if(heading != null) {
						heading.setVisibility( View.GONE );
					}
					if(line != null) {
						line.setVisibility( View.GONE );
					}
					if(tv != null) {
						tv.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				tv = (TextView) trackInfoView.findViewById( R.id.description_text );
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if(line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if(tv != null) {
						tv.setText( trackInfoDescription );
						tv.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if(scrollView != null) {
							// The scroll is posted so that it runs after the new description has
							// been laid out; the offset is restored only when a description is
							// present.
							scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
							);
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility( View.GONE );
					}
					if(line != null) {
						line.setVisibility( View.GONE );
					}
					if(tv != null) {
						tv.setVisibility( View.GONE );
					}
				}
			}
			break;
		case GET_TRACK_INFO_DIALOG_ID:
			// Copied into a final local so that the callbacks below keep this item even if
			// pendingItem changes.
			final AudioItem item = pendingItem;
			if(item != null) {
				// Live streams query station stats through RemoteTrackInfoTask unless the URI
				// matches lastBadHtml, in which case the dialog opens at once with empty stats.
				if( item.type.isLiveStream() ) {
					if( isDifferentFromLastHtml( item.uri ) ) {
						pendingItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask( new RemoteTrackInfoTask.ResultListener()
						{
							@Override
							public void onResult( StreamStats stats )
							{
								showTrackInfo( item, stats, null );
							}

							@Override
							public void onError( String html, int code )
							{
								// set html to avoid retrying again immediately
								lastBadHtml = html;
								showTrackInfo( item, StreamStats.empty(), null );
							}

							// On an exception no info is shown: the task is dropped and only the
							// progress dialog is removed, posted to the main thread through
							// handler.
							public void onException( Exception e )
							{
								infoTask = null;
								if(handler != null) {
									handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog( GET_TRACK_INFO_DIALOG_ID );
											}
										} );
								}
							}
						} );
						infoTask = remoteTask;
						remoteTask.execute( new String[] { item.uri } );
					} else {
						showTrackInfo( item, StreamStats.empty(), null );
					}
				} else {
					// Other items read embedded tags: assets through AssetInfoTask, anything else
					// through StreamInfoTask on its URI.
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo( TrackInfo info )
						{
							// A null result is handled like an exception, so the progress dialog
							// closes without showing info.
							if( info == null ) {
								onException( null );
								return;
							}
							showTrackInfo( item, null, info );
						}

						public void onBadHtml( String html )
						{
							// set html to avoid retrying again immediately
							lastBadHtml = html;
							showTrackInfo( item, StreamStats.empty(), null );
						}

						public void onException( Exception e )
						{
							infoTask = null;
							if(handler != null) {
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( GET_TRACK_INFO_DIALOG_ID );
										}
									} );
							}
						}
					};
					if( item.isAsset() ) {
						// media is packaged with the app
						AssetInfoTask assetTask = new AssetInfoTask( listener );
						infoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path joins the playlist folder to the item URI: with
							// folder "music" and URI "a.mp3" it is "music/a.mp3", and with a null
							// or empty folder it is just "a.mp3".
							String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
							assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						} catch( IOException e ) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( GET_TRACK_INFO_DIALOG_ID );
										}
									} );
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask( listener );
						infoTask = streamTask;
						streamTask.execute( new String[] { item.uri } );
					}
				}
			} else {
				// item is gone
				if( handler != null ) {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// taken down.
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( GET_TRACK_INFO_DIALOG_ID );
							}
						} );
				}
			}

			break;
		}
	}

	/**
	 * Handles clicks in the control bar and on the indicators. Play, pause and stop need a bound
	 * service. Previous and next go to the service only when it holds this playlist; otherwise
	 * they move the list's current index without playing anything.
	 */
	@Override
	public void onClick( View view )
	{
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// request the play button trigger resume playback if possible
					audioService.setPlaylist( playlist );
					// Sets the player type value 3 that this screen uses whenever it hands the
					// service a playlist, and sends the same value as an extra.
					audioService.playerType = 3;
					Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					// Playback starts from the playlist's current index, or from 0 when there is
					// no playlist.
					playIntent.putExtra( "com.elnovan.tokyo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					playIntent.putExtra( "com.elnovan.tokyo.extra.PLAYER_TYPE", 3 );
					startService( playIntent );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					// request the pause button have audio service pause playback
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					// request the stop button have audio service stop playback
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
			} else if(id == R.id.prev) {
				if( isPlaylistPlaying() ) {
					// request the prev button have playback service handled it
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				} else {
					// handle it myself, don't actually play the song
					if(playlist != null) {
						// Only the current index moves; the adapter refresh then shows the new
						// current row.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if( isPlaylistPlaying() ) {
					// request the next button have playback service handled it
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				} else {
					if(playlist != null) {
						// handle it myself, don't actually play the song
						playlist.advance( Playlist.AdvanceReason.MANUAL );
						// and have recycler contents updated
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two orders: from SEQUENTIAL it switches to SHUFFLE and shows
				// audio_shuffle_is_on, and from any other mode it switches to SEQUENTIAL.
				Playlist.ShuffleMode newOrderMode = getPlaybackOrderMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setPlaybackOrder( newOrderMode, getString( newOrderMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off ) );
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast; with no playlist the mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				switch( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu versions of the mode toggles pass a null message, so they change the mode without a
	 * toast. Repeat items are left unconsumed when there is no playlist, so the base class may
	 * handle them.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean consumed = true;
		switch( item.getItemId() ) {
		case R.id.repeat_mode_off:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			} else {
				consumed = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder( Playlist.ShuffleMode.SEQUENTIAL, null );
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder( Playlist.ShuffleMode.SHUFFLE, null );
			consumed = true;
			break;
		case R.id.goto_current_track:
			// This item selects no track; it only shows the no_current_track message.
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved first so that setupRecyclerAdapter can scroll back to it
			// when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Share text prefers the service's now-playing title, skipping the no_track placeholder,
		// followed by a space and the stream URI: for title T and URI U the result is the
		// listening_to text for T, a space, then U. Without a service track it describes the
		// playlist's current item, and with nothing at all it names the app.
		case R.id.share:
			// the idea here is to get whatever is showing right now, figure out what it is, and post it
			String text = "";
			if(audioService != null && audioService.hasTrack()) {
				// get the title from the service
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) )) {
					text = getString( R.string.listening_to, title );
				}
				// append the stream address
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.hasUri()) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text = text + audioItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem( playlist.getCurrentItem() );
			}
			if(text.length() == 0) {
				text = getString( R.string.listening_to, AppUtils.getAppName( this, defaultColor ) );
			}

			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			shareIntent.putExtra( Intent.EXTRA_TEXT, text );
			startActivity( shareIntent );

			break;
		case R.id.stop:
			if(audioService != null) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
			break;
		default:
			consumed = false;
			break;
		}
		// Items that were not consumed reach the base class.
		return consumed || super.onOptionsItemSelected( item );
	}

	/**
	 * Called by the framework to initialize the contents of the activity's standard options menu.
	 * Overrides {@link Activity#onCreateOptionsMenu(Menu)}
	 * @param menu The options menu in which items are placed.
	 * @return True for the menu to be displayed;  false to not be shown.
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// With shareAsAction the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if(shareAsAction) {
			MenuItem item = menu.findItem( R.id.share );

			if(item != null) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if(item != null) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// The refresh item stays only when needRefreshAction is set; if a spinner was requested
		// before the menu existed, it starts now that the item can be found.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if(refreshPending) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Overrides {@link Activity#onPrepareOptionsMenu(Menu)}
	 * @param menu The options menu in which items are placed.
	 * @return True for the menu to be displayed; false to not be shown.
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy()
	{
		// The task and service references are dropped here; the service binding itself was
		// released in onStop.
		if(infoTask != null) {
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when the activity is resuming after being paused.
	 * Overrides {@link Activity#onResume()}
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is pausing.
	 * Overrides {@link Activity#onPause()}
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public void onPause()
	{
		super.onPause();
		// save recycler position
		saveListPosition();
		// saveListPosition writes with commit, so the scroll position is stored before the pause
		// completes; retainingInstance is cleared and is set again only if the instance is
		// retained.
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the framework asks to retain an instance across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when the activity is starting.
	 * Overrides {@link Activity#onStart()}
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public void onStart()
	{
		super.onStart();

		// The player mode is read again on each start, so a change made while the screen was
		// hidden applies on return.
		playerMode = PodcastPreferences.getPlayerType( this );

		// bind to the service if not already bound or connecting
		if(!serviceBound && !serviceBinding) {
			// serviceBinding marks a bind in flight, so a repeated onStart does not bind again
			// before onServiceConnected sets serviceBound.
			serviceBinding = true;
			// The START action and the player type extra go with the bind, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent playIntent = new Intent( "com.elnovan.tokyo.audio.action.START", null, this, AudioService.class );
			playIntent.putExtra( "com.elnovan.tokyo.extra.PLAYER_TYPE", 3 );
			bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
		}

		if(audioServiceReceiver == null) {
			// These actions match the branches of AudioServiceReceiver; LocalBroadcastManager
			// keeps them inside this process.
			IntentFilter filter = new IntentFilter( "com.elnovan.tokyo.broadcast.STATE_CHANGED" );
			filter.addAction( "com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.elnovan.tokyo.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.elnovan.tokyo.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.elnovan.tokyo.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}

		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.elnovan.tokyo.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// audioService is cleared only in onDestroy, so on a restart this refreshes the controls
		// from the earlier reference before the new binding reports in; on a first start it does
		// nothing.
		updatePlaybackUi();
	}

	/**
	 * Called when the activity is restarting.  Followed by onStart().
	 * Overrides {@link Activity#onRestart()}
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion, SAVED triggers a reload with a one-day max age, and other statuses leave the
		// list alone.
		if( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Radio177870_PlaylistManager.getStoredStatus( this );
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				// try to load playlist
				loadPlaylistFile( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Called when the activity is stopping.
	 * Overrides {@link Activity#onStop()}
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public void onStop()
	{
		super.onStop();
		// The save is skipped while the manager reports a save or an expansion in progress.
		if( playlistExpandable && !Radio177870_PlaylistManager.isSavingOrExpanding( this ) ) {
			// save playlist
			savePlaylistFile();
		}
		if(syncTask != null) {
			syncTask.cancel( true );
			syncTask = null;
		}
		// A bind still in flight is released as well, and both flags are reset so the next onStart
		// binds again.
		if(serviceBound || serviceBinding) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if(blinkTimer != null) {
			blinkTimer.stop();
			// The time view is made visible again so that a blink in progress does not leave it
			// hidden.
			if(currentTimeView != null) {
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Dropping the cached title view makes updatePlaybackUi write the title from the service
		// on the next start, because it only sets the title while trackTitleView is null; the seek
		// bar is looked up again too. The spinner is then collapsed and refreshPending cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * Every key written here is read back in onCreate. The scroll offset is taken from the live
	 * view only while the info dialog is showing; otherwise no offset is written and onCreate
	 * reads the default 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// Written only when non-null; onCreate treats a present value as a fetch in progress.
		if(pendingItem != null) {
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById( R.id.scrollview );
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the current playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards, restores the saved scroll, then runs the autoplay decision if the
	 * service is already bound. When the service is not yet bound, the autoplay flags are left for
	 * onServiceConnected.
	 */
	@SuppressWarnings({"ConstantConditions", "unchecked"})
	private void setupRecyclerAdapter()
	{
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			// enable context menu
			PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio177870 );
			recyclerView.setAdapter( adapter );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		if( playlist != null ) {
			if(audioService != null) {
				if(autoPlayTrack >= 0) {
					// started with a requested track, so force start
					boolean servicePlaylist = playlist.matches( audioService.getPlaylist() );
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// when it is paused on a different playlist; a service paused on this same
					// playlist keeps its pause.
					if(audioService.isStopped() || audioService.isPaused() && !servicePlaylist) {
						playTrackAt( autoPlayTrack );
					}
					// Reset after the attempt whether or not playback started, so the request is
					// used once.
					autoPlayTrack = -1;
				} else if( autoPlayOnStart ) {
					boolean servicePlaylist = playlist.matches( audioService.getPlaylist() );
					if(audioService.isStopped() || audioService.isPaused() && !servicePlaylist) {
						playTrackAt( 0 );
					}
				} else {
					// Neither autoplay flag is set, so there is nothing to clear.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Connection to AudioService. On connect it takes the service object from the binder,
	 * refreshes the controls and restarts the pause blink, then aligns the playlists: a non-empty
	 * matching service playlist replaces this screen's instance, an empty or missing one receives
	 * this screen's playlist, and a different non-empty one is left alone. The autoplay flags are
	 * then consumed by the same rule as in setupRecyclerAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// update play buttons and play position accordingly
			updatePlaybackUi();
			if(audioService != null) {
				if( isPlaylistPlaying() ) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if(playlist != null) {
				if( audioService != null ) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if(audioPlaylist != null && audioPlaylist.size() != 0) {
						if(playlist.matches(audioPlaylist)) {
							// Adopting the service's instance keeps the list's current row and
							// playback state in step with what the service plays.
							playlist = audioPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist( audioPlaylist );
							}
						}
					} else {
						// service playlist is done or has not ever been used
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}
					boolean servicePlaylist = playlist.matches( audioService.getPlaylist() );
					// Same rule as in setupRecyclerAdapter: play when stopped, or when paused on
					// another playlist.
					boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !servicePlaylist;
					if( autoPlayTrack >= 0 ) {
						if(mayPlay) {
							playTrackAt( autoPlayTrack );
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if( autoPlayOnStart ) {
						// started from a fresh start
						if(mayPlay) {
							playTrackAt( 0 );
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it points the service at the shared cache file
	 * and merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile( "audio_cache.dat" );

			audioCacheService.mergeAndDelete( "Radio177870_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheServiceBound = false;
			pendingCacheMonitor = null;
		}
	};

	/**
	 * Scrolls the recycler view to the saved position
	 */
	private void restoreListPosition()
	{
		// The list index is kept in this activity's own preferences file and defaults to 0, the
		// top of the list.
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if(preferences != null) {
			int index = preferences.getInt( "listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition( index );
			}
		}
	}

	/**
	 * Saves the list position
	 */
	private void saveListPosition()
	{
		if(layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			// save it
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt( "listIndex", index);
					if(playlist != null) {
						// The playback state name and the current index are stored beside the
						// scroll position; commit writes them synchronously.
						editor.putString( "playerState", playlist.playbackState.name());
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Refreshes the control bar only when the service holds this playlist. It sets the title only
	 * while trackTitleView is null, shows the position or "0:00", restarts the progress loop if
	 * playing, and swaps the play and pause buttons.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null) {
			if( isPlaylistPlaying() ) {
				if( audioService.hasTrack() ) {
					if(trackTitleView == null) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int seekPosition = audioService.getPosition();
					setTimeText( seekPosition != -1 ? TimeFormatter.format( seekPosition ) : "0:00" );
					if(audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed( progressRunnable, 1000 );
					}
				} else {
					setTimeText( "0:00" );
				}
				updatePlayButtons( audioService.isPlaying() );
			}
		}
	}

	/**
	 * This is the gate that the receiver and the control updates use: true when the service's
	 * playlist matches this one, whatever its playback state.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	private void loadPlaylistFile( long maxAge )
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent svc = new Intent( "com.elnovan.tokyo.Radio177870.PlaylistManager.action.LOAD", null, Radio177870.this, Radio177870_PlaylistManager.class );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177870_playlist.json" );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( svc );
	}

	private void savePlaylistFile()
	{
		Intent svc = new Intent( "com.elnovan.tokyo.Radio177870.PlaylistManager.action.SAVE", null, Radio177870.this, Radio177870_PlaylistManager.class );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177870_playlist.json" );
		// The playlist is handed to the manager through its static setter, not through the intent,
		// and is set before the service is started.
		Radio177870_PlaylistManager.setCurrentPlaylist( playlist );
		startService( svc );
	}

	/** called when an item is clicked on */
	@Override
	public final void onItemClick( int position )
	{
		// Negative positions are ignored.
		if(position < 0) {
			return;
		}

		// playlist click
		playTrackAt( position );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position current, hands the playlist to the service and sends a PLAY intent with
	 * the track index. The current index moves even when the adapter has no item there or the
	 * service is not bound; in those cases nothing plays.
	 */
	private void playTrackAt( int position )
	{
		if(playlist != null) {
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = ( adapter != null) ? adapter.getItem( position ) : null;
		if(item == null) {
			// track is missing?
			return;
		}
		if(audioService == null) {
			return;
		}
		// assign playlist to audioservice
		audioService.setPlaylist(playlist);
		// The playlist must be on the service before the PLAY intent, since the intent carries
		// only an index into it.
		audioService.playerType = 3;
		audioService.setAutoPlay( false );

		// start playback
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra( "com.elnovan.tokyo.extra.TRACK_INDEX", position );
		startService( playIntent );

		// Clearing the cached title view lets the next updatePlaybackUi show the new track's
		// title.
		trackTitleView = null;
		// but maybe it's not even bound yet
		if(!serviceBound) {
			// If the bind has not completed, the same play intent is used to bind, and
			// onServiceConnected then refreshes the controls.
			serviceBinding = true;
			bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
		} else {
			// already bound; update controls
			updatePlaybackUi();
		}
	}

	/**
	 * These views are looked up lazily and cached; onStop drops trackTitleView and seekBar so that
	 * they are found again.
	 */
	private TextView trackTitleView, currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;

	private void setTimeText( String text )
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if(currentTimeView != null) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * The last text put into the title view; it is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	private void setTrackTitle( String title )
	{
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if(trackTitleView != null) {
			trackTitleView.setText( title );
		}
	}

	private int toolbarColor;
	/**
	 * Overwritten by applyThemeColors before any control is tinted.
	 */
	private int toolbarTextColor = -536870913;

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// A color of -1 means no swatch color, so the control bar background stays as it was; the
		// text color is passed on in either case.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout vg = (LinearLayout) findViewById( R.id.music_controls );
			if(vg != null) {
				vg.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( textColor );
	}

	private int toolbarThemeColor = -536870913;
	/**
	 * Chooses the tint for the control bar. An explicit textColor wins, and -1 means reading it
	 * from the toolbar theme attribute; if that attribute is missing, the earlier
	 * toolbarThemeColor stays. The play, pause and stop icons are tinted with SRC_IN, which keeps
	 * each icon's shape and replaces its color, and the title and time text take the same color.
	 */
	private void applyThemeColors( int textColor )
	{
		// set as action color
		int attr;
		if(textColor == -1) {
			attr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if( attr != 0 ) {
				textColor = ThemeUtils.getToolbarColor( ThemeUtils.getThemedContext( this, attr ) );
				toolbarThemeColor = textColor;
			}
		} else {
			toolbarThemeColor = textColor;
		}

		toolbarTextColor = toolbarThemeColor;
		attr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if( attr != 0 ) {
			// toolbarTextColor becomes the theme's accent, derived from the chosen color when the
			// attribute exists.
			toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, attr ), toolbarThemeColor );
		}

		ImageView iv = (ImageView) findViewById( R.id.play );
		if(iv != null) {
			iv.setColorFilter( toolbarThemeColor, PorterDuff.Mode.SRC_IN );
		}
		iv = (ImageView) findViewById( R.id.pause );
		if(iv != null) {
			iv.setColorFilter( toolbarThemeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView tv = (TextView) findViewById( R.id.track_title );
		if(tv != null) {
			tv.setTextColor( toolbarThemeColor );
		}
		tv = (TextView) findViewById( R.id.time_current );
		if(tv != null) {
			tv.setTextColor( toolbarThemeColor );
		}
		iv = (ImageView) findViewById( R.id.stop );
		if(iv != null) {
			iv.setColorFilter( toolbarThemeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private int rotation = -1;

	private boolean cacheServiceBound;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when it connects; onStop
	 * unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * These switches decide which context-menu groups onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again; as set here, only sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private int autoPlayTrack = -1;

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Shows a Toast with toast instance
	 */
	private void showToast( String text )
	{
		// Null or empty text is ignored.
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if(toast != null) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Shows a dialog in response to requesting permissions
	 */
	private void showPermissionDialog(
			String msg,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons use the same listener, which tells them apart by its which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder( this )
				.setMessage( msg )
				.setPositiveButton( R.string.ok_button, clickListener )
				.setNegativeButton( R.string.cancel_button, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Menu entries use the menu group as the action and the item id as the playlist position,
	 * which onContextItemSelected reads back. The track info entry is added only for an existing
	 * item, and the ringtone entry only when the device has telephony.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if(playlist == null || !playlist.isValidIndex( position ) ) {
			return;
		}
		AudioItem item = playlist.getItem( position );
		if(item != null) {
			menu.setHeaderTitle( item.title );
			// Group 6 is the info action.
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		} else {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if(ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when an item in the context menu is selected.
	 * Overrides {@link Activity#onContextItemSelected(MenuItem)}
	 * @param item The menu item
	 * @return True to consume the event, false to let it be given to another view
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public boolean onContextItemSelected( MenuItem item )
	{
		// An item id of -1 carries no position, so the base class handles it.
		int itemId = item.getItemId();
		if(itemId == -1) {
			return super.onContextItemSelected( item );
		}
		switch(item.getGroupId()) {
		// Ringtone, notification and alarm share one two-step flow: write-settings access first,
		// then the storage permission inside setRingtoneWithPermission, with the group number
		// carried through as the request code.
		case 1: // ringtone (audio)
			if( ringtoneEnabled ) {
				if( canWriteSettings() ) {
					setRingtoneWithPermission( 1, itemId );
				} else {
					requestWriteSettingsPermission( 1, itemId );
				}
			}
			break;
		case 2: // notification sound (audio)
			if( notificationEnabled ) {
				if( canWriteSettings() ) {
					setRingtoneWithPermission( 2, itemId );
				} else {
					requestWriteSettingsPermission( 2, itemId );
				}
			}
			break;
		case 3: // alarm sound (audio)
			if( alarmEnabled ) {

				if( canWriteSettings() ) {
					setRingtoneWithPermission( 3, itemId );
				} else {
					requestWriteSettingsPermission( 3, itemId );
				}
			}
			break;
		case 4:
		{
			if( shareEnabled ) {
				// share
				Intent sendIntent = null;
				if(this.playlist != null) {
					// The item id is the playlist position; the share text comes from
					// describeItem.
					AudioItem audioItem = this.playlist.getItem( itemId );
					if(audioItem != null) {
						String msg = describeItem( audioItem );
						if(msg.length() == 0) {
							msg = getString( R.string.listening_to, AppUtils.getAppName( this, defaultColor ) );
						}
						sendIntent = new Intent( Intent.ACTION_SEND );
						sendIntent.setType( "text/plain" );
						sendIntent.putExtra( Intent.EXTRA_TEXT, msg );
					} else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if(sendIntent != null) {
					startActivity( sendIntent );
				}
			}
			break;
		}

		case 6: // info
			if( playlist != null ) {
				final AudioItem audioItem = playlist.getItem( itemId );
				if(audioItem != null) {
					// pendingItem must be set before showDialog, since onPrepareDialog starts the
					// lookup from it.
					pendingItem = audioItem;
					showDialog( GET_TRACK_INFO_DIALOG_ID );
				}
			}
			break;

		case 11: // download and play
			if( playlist != null ) {
				AudioItem audioItem = this.playlist.getItem( itemId );
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

					PendingIntent autoPlayIntent = null;
					// Only downloadable, non-live items get here. Each PendingIntent takes a fresh
					// request code from IdGenerator, because with flags 0 an equal intent under
					// the same code would return the existing PendingIntent with its older extras.
					int requestCode = IdGenerator.next();

					// autoplay
					{
						Playlist pl = playlist;
						String title = audioItem.title;
						// autoplay intent
						Intent autoplayIntent = new Intent( "com.elnovan.tokyo.audio.action.PLAY", null, this, AudioService.class );
						autoplayIntent.putExtra( "com.elnovan.tokyo.extra.TRACK_INDEX", itemId );
						autoplayIntent.putExtra( "com.elnovan.tokyo.extra.PLAYER_TYPE", 3 );
						if(pl != null) {
							// The PLAY request carries the index, the playlist id, the manager
							// prefix, the title and a nested PendingIntent that reloads the
							// playlist file, and it goes with the download request.
							autoplayIntent.putExtra( "com.elnovan.tokyo.extra.PLAYLIST_ID", pl.id );
						}
						autoplayIntent.putExtra( "com.elnovan.tokyo.extra.PLAYLIST_MANAGER_PREFIX", Radio177870_PlaylistManager.getActionPrefix() );

						if(title != null && !title.isEmpty()) {
							autoplayIntent.putExtra( "com.elnovan.tokyo.extra.TITLE", title );
						}
						Intent loadIntent = Radio177870_PlaylistManager.createLoadIntent( this, "Radio177870_playlist.json" );
						autoplayIntent.putExtra( "com.elnovan.tokyo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0) );
						autoPlayIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if(autoPlayIntent == null) {
							// unable to get autoplay intent
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// This break leaves the whole switch, so no download is requested
							// without an autoplay intent.
							break;
						}
					}

					// A bound cache service gets a direct call; otherwise the same request goes
					// out as a DOWNLOAD intent on the application context.
					if(audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					} else {
						Intent playIntent = new Intent( "com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						playIntent.putExtra( "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri );
						playIntent.putExtra( "com.elnovan.tokyo.extra.AUTOPLAY", true );
						playIntent.putExtra( "com.elnovan.tokyo.extra.AUTOPLAY_INTENT", autoPlayIntent );
						startService( playIntent );
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12: // download
			if( playlist != null ) {
				AudioItem audioItem = this.playlist.getItem( itemId );
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
					Intent playIntent;
					// Same fallback as above, with AUTOPLAY set to false.
					if(audioCacheService == null) {
						playIntent = new Intent( "com.elnovan.tokyo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						playIntent.putExtra( "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri );
						playIntent.putExtra( "com.elnovan.tokyo.extra.AUTOPLAY", false );
						startService(playIntent);
					} else {
						audioCacheService.downloadFile( audioItem.uri );
					}
				}
			}
			break;

		case 13: // remove
			// Cancelling needs a bound cache service; without one the selection does nothing.
			if( playlist != null &&  audioCacheService != null ) {
				AudioItem audioItem = this.playlist.getItem( itemId );
				if( audioItem != null ) {
					audioCacheService.cancelDownload( audioItem.uri );
				}
			}
			break;

		case 14: // play
		case 15: // stream
			playTrackAt( itemId );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: // pause
			// Pause and stop act only when the selected row is the current track of the playlist
			// the service holds; other rows are ignored.
			if(audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(playlist.matches( servicePlaylist) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService( pauseIntent );
				}
			}
			break;

		case 17: // stop
			if(audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(playlist.matches( servicePlaylist) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					// stop playing
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService( stopIntent );
				}
			}
			break;

		case 18: // reset
		{
			boolean update = false;
			// Resetting the current track also resets the service. For any other row only the
			// stored progress goes to 0, and only when the cache service is bound. The list is
			// redrawn when something changed.
			if(audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(playlist.matches( servicePlaylist) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					// reset service
					audioService.reset();
					if(audioCacheService != null) {
						audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
					}
					update = true;
				} else {
					if(audioCacheService != null) {
						audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
						update = true;
					}
				}
				if(update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		case 19: // delete
			if( playlist != null ) {
				AudioItem audioItem = this.playlist.getItem( itemId );
				if( audioItem != null ) {
					Intent deleteIntent;
					if(audioCacheService == null) {
						deleteIntent = new Intent("com.elnovan.tokyo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra( "com.elnovan.tokyo.extra.FROM_URI", audioItem.uri );
						startService( deleteIntent );
					} else {
						audioCacheService.deleteCachedFile( audioItem.uri );
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected( item );
		}
		// Every handled group consumes the selection, including groups that did nothing because
		// their feature was off.
		return true;
	}

	/**
	 * pendingRequestCode holds the menu group (1 to 3) and pendingRingtoneType holds the playlist
	 * index of the item; both are kept while a permission screen or dialog is open, and -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE marks a
		// device without a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 this access comes with installation; from then on
		// Settings.System.canWrite reports the user's choice.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite( this );
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult matches; Cancel or dismissing
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission( int requestCode, final int itemIndex )
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		showPermissionDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int which )
					{
						switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.elnovan.tokyo" ) );
							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch( requestCode ) {
		case 50:
			// On return from the settings screen, the request moves on to the storage permission
			// step only if writing is now allowed and a request is still pending.
			if( canWriteSettings() ) {
				if( pendingRequestCode != -1 && pendingRingtoneType != -1 ) {
					setRingtoneWithPermission( pendingRequestCode, pendingRingtoneType );
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Second gate after write-settings access. Without WRITE_EXTERNAL_STORAGE it asks for that
	 * permission, first explaining when the system says a rationale is due, and returns;
	 * onRequestPermissionsResult resumes the request. With the permission it maps the group to a
	 * ringtone type: 1 to RINGTONE_TYPE_RINGTONE, 2 to RINGTONE_TYPE_NOTIFICATION_SOUND, and 3 to
	 * RINGTONE_TYPE_ALARM_SOUND (value 4). It then clears the pending record.
	 */
	private void setRingtoneWithPermission( final int requestCode, final int itemIndex )
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				// show dialog to explain, asking to approve,
				// and re-request permission when approved
				showPermissionDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialogInterface, int which )
							{
								switch( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored group as the request code so that
									// onRequestPermissionsResult can map it to a ringtone type.
									ActivityCompat.requestPermissions(Radio177870.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
				// new attempt will be made when permission result is obtained
				return;
			}
			// The group number is the request code here as well.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			// new attempt will be made when permission result is obtained
			return;
		}

		switch( requestCode ) {
		case 1:
			setRingtoneFromItem( itemIndex, RINGTONE_TYPE_RINGTONE );
			break;
		case 2:
			setRingtoneFromItem( itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND );
			break;
		case 3:
			setRingtoneFromItem( itemIndex, RINGTONE_TYPE_ALARM_SOUND );
			break;
		default:
			break;
		}
		// clean up request record
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
	 * shows its own toast. On success it starts SetRingtoneService with the item, the folder and
	 * the type, and the service's reply arrives at SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem( int index, int  ringtoneType )
	{
		// make sure SD card is mounted
		if( isExternalStorageMounted() ) {
			if( playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						String  type = getRingtoneTypeName( ringtoneType );
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
					} else {
						if(!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// set ringtone service
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_ITEM", item);
							svc.putExtra("com.elnovan.tokyo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.elnovan.tokyo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svc);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String  type = getRingtoneTypeName( ringtoneType );
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RINGTONE_TYPE constants have names; any other value throws.
	 */
	private String getRingtoneTypeName( int type )
	{
		int id;
		switch( type ) {
		case RINGTONE_TYPE_ALARM_SOUND:
			id = R.string.alarm_sound;
			break;
		case RINGTONE_TYPE_NOTIFICATION_SOUND:
			id = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
		}
		return getString( id );
	}

	/**
	 * Called when a permission request has been answered.
	 * Overrides {@link Activity#onRequestPermissionsResult(int, String[], int[])}
	 * @param requestCode The request code
	 * @param permissions The permissions
	 * @param grantResults The result
	 */
	@Override
	@SuppressWarnings("JavadocReference")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu groups. A grant continues with the stored item index,
		// a denial or an empty result drops it, and in every case the pending record is cleared
		// afterwards.
		switch(requestCode) {
		case 1:
			// Ringtone
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem( pendingRingtoneType, RINGTONE_TYPE_RINGTONE );
			}
			break;
		case 2:
			// Notification sound
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem( pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION_SOUND );
			}
			break;
		case 3:
			// Alarm sound
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem( pendingRingtoneType, RINGTONE_TYPE_ALARM_SOUND );
			}
			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		// clean up request record
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Called from the lookup callbacks. It clears the lookup state at once, then on the main
	 * thread closes the progress dialog, fills the trackInfo fields and opens the info dialog.
	 * Stats count only when non-null and not the StreamStats.empty() instance; missing tags give
	 * an empty artist, album and year.
	 */
	void showTrackInfo( final AudioItem item, final StreamStats stats, final TrackInfo tags )
	{
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( GET_TRACK_INFO_DIALOG_ID );
							if(stats != null && stats != StreamStats.empty()) {
								String eol = System.getProperty( "line.separator" );
								if(stats.getSongTitle().length() > 0) {
									// With a song title, the dialog title is the item title, a
									// blank line, then the song: item "Station" with song "Tune"
									// gives "Station", an empty line, then "Tune".
									trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								// Five lines: online status, current and unique listeners, peak
								// listeners, maximum listeners and bitrate, joined with the
								// platform line separator.
								trackInfoShoutcast = getString( stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol
										+ getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol
										+ getString( R.string.metadata_peak_listeners, stats.peakListeners ) + eol
										+ getString( R.string.metadata_max_listeners, stats.maxListeners ) + eol
										+ getString( R.string.metadata_bitrate, stats.bitrate );
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = tags != null ? tags.artist : "";
							trackInfoAlbum = tags != null ? tags.album : "";
							trackInfoYear = tags != null ? tags.year : "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( UPDATE_TRACK_INFO_DIALOG_ID );
							isDifferentFromLastHtml( item.uri );
						}
					}
			);
		}
	}

	private boolean isDifferentFromLastHtml( String html )
	{
		// A null address never counts as different, so no remote lookup starts for it.
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Brings a newly loaded or expanded playlist in line with the one the service plays
	 */
	private void reconcilePlaylist( Playlist newPlaylist )
	{
		// Callers assign the playlist field before calling, so the isSame test compares the
		// service list against the new list, and a different service list that does not match is
		// left untouched. Otherwise the service's current index is kept if it still points at its
		// current item; if not, the current item is looked up in the new list, first by item and
		// then by URI, and the result is applied when valid. The service's playback state is then
		// copied and the new list is handed to the service.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.validate();
				if(!servicePlaylist.isSame( playlist )) {
					if(!servicePlaylist.matches( newPlaylist )) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 4 but the item there is not its current
					// item, which sits at 6 in the new list; the item lookup finds 6, and the new
					// list's current index becomes 6. If neither lookup finds it, currentIndex is
					// -1 and the new list's index is left as it was.
					if(currentIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() )) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf( currentItem );
							if(currentIndex == -1) {
								// look up by address instead
								currentIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							currentIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex( currentIndex )) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists( String fileName )
	{
		// False whenever the cache service is not bound or the name is null or empty.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle message; cache changes are not shown here
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files in
	 * storage and with the player. Pinned records lose the pin when the file is gone or storage is
	 * unmounted, DOWNLOADED records gain the pin or fall back to NONE, and queued downloads start
	 * when the network is available. The current track gets PLAYING, STREAMING or PAUSED, and
	 * other rows still marked as playing become STOPPED. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio177870 activity;

		@SuppressWarnings({"unchecked", "ConstantConditions"})
		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.audioCacheService != null) {
				AudioCacheService cacheService = activity.audioCacheService;
				boolean enableCache = isExternalStorageMounted();
				boolean enableDownload = NetworkState.isAvailable();
				AudioService audioService = activity.audioService;
				if( audioService != null ) {
					boolean isPlaying = activity.playlist.matches( audioService.getPlaylist() );
					// When the service plays another list, every use of isCurrent below is paired
					// with isPlaying, so no row here is treated as current.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// The cancel check runs for each item, so the cancel in onStop ends the scan
					// early.
					for( int i = 0 ; i < n && !isCancelled() ; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null ) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs( currentItem );
							if(cacheService.isReady(uri)) {
								CacheItem dataItem = cacheService.getCacheItem(uri);

								if(dataItem.pinned) {
									// unpin when the cached file is gone or caching is off
									if(!(enableCache && activity.cachedFileExists( dataItem.fileName ))) {
										cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if(dataItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(enableCache && activity.cachedFileExists( dataItem.fileName )) {
										cacheService.setItemPinned(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = dataItem.state;

								// Only downloadable, non-live items are fetched.
								if(enableDownload && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri);
									}
								// check on player state if media is current
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Player state is written whether or not the item had a ready cache
							// record.
							if(isPlaying && isCurrent) {
								if(audioService.isPlaying()) {
									cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if(audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin state is reconciled; rows that need no change
					// skip the changed flag through continue.
					int n = activity.playlist.size();
					for( int i = 0 ; i < n && !isCancelled() ; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null ) {
							String uri = audioItem.uri;
							if(cacheService.isReady(uri)) {
								CacheItem dataItem = cacheService.getCacheItem(uri);
								if(dataItem.pinned) {
									if(enableCache && activity.cachedFileExists( dataItem.fileName )) {
										continue;
									}
									cacheService.setItemPinned(uri, false);
								} else if(dataItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(enableCache && activity.cachedFileExists( dataItem.fileName )) {
										cacheService.setItemPinned(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			// Redraws on the main thread only when the pass changed something and was not
			// cancelled.
			if(!isCancelled() && changed) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the control bar and ignores all of them while the
	 * service holds another playlist. A state change sets the buttons, the blink and the time,
	 * then redraws the list so the current row shows its state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle message
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( !isPlaylistPlaying() ) {
				return;
			}
			if("com.elnovan.tokyo.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra( "com.elnovan.tokyo.extra.STATE" );
				intent.getIntExtra( "com.elnovan.tokyo.extra.PLAYER_TYPE", 0 );
				// The state extra is the name of a PlaybackState constant.
				switch( AudioService.PlaybackState.valueOf( text ) ) {
				case Playing:
					updatePlaybackUi();
					updatePlayButtons( true );
					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility( View.VISIBLE );
					}

					break;
				// Paused makes the time blink; Playing, Stopped and Preparing stop the blink and
				// show the time.
				case Paused:
					updatePlayButtons( false );
					if(blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById( R.id.seekbar );
					}
					if(seekBar != null) {
						seekBar.setProgress( 0 );
					}
					setTimeText( "0:00" );
					updatePlayButtons( false );
					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility( View.VISIBLE );
					}
					// On stop the title is blanked unless it already shows the no_track text.
					if(statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( "" );
					}
					break;
				case Preparing:
					if(audioService != null) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayButtons( true );
					if(blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility( View.VISIBLE);
					}
					if(seekBar != null) {
						seekBar.setProgress( 0 );
					}
					setTimeText( "0:00" );
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("com.elnovan.tokyo.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position extra defaults to 0 when absent.
					int seekTo = intent.getIntExtra( "com.elnovan.tokyo.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekTo );
					setTimeText( TimeFormatter.format( seekTo) );
				} else {
					int seekTo = intent.getIntExtra( "com.elnovan.tokyo.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( seekTo) );
				}
			} else if("com.elnovan.tokyo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra( "com.elnovan.tokyo.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes the no_track string; while the service is stopped and a real
				// title is shown, the incoming text is replaced by a blank.
				if( trackTitle == null || trackTitle.length() == 0 ) {
					trackTitle = getString(R.string.no_track);
				} else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// clear the text while stopped
					trackTitle = "";
				}
				setTrackTitle( trackTitle );
			} else if("com.elnovan.tokyo.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if("com.elnovan.tokyo.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra( "com.elnovan.tokyo.extra.ERROR_MESSAGE" );
				// An error message replaces the title text.
				if(error != null) {
					setTrackTitle( error );
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Handle message; no feedback is shown
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if(!"com.elnovan.tokyo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elnovan.tokyo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
	 * keeping the old repeat mode and the stored shuffle order, then reconcile it with the service
	 * and rebind the list. LOADED also saves it again and refreshes the controls; NOT_LOADED falls
	 * back to an expansion; EXPANDED and an expansion error collapse the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handle message
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			Playlist newPlaylist;
			boolean update;

			if("com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the field is replaced, so it tests whether the service held no
				// playlist or the old one; in either case the new list is given to the service
				// below.
				update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrderMode();
				newPlaylist = Radio177870_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist( playlist );

					setupRecyclerAdapter();
					savePlaylistFile();

					if(update) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if(audioService != null) {
						if ( isPlaylistPlaying() ) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if("com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrderMode();
				newPlaylist = Radio177870_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist( playlist );

					setupRecyclerAdapter();

					if(update) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// clear refresh button
				hideRefreshMenu();
			} else if("com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if("com.elnovan.tokyo.Radio177870.PlaylistManager.broadcast.ERROR".equals(action)) {
				// handle error
				String status = intent.getStringExtra( "com.elnovan.tokyo.PlaylistManager.extra.STATUS" );
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch( playlistStatus ) {
					case ERROR_EXPANDING:
						// remove refresh action
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view; if the menu is not built yet it records
	 * refreshPending, and onCreateOptionsMenu expands the item later.
	 */
	private void showRefreshMenu()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshPending = false;
		} else {
			// wait for onCreateOptionsMenu
			refreshPending = true;
		}
	}

	/**
	 * Collapses the item when it exists and clears refreshPending in either case.
	 */
	private void hideRefreshMenu() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshPending = false;
	}

	/**
	 * Play and pause are shown one at a time: pause only when playing is true and the service
	 * holds this playlist, play otherwise. The stop button is left as it is.
	 */
	private void updatePlayButtons( boolean playing )
	{
		// only show as playing when it is this playlist that the service plays
		if(playing && isPlaylistPlaying()) {
			if(playButton == null) {
				playButton = (ImageButton) findViewById( R.id.play );
			}
			if(playButton != null) {
				playButton.setVisibility( View.GONE );
			}
		} else {
			if(playButton == null) {
				playButton = (ImageButton) findViewById( R.id.play );
			}
			if(playButton != null) {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if(playing && isPlaylistPlaying()) {
			if(pauseButton == null) {
				pauseButton = (ImageButton) findViewById( R.id.pause );
			}
			if(pauseButton != null) {
				pauseButton.setVisibility( View.VISIBLE );
			}
		} else {
			if(pauseButton == null) {
				pauseButton = (ImageButton) findViewById( R.id.pause );
			}
			if(pauseButton != null) {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Builds "title (year, artist, album)" from the non-empty parts only, then adds a space and
	 * the URI when the item has one; without a title it uses the URI alone. Title "T", year "1999"
	 * and album "A", with no artist and no URI, give "T (1999, A)". The result is always passed
	 * through the listening_to format, even when the text is empty.
	 */
	private String describeItem( AudioItem audioItem )
	{
		String text = "";
		if(audioItem != null) {
			String uri;
			String title = audioItem.title;
			String year = audioItem.year;
			String album = audioItem.album;
			String artist = audioItem.artist;
			if (title != null && title.length() > 0) {
				boolean useYear, useAlbum, useArtist;
				useYear = year != null && year.length() > 0;
				useArtist = artist != null && artist.length() > 0;
				useAlbum = album != null && album.length() > 0;
				if (useYear || useArtist || useAlbum) {
					text = title + " (";
					if (useYear) {
						text += year;
						if (useArtist) {
							text += ", " + artist;
						}
						if (useAlbum) {
							text += ", " + album;
						}
					} else if (useArtist) {
						text += artist;
						if (useAlbum) {
							text += ", " + album;
						}
					} else if (useAlbum) {
						text += album;
					}
					text += ")";
				} else {
					text = title;
				}
				if (audioItem.hasUri()) {
					uri = audioItem.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += uri;
				}
			} else {
				uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString( R.string.listening_to, text );
	}

	/**
	 * Applies the order to this list and to the service's list, then stores its name under
	 * PLAYLIST_MODE, which getPlaybackOrderMode reads first. A toast appears only for a non-empty
	 * message.
	 */
	private void setPlaybackOrder( Playlist.ShuffleMode mode, String message )
	{
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast( message );
		}
	}

	/**
	 * Sets the mode on the service and on this list, stores its name under REPEAT_MODE, and shows
	 * a toast only for a non-empty message.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if(audioService != null) {
			audioService.setRepeatMode( mode );
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast( message );
		}
	}


	/**
	 * Managed dialog ids for showDialog and removeDialog; they must stay distinct.
	 */
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	private static final int UPDATE_TRACK_INFO_DIALOG_ID = 2;


	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	/**
	 * The RINGTONE_TYPE values differ from the menu groups that select them: group 3 maps to the
	 * alarm value 4.
	 */
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED means storage is mounted with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getAnalyticsEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a playlist built without tracks, carrying this screen's path, modes and id, through
	 * the manager's static setter, then asks the manager to expand it from the four resource
	 * arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
	{
		Intent svc = new Intent( "com.elnovan.tokyo.Radio177870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177870_PlaylistManager.class );
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander( this );
		pe.path = "Radio177870/radio_playlist_630050_504518_177870";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getPlaybackOrderMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.playlistId = getClass().getName();
		Radio177870_PlaylistManager.setCurrentPlaylist( pe.build() );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177870_track_files );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177870_track_titles );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177870_track_descriptions );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177870_track_types );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.FILENAME", "Radio177870_playlist.json" );
		svc.putExtra( "com.elnovan.tokyo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( svc );
		showRefreshMenu();
	}

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the order comes from this playlist, then from the
	 * service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrderMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString( "PLAYLIST_MODE", null ) : null;
		if(storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf( storedMode );
		}
		if( mode == null ) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	private SharedPreferences getAudioPreferences()
	{
		// A shared file with a fixed name, separate from the per-activity preferences that hold
		// the list position.
		return getSharedPreferences( "com.elnovan.tokyo.AudioActivity", Context.MODE_PRIVATE);
	}

}
