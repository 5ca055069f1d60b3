/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a file with a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array resources
 * plus the properties of the last playlist. SAVE writes the last playlist to a file. The static
 * lastPlaylist passes results from one step to the next and to callers, so EXPAND and SAVE rely on
 * an earlier LOAD, EXPAND or setLastPlaylist. Each status change is held in a field and written to
 * private shared preferences, where the static readStatus helpers read it; a CANCEL intent skips
 * the queue and flags the current loader and expander to stop.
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

/**
 * Performs the functions of loading, saving and expanding playlists
 */
public class Audio539236_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND results are stored here, and
     * EXPAND and SAVE read it when they start.
     */
    private static Playlist lastPlaylist; // shared with other components through getLastPlaylist()
    /**
     * Replaced by each load and by each save, so cancellation reaches whichever loader was created
     * most recently.
     */
    private volatile Playlist.PlaylistLoader loader; // make sure the cancel action sees the right object to cancel
    private volatile Playlist.PlaylistExpander expander; // make sure the cancel action sees the right object to cancel
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled; // set on cancelling
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other components in the package replace the playlist that a following EXPAND or SAVE
     * will use.
     */
    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, before any intent is handled, because every broadcast goes through
        // localSend.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // last opportunity to cancel a running loader / expander
        if(status != PlaylistStatus.SAVING) { // don't interrupt a save
            // Only work that is still pending or running is flagged; a loader that has already
            // finished is left as it is.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                // loaders will quit asap
            }
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // expander will quit asap
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here so it takes effect immediately instead of waiting in the intent queue
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                // loaders will quit asap
            }
            if (expander != null) {
                expander.cancel(); // expander will quit asap
            }
            // Asks the service to stop; onDestroy then flags any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId); // handle the intent as normal
    }

    /* 'Public' string constants. */

    public static String getActionPrefix() {
        // Shared prefix for the action and broadcast names; the EXTRA_ constants spell out their
        // own prefix.
        return "com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.";
    }

    /**
     * Recognised only in onStartCommand, which acts on it before it reaches the queue.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME"; // playlist file name
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app980266.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS"; // for error and not-loaded broadcasts
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.PLAYLIST_ID"; // for playlist broadcasts

    /* End constants */


    public Audio539236_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio539236_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, 86400000 ms is the limit; createLoadIntent always
                // supplies 0 instead, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // BROADCAST_ERROR.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // CANCEL arrived is dropped and a CANCELLED_LOADING error is sent instead.
                    if((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if(playlist != null) { // always true
                            // notify listeners that the playlist is available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getLastPlaylist finds the new playlist.
                            lastPlaylist = playlist; // save for caller
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id; the playlist itself is fetched through
                            // getLastPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localSend(broadcastIntent);
                        }
                    } else {
                        // nothing loaded (not found, stale or error) - report the status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist last set (NOT_FOUND, STALE
                        // or ERROR_LOADING).
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localSend(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last LOAD, EXPAND or setLastPlaylist left here; with
                // nothing there the request fails as ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = lastPlaylist;
                if(playlist != null) {
                    String playlistID = playlist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); // may not be set
                    // Saving after expanding needs the flag and a filename; savePlaylist also
                    // rejects a null or empty name and then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this intent was taken from the queue stops the
                    // expansion before any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Assigned to the field before tracks are added, so a CANCEL
                                // arriving during addTracks can reach this expander.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    // carry the loaded playlist's properties over to the expanded one
                                    expander.title = playlist.title;
                                    expander.url = playlist.url;
                                    expander.imageFilename = playlist.imageFilename;
                                    expander.type = playlist.type;

                                    // The four arrays are passed in the same order as their
                                    // resource ids; a null result from build is reported below as
                                    // ERROR_EXPANDING.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expansion cancelled while it ran is reported as CANCELLED_EXPANDING.
                    if((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // hand the playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist; // save for caller
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localSend(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast
                        // and sends its own SAVED or error broadcast.
                        if(save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; with no last
                // playlist or no filename it goes straight to the error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * All broadcasts stay inside the app process, delivered through LocalBroadcastManager.
     */
    private void localSend(Intent broadcastIntent) {
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough; every
     * other path returns null, and the caller reports from the cancel flags or from the status
     * left here (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retval = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) { // always non-null
            try {
                // try to load the playlist
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 5000 ms before currentTime gives loadedAge 5000, which
                    // passes a limit of 86400000; a timestamp ahead of currentTime gives a
                    // negative age, which counts as stale unless the limit is 0 or less.
                    long loadedAge = currentTime - loader.timestamp; // age of the loaded data
                    // a max age of 0 or less disables the staleness check
                    if ((maxAgeMillisecs <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAgeMillisecs))) {
                        retval = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the new playlist before the LOADED broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Any path that does not reach a successful save falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // saves are serialised because the intent service handles one intent at a time
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to write it out; the loader field now points at
            // this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status); // persisted so that other components can read it
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // Written with commit, which is synchronous, so readStatus in another component sees the
        // new status as soon as setStatus returns.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit(); // always immediate
            }
        }
    }

    /** Global method to help examine status from outside. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf needs the stored text to match an enum constant name exactly;
                // persistStatus only ever stores name() values.
                retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance, but they see only the latest status, such as SAVING
     * during a save that follows an expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /* Common intent methods. */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class target sends the intent to this service when it is passed to
        // startService.
        Intent retval = new Intent(ACTION_LOAD, null, context, Audio539236_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return retval;
    }

    private void broadcastSaved(String filename) {
        // tell listeners that the save has finished
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localSend(broadcastIntent);
    }

    /**
     * The status extra carries the current status field, so callers set the status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // error broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localSend(broadcastIntent);
    }

}
