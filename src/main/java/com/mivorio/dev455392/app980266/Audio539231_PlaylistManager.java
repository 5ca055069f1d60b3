/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome through local broadcasts that carry the
 * filename, playlist id or status name. The latest loaded or expanded playlist is kept in a static
 * field shared with the rest of the package, and expand and save take it as their input. Every
 * status change goes both to a volatile field and to a private preferences file, so readStatus and
 * the is... helpers can report progress to other components. A cancel intent is acted on in
 * onStartCommand on the main thread, where it can flag the loader or expander that the worker
 * thread is using, and then stops the service.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539231_PlaylistManager
        extends
        IntentService
{
    private static final String ACTION_BASE =
            "com.mivorio.dev455392.app980266.Audio539231.PlaylistManager.";
    private static final String ACTION_LOAD         = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND       = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE         = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL       = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_BASE          =
            "com.mivorio.dev455392.app980266.PlaylistManager.extra.";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value means no limit in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME          = EXTRA_BASE + "FILENAME";
    /**
     * Has effect only when EXTRA_FILENAME is also supplied, because that filename is the target of
     * the save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                                        EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Ids of four string-array resources that the expander reads as parallel track lists.
     */
    private static final String EXTRA_FILES_RES_ID        = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS              = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_BASE + "PLAYLIST_ID";
    
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers inside this process get them.
     */
    private static final String BROADCAST_BASE =
                                            "com.mivorio.dev455392.app980266.Audio539231.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = 
                                                    BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
                                                    BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
                                                    BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
                                                    BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = 
                                                    BROADCAST_BASE + "ERROR";

    /**
     * Private preferences file that holds the name of the last status under PREFS_KEY_STATUS.
     */
    private static final String PREFS_FILE =
            "com.mivorio.dev455392.app980266.Audio539231.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives a single service instance; a load or expand that succeeds replaces
     * it, expand and save read it, and setCurrentPlaylist lets other classes seed it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy and onStartCommand read it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only ever set to true, so once a cancel arrives, later intents handled by the same instance
     * also see it.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds whichever loader was created last, for a load or for a save, so cancel and onDestroy
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Audio539231_PlaylistManager()
    {
        super("Audio539231_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio539231_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio539231_PlaylistManager.currentPlaylist;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is left alone and a write
        // that is still running is not marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        // Android may pass a null intent here; only a non-null cancel action is handled before the
        // intent is queued.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Handled here rather than in onHandleIntent, because the worker queue is serial
                // and a queued cancel would only run after the load or expand it is meant to stop.
                cancelled = true;

                if (loader != null)
                {
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class queues every intent for onHandleIntent, cancel included; there it matches
        // an empty branch.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is set before the filename is checked, so an empty name moves the
                // persisted status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent;
                // createLoadIntent passes 0, which means no limit.
                long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((playlistFilename == null) || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // loadPlaylist returns a playlist only in the FRESH case; on STALE, NOT_FOUND,
                // ERROR_LOADING or a cancelled load it returns null.
                Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeInMillis);
                // Checked after loading because the main thread can set these flags while the load
                // runs; a cancelled load ends with CANCELLED_LOADING, not the not-loaded
                // broadcast.
                if (cancelled || ((loader != null) && loader.isCancelled()) || 
                		((expander != null) && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null)
                {
	                if (playlist != null)
	                {
	                    Intent i = new Intent();
	                    i.setAction(BROADCAST_PLAYLIST_LOADED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is replaced before the broadcast, so receivers that
	                    // call getCurrentPlaylist get the new one.
	                    Audio539231_PlaylistManager.currentPlaylist = playlist;
	                    i.putExtra(EXTRA_FILENAME, playlistFilename);
	                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(i);
	                }
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status name so receivers can tell STALE, NOT_FOUND and
                    // ERROR_LOADING apart.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Local snapshot, so a later change to the static field does not swap the source
        		// during expansion.
        		Playlist sourcePlaylist = currentPlaylist;
        		boolean saveAfterExpanding;
        		if (sourcePlaylist != null)
        		{
        		    String sourcePlaylistId = sourcePlaylist.id;
	                // Each id must name a string-array resource, because getStringArray throws
	                // Resources.NotFoundException for an id it cannot resolve and nothing here
	                // catches it.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filenameAfterExpanding = 
	                                         intent.getStringExtra(EXTRA_FILENAME);
	                // Example: a null filename with the flag true gives true, since "" does not
	                // equal null; savePlaylist then rejects the null name and broadcasts
	                // ERROR_SAVING.
	                saveAfterExpanding = !"".equals(filenameAfterExpanding) /* Not blank */
                           && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that is already set skips
                    // the whole build.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before building, so a cancel arriving on the
                            // main thread can stop addTracks or build.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                // Copy core playlist details
                                expander.title = sourcePlaylist.title;
                                expander.url = sourcePlaylist.url;
                                expander.imageFilename = sourcePlaylist.imageFilename;
                                expander.type = sourcePlaylist.type;
                                // The four arrays are passed in the same order to addTracks, and
                                // build returns the new playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over any playlist that was
                    // produced.
                    if ((expander != null) && expander.isCancelled()) /* Cancelled */
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService is given the source playlist, not the expanded one.
                    	AudioService.onPlaylistExpanded(sourcePlaylist);
                    	
                        if (expandedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load, so receivers read the
                            // expanded playlist.
                            Audio539231_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Optionally save the playlist under
                        // a new filename
                        if (saveAfterExpanding)
                        {
                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not stay persisted.
                            savePlaylist(expandedPlaylist, filenameAfterExpanding);
                        }
                    }
                    else
                    {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
        		}
        		else
        		{
        		    // No source to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; a null playlist or a
                // blank filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillis)
    {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long nowInMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without a status change, leaving LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now 1,000,000 and timestamp 400,000 give an age of 600,000, which is
                // accepted under the 86,400,000 default; a timestamp after now gives a negative
                // age, which is accepted only when there is no limit.
                long loadedPlaylistAgeInMillis = nowInMillis
                    - loader.timestamp;
                if ((maxPlaylistAgeInMillis <= 0) /* Unlimited age */
                    || ((loadedPlaylistAgeInMillis >= 0) && (loadedPlaylistAgeInMillis <= maxPlaylistAgeInMillis)))
                {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(
            final Playlist playlist,
            final String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                // Can't save if there is no loader available
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here is what keeps a successful save out of the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Persisted on each change so that other components can query progress through readStatus.
        storeStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void storeStatus(
            String key,
            PlaylistStatus valueToStore)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, valueToStore.name());
                // commit writes synchronously, so the status is on disk before the caller
                // broadcasts it.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_KEY_STATUS))
        {
            String strValue = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(strValue);
        }
        return result;
    }
    
    /**
     * Like the two helpers below, it reads the last persisted status, so it reports the state left
     * by the last run, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Targets this service explicitly and passes 0 for the age, so the playlist is loaded however
     * old it is.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio539231_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L/* No age limit */);
        return i;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Reads the status field when called, so setStatus must run before this call for the broadcast
     * to carry the new status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Exposes the prefix shared by every action string, for example so callers can match this
     * service's actions.
     */
    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }
}
