/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources and saves it, reporting each outcome through local broadcasts. Work intents are
 * handled one at a time on the worker thread in onHandleIntent. A cancel intent is caught earlier
 * in onStartCommand on the main thread, where it flags the running loader or expander through
 * volatile fields. Each status change is written to SharedPreferences, so getStatus can read it
 * from any component even when the service isn't running. The last loaded or expanded playlist
 * sits in a static field that the expand and save actions read, so they need an earlier load or a
 * setLoadedPlaylist call.
 */
package com.mivorio.dev842139.app1005919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565667_PlaylistManager
			extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1005919.Audio565667.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1005919.PlaylistManager.";
	/**
	 * SharedPreferences file that holds the status under the key "STATUS", stored as the enum's
	 * name().
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app1005919.Audio565667.PlaylistManager";
	
	// BROADCAST ACTIONS
	final static String BROADCAST_PLAYLIST_EXPANDED = 	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_LOADED = 	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR = 				ACTION_PREFIX + "broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_SAVED = 		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// INTENT ACTION KEYS
	final static String ACTION_LOAD = 	ACTION_PREFIX + "action.LOAD"; 	// Loads a playlist from a file
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 	// Expands loaded playlist
	final static String ACTION_SAVE =	ACTION_PREFIX + "action.SAVE";		// Saves playlist to file
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	// Cancels loading/expanding

	// INTENT EXTRA KEYS
	final static String EXTRA_FILENAME = 				EXTRA_PREFIX + "extra.FILENAME";				// String
	final static String EXTRA_MAX_AGE_MILLISECS = 		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	// long
	final static String EXTRA_FILES_RES_ID = 			EXTRA_PREFIX + "extra.FILES_RES_ID";			// int
	final static String EXTRA_TITLES_RES_ID = 			EXTRA_PREFIX + "extra.TITLES_RES_ID";		// int
	final static String EXTRA_DESCRIPTIONS_RES_ID = 	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	// int
	final static String EXTRA_TRACK_TYPES_RES_ID = 		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	// int
	final static String EXTRA_SAVE_AFTER_EXPANDING = 	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	// boolean

	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
	 */
	final static String EXTRA_STATUS = 					EXTRA_PREFIX + "extra.STATUS";				// String
	final static String EXTRA_PLAYLIST_ID = 			EXTRA_PREFIX + "extra.PLAYLIST_ID";			//String

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
	 * this value, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives a single intent and the service instance; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist loadedPlaylist;		

	public Audio565667_PlaylistManager() 
	{
		super("Audio565667_PlaylistManager");
	}

	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * An intent built without the max-age extra gets a one-day limit in onHandleIntent, so the
	 * explicit 0 here turns the age check off.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, c, Audio565667_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0ms -> no check of the playlist's age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand request may go
	 * on to save the result.
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	// May be called even when the Service hasn't been started
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		// Falls back to UNKNOWN when nothing was stored yet; valueOf throws
		// IllegalArgumentException if the stored string is not an enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs!=null &&
		   prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio565667_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Updates both the field and SharedPreferences, so in-process checks and other components see
	 * the same status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Broadcast sending depends on this; the manager exists only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent!=null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread before the intent is queued, so it
			// reaches a load or expand that is already running on the worker; the intent is still
			// passed to super and later reaches onHandleIntent, which ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader!=null) {
					// Signal the loader task to stop
					playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
				}
				if(playlistExpander!=null) {
					// Signal the expander task to stop
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent!=null) {

			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day, which
				// fits in an int before widening.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				// A playlist file name is required
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and wins over its result, so a
				// playlist read despite a cancel is dropped.
				if(cancelled || 
				  (playlistLoader!=null && playlistLoader.isCancelled()) ||
				  (playlistExpander!=null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(pl!=null) {
					if(pl!=null) {
						// Notify the UI
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist
						// already see it.
						setLoadedPlaylist(pl);
						bintent.putExtra(EXTRA_FILENAME, filename);
						bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bintent);
					}
				} else {
					// Notify the UI
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set in loadPlaylist(): STALE, NOT_FOUND or ERROR_LOADING.
					// If the loader cancelled, it stays LOADING.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist loadedPl = getLoadedPlaylist();
				if(loadedPl!=null) {
					// We'll include the playlist ID in any messages
					String loadedPlId = loadedPl.id;
	
					// Resource IDs of the string arrays that describe the tracks
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource extra gives 0, and getStringArray then throws
					// Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean wantToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
	
					// Cancelled already?
					if(cancelled) {
						// Cancel arrived before expansion started; nothing is built and the loaded
						// playlist stays as it is.
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPl.id);
						return;
					} else {
						// Any playlist loaded?
						if(loadedPl!=null) {
							// Expand the playlist from the track resource arrays
							Resources r = getResources();
							if(r!=null) {
								// The expander keeps the loaded playlist's id and name, and the
								// default artist, image, album and genre are copied to it, so the
								// expanded playlist replaces the loaded one under the same id.
								playlistExpander = new Playlist.PlaylistExpander(loadedPl.id, loadedPl.name); 
								if(playlistExpander!=null) {
									// Get the arrays of tracks
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Copy the basic info from the loaded playlist to the expander
									playlistExpander.defaultArtist = loadedPl.defaultArtist;
									playlistExpander.defaultImage = loadedPl.defaultImage;
									playlistExpander.defaultAlbum = loadedPl.defaultAlbum;
									playlistExpander.defaultGenre = loadedPl.defaultGenre;
									// The four arrays are passed as they are; their lengths are
									// not checked against each other here.
									expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancelled while expanding?
					if((playlistExpander!=null && playlistExpander.isCancelled())) {
						// Checked before the null test so a cancel mid-expansion is reported as
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlId);
						return;
					}

					if(expanded!=null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(expanded);
	
						// Notify the UI
						if(expanded!=null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE action writes the
							// expanded version.
							setLoadedPlaylist(expanded);
							bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(bintent);
						}
	
						// Save (if expansion ended with cancel or error then expanded will be null)
						if(wantToSave) {
							// savePlaylist moves the status through SAVING to SAVED or
							// ERROR_SAVING, so after expand-and-save the final status is not
							// EXPANDED.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlId);
					}
				} else {
					// No playlist was loaded, so the error carries neither filename nor playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// May be null if nothing was loaded; savePlaylist then reports ERROR_SAVING.
				Playlist pl = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist pl = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this particular loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader!=null) {
			try {
				// Taken before open, so time spent opening the file doesn't count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(playlistLoader.isCancelled() ||
				   playlistLoader.isFailed()) {
					pl = null;
				} else {
					// Check to see if it's too old (if an age has been specified)
					long age = now - playlistLoader.savedTime;
					// With maxAge 86,400,000 and a file saved 25 hours ago, age is 90,000,000, so
					// the playlist is STALE; a saved time in the future gives a negative age and
					// is stale too. A maxAge of 0 or less skips the check.
					if(maxAgeInMillisecs>0 &&
					  (age<0 || age>maxAgeInMillisecs)) {
						pl = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell the AudioService about the loaded playlist
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch(FileNotFoundException e) {
				// The playlist file isn't there
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first above
				// and ends as NOT_FOUND; any other read error ends as ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		// Set to true once a save is attempted, not when it succeeds; the catch below sends its
		// own error, so the !saved branch only covers a null playlist or a null or empty filename.
		boolean saved = false;
		if(pl!=null && 
		   filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see a save in progress.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if(playlistLoader!=null) {
				saved = true;
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					// Notify the UI
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

		// If something failed, broadcast the error
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The reason is taken from the current status field, so each caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * setStatus returns.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit!=null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onDestroy() 
	{
		// A loader is not cancelled while the status is SAVING, so a write already under way is
		// left to finish; a running or pending expander is cancelled in every case.
		if(status!=PlaylistStatus.SAVING) {
			if(playlistLoader!=null &&
			  (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
			}
		}
		if(playlistExpander!=null &&
		  (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
