/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The current status is held in a
 * volatile field and also written to a private shared-preferences file, so the static helpers such
 * as readStatus can query it from other components without the service running. A playlist that
 * loads or expands successfully is kept in a static field, and ACTION_EXPAND and ACTION_SAVE work
 * on whatever is stored there. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the active loader or expander while the worker thread is still busy.
 */
package com.elnovan.tokyo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177866_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, while extras use INTENT_EXTRA_PREFIX, which lacks
	 * the class-specific segment.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.elnovan.tokyo.Radio177866.PlaylistManager.";
	private static final String INTENT_BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	public static final String INTENT_EXTRA_PREFIX = "com.elnovan.tokyo.PlaylistManager.extra.";
	/**
	 * The action prefix without its trailing dot, "com.elnovan.tokyo.Radio177866.PlaylistManager",
	 * used as the preferences file name.
	 */
	public static final String SETTINGS_ID = INTENT_ACTION_PREFIX.substring( 0, INTENT_ACTION_PREFIX.length() - 1 );
	
	/** Key under which the current status is kept in the shared preferences. */
	private static final String SETTING_STATUS = "STATUS";
	
	/**
	 * Extras read by onHandleIntent. PARAM_MAX_AGE is in milliseconds, and a value of zero or
	 * below turns off the age check in loadPlaylist.
	 */
	public static final String
		PARAM_MAX_AGE                  = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		PARAM_FILENAME                 = INTENT_EXTRA_PREFIX + "FILENAME",
		PARAM_PLAYLIST_ID              = INTENT_EXTRA_PREFIX + "PLAYLIST_ID",
		PARAM_FILES_RES                = INTENT_EXTRA_PREFIX + "FILES_RES_ID",
		PARAM_TITLES_RES               = INTENT_EXTRA_PREFIX + "TITLES_RES_ID",
		PARAM_DESCRIPTIONS_RES         = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		PARAM_TRACK_TYPES_RES          = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		PARAM_SAVE_AFTER_EXPANDING     = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS                   = INTENT_EXTRA_PREFIX + "STATUS";
	
	/**
	 * ACTION_* intents are sent to this service, and BROADCAST_* results are sent back through
	 * LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String
		ACTION_LOAD               = INTENT_ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND             = INTENT_ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE               = INTENT_ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL             = INTENT_ACTION_PREFIX + "action.CANCEL",
		
		BROADCAST_PLAYLIST_LOADED     = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED   = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED      = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_ERROR               = INTENT_BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives single intents and service instances. A successful load or expand
	 * sets it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this instance, so every later intent this
	 * instance handles is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * IntentService names its worker thread after this string. UNKNOWN lives only in memory until
	 * setStatus writes it, so readStatus still returns the previously stored value.
	 */
	public Radio177866_PlaylistManager()
	{
		super( "Radio177866_PlaylistManager" );
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates an intent that loads a playlist regardless of its age.
	 */
	static Intent createLoadIntent( Context applicationContext, String filename )
	{
		// A max age of 0 makes loadPlaylist skip the staleness check, so the file loads however
		// old it is.
		Intent loadIntent = new Intent( ACTION_LOAD, null, applicationContext, Radio177866_PlaylistManager.class );
		loadIntent.putExtra( PARAM_FILENAME, filename );
		loadIntent.putExtra( PARAM_MAX_AGE, 0L );
		
		return loadIntent;
	}
	
	/**
	 * Returns null when the loader is cancelled or has failed (status stays unchanged), when the
	 * file is stale, missing or fails to read; only a fresh load sets FRESH and returns a
	 * playlist.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null )
		{
			try
			{
				// Time is taken before load, so the time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load( this, filename );
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() )
					return playlist;
				
				long age = now - playlistFile.timestamp;
				// With a max age of 86400000 and a timestamp 90000000 ms before now, age exceeds
				// the limit and the file is STALE; a timestamp in the future gives a negative age
				// and is also STALE.
				if ( maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis ) )
				{
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
				
				playlist = playlistFile.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				playlist = null;
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * A stored string that names no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( SETTINGS_ID, MODE_PRIVATE );
		if ( settings != null && settings.contains( SETTING_STATUS ) )
			status = PlaylistStatus.valueOf( settings.getString( SETTING_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty name fails at once with ERROR_SAVING. Otherwise status goes
	 * SAVING, then SAVED or ERROR_SAVING, and the new loader is stored in playlistFile, where
	 * onDestroy checks it.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		playlistFile = new Playlist.PlaylistLoader( playlist );
		if ( playlistFile == null )
			return;
		
		try
		{
			playlistFile.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastSaved( filename );
		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * Every change is also persisted, so readers in other components see the same status the
	 * broadcasts report.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		putStatus( SETTING_STATUS, status );
		
	}
	
	private void broadcastSaved( String filename )
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( PARAM_FILENAME, filename );
		broadcastManager.sendBroadcast( resultIntent );
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void putStatus( String key, PlaylistStatus status )
	{
		SharedPreferences settings = getSharedPreferences( SETTINGS_ID, MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so setStatus must be called first for the broadcast
	 * to carry the right reason.
	 */
	private void broadcastError( String filename, String id )
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction( BROADCAST_ERROR );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			resultIntent.putExtra( PARAM_FILENAME, filename );
		if ( id != null )
			resultIntent.putExtra( PARAM_PLAYLIST_ID, id );
		broadcastManager.sendBroadcast( resultIntent );
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only while status is not SAVING. An expander that is
		// pending or running is always cancelled.
		if ( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// A null intent carries no action, so there is nothing to do.
		if ( intent == null )
			return;
		
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			
			String filename = intent.getStringExtra( PARAM_FILENAME );
			// default maximum age: one day
			long maxAge = intent.getLongExtra( PARAM_MAX_AGE, 86400000L );
			// A missing or empty filename fails before any load is attempted.
			if ( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			Playlist playlist = loadPlaylist( filename, maxAge );
			// Cancellation is checked after the load returns, so a cancel that arrives during
			// loading discards even a playlist that was read.
			if ( cancelled ||
				 ( playlistFile != null && playlistFile.isCancelled() ) ||
				 ( expander != null && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			if ( playlist != null )
			{
				Intent resultIntent = new Intent();
				resultIntent.setAction( BROADCAST_PLAYLIST_LOADED );
				resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The static field and AudioService are updated before the broadcast goes out, so
				// receivers that call getLoadedPlaylist get the new playlist.
				loadedPlaylist = playlist;
				AudioService.onPlaylistLoaded( playlist );
				resultIntent.putExtra( PARAM_FILENAME, filename );
				resultIntent.putExtra( PARAM_PLAYLIST_ID, playlist.id );
				broadcastManager.sendBroadcast( resultIntent );
			}
			else
			{
				Intent resultIntent = new Intent();
				resultIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
				resultIntent.putExtra( EXTRA_STATUS, status.name() );
				resultIntent.putExtra( PARAM_FILENAME, filename );
				broadcastManager.sendBroadcast( resultIntent );
			}
			return;
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist playlist = loadedPlaylist;
			if ( playlist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			else
			{
				String id = playlist.id;
				// All four array resource ids must be passed. The default 0 is no valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra( PARAM_FILES_RES, 0 );
				int titlesResId = intent.getIntExtra( PARAM_TITLES_RES, 0 );
				int tracksDescrResId = intent.getIntExtra( PARAM_DESCRIPTIONS_RES, 0 );
				int trackTypeResId = intent.getIntExtra( PARAM_TRACK_TYPES_RES, 0 );
				String filename = intent.getStringExtra( PARAM_FILENAME );
				// A null filename passes this check. If saving was requested, savePlaylist then
				// reports ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpand = ! "".equals( filename ) &&
					                      intent.getBooleanExtra( PARAM_SAVE_AFTER_EXPANDING, false );
				
				Playlist expanded = null;
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if ( playlist != null )
				{
					final Resources res = getResources();
					if ( res != null )
					{
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );
						if ( expander != null )
						{
							String[] files = res.getStringArray( filesResId );
							String[] titles = res.getStringArray( titlesResId );
							String[] descriptions = res.getStringArray( tracksDescrResId );
							String[] trackTypes = res.getStringArray( trackTypeResId );
							// Copies the loaded playlist's lists and modes into the expander
							// before expand receives the resource arrays and build produces the
							// new playlist.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.files = playlist.files;
							currentExpander.descriptions = playlist.descriptions;
							currentExpander.titles = playlist.titles;
							currentExpander.trackTypes = playlist.trackTypes;
							currentExpander.shuffleMode = playlist.shuffleMode;
							currentExpander.repeatMode = playlist.repeatMode;
							expanded = currentExpander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// Cancellation is checked before the result, so a cancelled expansion is discarded
				// even if build returned a playlist.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, id );
					return;
				}
				else if ( expanded != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					
					AudioService.onPlaylistExpanded( expanded );
	
					if ( expanded != null )
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
						// writes the expanded version.
						loadedPlaylist = expanded;
						resultIntent.putExtra( PARAM_PLAYLIST_ID, expanded.id );
						broadcastManager.sendBroadcast( resultIntent );
					}
					
					// Saving sends its own SAVED or ERROR broadcast after the EXPANDED one, and
					// the status ends as SAVED or ERROR_SAVING, not EXPANDED.
					if ( saveAfterExpand )
					{
						savePlaylist( expanded, filename );
						return;
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, id );
					return;
				}
			}
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			// savePlaylist sets SAVING again unless its arguments are invalid, in which case it
			// sets ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			
			savePlaylist( loadedPlaylist, intent.getStringExtra( PARAM_FILENAME ) );
			return;
		}
		else if ( ACTION_CANCEL.equals( action ) )
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as soon as the cancel intent arrives, so the active loader or
		// expander is flagged while the worker thread is still inside them. The cancel intent is
		// still queued afterwards, and onHandleIntent does nothing with it. stopSelf asks the
		// service to stop, which leads to onDestroy.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( playlistFile != null )
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
}
