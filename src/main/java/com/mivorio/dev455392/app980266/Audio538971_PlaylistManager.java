/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Results
 * go out as local broadcasts. The static current playlist is shared with callers, and this class
 * replaces it only after a fresh load or a finished expansion. CANCEL is handled on the main
 * thread in onStartCommand, which is why the fields it touches are volatile.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538971_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build the same strings.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev455392.app980266.Audio538971.PlaylistManager."; }

	public Audio538971_PlaylistManager() {
		super("Audio538971_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses broadcaster, so it has to be set here, before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one savePlaylist made to write the file, so it is left
		// alone; a load in progress is marked cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	// CANCEL acts here on the main thread because queued intents are handled one at a
        	// time, and a cancel sent through onHandleIntent would wait behind the very work it
        	// should stop.
        	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        		// Cancel all operations
        		cancelled = true;        		
            	// The flag is set first so onHandleIntent still sees the cancel when loader or
            	// builder has not been created yet.
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if (builder != null) builder.cancel();
            	this.stopSelf();
        	}
        }

        // The intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
        	final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// Load the specified playlist
    			this.setStatus(PlaylistStatus.LOADING);
    			
            	final String fileName = intent.getStringExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME");
            	// Without the extra the max age is 86400000 ms, one day; createLoadIntent sends 0,
            	// which turns the age check off.
            	final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (fileName != null && !"".equals(fileName)) {

        			playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);

                	// Any of the three cancel signals wins over the load result, even when a
                	// playlist was returned.
                	if (cancelled || 
            			(loader != null && loader.isCancelled()) ||
            			(builder != null && builder.isCancelled())) {
                		// Load has been cancelled.
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(fileName, null);
                		return;
            		}

            		// Return success or fail?
                	if (playlist != null) {
                		// Playlist loaded.                       
						if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // The current playlist is replaced before sending, so a receiver
	                        // calling getCurrentPlaylist gets the new one.
	                        Audio538971_PlaylistManager.setCurrentPlaylist(playlist);
	                        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", fileName);
	                        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
						}
                	}
                	else {
                    	Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status was set by loadPlaylist, so receivers can tell why, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", fileName);
	                    broadcaster.sendBroadcast(broadcastIntent);
                	}
            	}
            	else {
            		// A null or empty file name fails before any file access.
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(fileName, null);
            	}
            }
        	else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	// Expand the current playlist
        		this.setStatus(PlaylistStatus.EXPANDING);
        		
            	playlist = Audio538971_PlaylistManager.getCurrentPlaylist();
            	if (playlist == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	// The id is read before expanding, so error broadcasts name the playlist that was
            	// asked for.
            	final String playlistId = playlist.id;
            	// All four extras must name existing string-array resources: buildPlaylist passes
            	// them straight to getStringArray, which throws Resources.NotFoundException
            	// otherwise, and each defaults to 0 when absent.
            	final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String saveFileName = intent.getStringExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME");
            	// Saving after expansion needs the SAVE_AFTER_EXPANDING flag as well as a file
            	// name; savePlaylist also rejects a null name.
            	final boolean save = (!"".equals(saveFileName) &&
            		intent.getBooleanExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            	// Keeps the pre-expansion playlist for AudioService.onPlaylistExpanded, since the
            	// static field is replaced by the expanded one below.
            	final Playlist currentPlaylist = playlist;

            	playlist = this.buildPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);

            	if (builder != null && builder.isCancelled()) {
            		// Expanding has been cancelled.
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, playlistId);
            		return;
            	}
            	// A cancel seen before expanding has been reported by buildPlaylist.
            	if (cancelled) {
            		return;
            	}

            	// Return success or fail?
            	if (playlist != null) {
            		// Playlist loaded.
            		this.setStatus(PlaylistStatus.EXPANDED);

            		AudioService.onPlaylistExpanded(currentPlaylist);

            		if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio538971_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
            		}

                	// The save runs after the EXPANDED broadcast, so status then moves on to
                	// SAVING and then SAVED or ERROR_SAVING.
                	if (save) {
                		// Save the playlist to the specified file
                		savePlaylist(playlist, saveFileName);
                	}
            	}
            	else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, playlistId);
            	}
            }
        	else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// Save the current playlist
        		this.setStatus(PlaylistStatus.SAVING);

        		// May be null; savePlaylist then sets ERROR_SAVING and broadcasts an error instead
        		// of writing.
        		playlist = Audio538971_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
        	else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        		// Cancelling is handled in onStartCommand
        	}
        }        
    }

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh;
	 * otherwise null, with status set to STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING if
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

    	// Try to load the playlist from file
        long currTime;
        long lastLoadAge;
        Playlist playlist = null;

        // Stored in the field at once so a CANCEL on the main thread can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
                // The time is read before loading, so the age is measured from the start of the
                // load.
                currTime = System.currentTimeMillis();

            	loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Determine the age and validity of the playlist loaded
                	lastLoadAge = currTime - loader.timestamp;
                	// A timestamp in the future gives a negative age and also counts as stale.
                	// Example: max age 86400000 and a playlist stamped 25 hours earlier give an
                	// age of 90000000, so STALE is set and null returned.
                	if (maxAgeMilliSecs > 0 && (lastLoadAge < 0 || lastLoadAge > maxAgeMilliSecs)) {
                		// existing playlist is stale; force refresh
                		this.setStatus(PlaylistStatus.STALE);
                	}
                	else {
                        playlist = loader.createPlaylist(this);
                		this.setStatus(PlaylistStatus.FRESH);

	                	// Playlist still fresh, no need to refresh.
	                    AudioService.onPlaylistLoaded(playlist);
	                }
                }
                else if (loader.hasFailed()) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
        	}
            catch (FileNotFoundException e) {
    			// FileNotFoundException is caught ahead of IOException, its superclass, so a
    			// missing file reports NOT_FOUND instead of ERROR_LOADING.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	        catch (IOException e) {
	        	e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return playlist;
	}

	/**
	 * Expands the static currentPlaylist, not a parameter: the new expander takes its id, name,
	 * title, url, image file name and type plus tracks from the four resource arrays. Returns null
	 * when cancel came first, there is no current playlist or no Resources.
	 */
	private Playlist buildPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

        Playlist playlist = null;

        // A cancel that arrives before expansion starts reports here.
        if (cancelled) {
        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	this.broadcastError(null, currentPlaylist.id);
        }
        else if (currentPlaylist != null) {
	        Resources resources = this.getResources();

	        if (resources != null) {
		        // Stored in the field before the work starts so CANCEL and onDestroy can reach it.
		        builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		        if (builder != null) {
		            String[] files = resources.getStringArray(filesResId);
		            String[] titles = resources.getStringArray(titlesResId);
		            String[] descriptions = resources.getStringArray(descriptionsResId);
		            String[] trackTypes = resources.getStringArray(trackTypesResId);

		            // Copy the properties from the current playlist
		            builder.title = currentPlaylist.title;
		            builder.url = currentPlaylist.url;
		            builder.imageFilename = currentPlaylist.imageFilename;
		            builder.type = currentPlaylist.type;

		            // The four resource arrays are passed to addTracks together as one set of
		            // track fields.
		            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		        }
	        }
        }

        return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Save the playlist to the specified file
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
        	this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
		    	loader.save(this, fileName);

				// Success returns early; every other path, such as a null playlist, an empty name
				// or an IOException, falls through to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVED);
		    	this.broadcastSaved(fileName);
		    	return;
			}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(fileName, null);
	}
	
	/**
	 * Each status change goes to both the field and shared preferences, so readStatus in other
	 * components sees the same value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		this.writeStatus("STATUS", s);
	}
	
	private void writeStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev455392.app980266.Audio538971.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, s.name());
        		// commit writes synchronously, so the value is stored before the broadcast that
        		// follows is sent.
        		editor.commit();
            }
        }
	}

	/**
	 * Returns UNKNOWN until a status has been stored; stored values come from name() in
	 * writeStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev455392.app980266.Audio538971.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
            	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they answer with the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	
	static Intent createLoadIntent(Context context, String fileName) {
        // Launches the service to load a playlist.
        Intent svcIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio538971_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", fileName);

        // A max age of zero disables the age check
        svcIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return svcIntent;
	}
	
    /**
     * Sent only after the file was written and status set to SAVED.
     */
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Status is read at send time, so callers set it first; file name and playlist id are added
     * only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcasts the Intent to notify error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
