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
 * A service that loads and saves a playlist
 */
public class Audio539004_PlaylistManager extends IntentService {
    /**
     * Name of the preferences in which the playlist status is stored
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev455392.app980266.Audio539004.PlaylistManager";
    /**
     * Common action prefix
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.";
    /**
     * Common extra prefix
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app980266.PlaylistManager.";
    /**
     * Loads content of playlist.
     * Broadcast {@link #BROADCAST_LOADED_ACTION} will be broadcast upon completion.
     * Broadcast {@link #BROADCAST_NOT_LOADED_ACTION} will be broadcast if no playlist was loaded.
     */
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    /**
     * Get request parameter for filename of playlist to retrieve
     */
    private static final String LOAD_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The maximum age in milliseconds that a playlist may be before it is considered stale and
     * not loaded (and new copy must be retrieved).
     */
    private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Expands the current playlist using the string-arrays given by the resource id extras.
     * Broadcast {@link #BROADCAST_EXPANDED_ACTION} will be broadcast upon completion.
     * Broadcast {@link #BROADCAST_ERROR_ACTION} will be broadcast upon error.
     */
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    /**
     * Expand request parameter for filename to save to after expanding
     */
    private static final String EXPAND_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Expand request parameter for id of string-array containing individual URLs
     * in the expanded playlist.
     */
    private static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Expand request parameter for id of string-array containing titles for individual URLs
     * in the expanded playlist.
     */
    private static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Expand request parameter for id of string-array containing descriptions for individual URLs
     * in the expanded playlist.
     */
    private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Expand request parameter for id of string-array containing type names for individual URLs
     * in the expanded playlist.
     */
    private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * If true then playlist should be automatically saved after expanding
     */
    private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcasted by playlist manager if specified playlist was found and loaded.
     * The playlist is available from getCurrentPlaylist().
     */
    private static final String BROADCAST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasted by playlist manager if specified playlist was not found (or loaded)
     */
    private static final String BROADCAST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast extra: filename of loaded or not loaded playlist
     */
    private static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Broadcast extra: playlist id of loaded playlist
     */
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Broadcast extra: playlist status
     */
    private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Broadcasted by playlist manager if the expansion was successful.
     */
    private static final String BROADCAST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcasted by playlist manager if an operation failed or was cancelled.
     * The broadcast extras include the status and, where known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Saves loaded or expanded playlist to disk.
     * Broadcast {@link #BROADCAST_SAVED_ACTION} will be broadcast upon completion.
     * Broadcast {@link #BROADCAST_ERROR_ACTION} will be broadcast upon error.
     */
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    /**
     * Request parameter for filename of playlist to save
     */
    private static final String SAVE_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Broadcasted by playlist manager if specified playlist was successfully saved.
     */
    private static final String BROADCAST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Cancels all loading or other actions
     */
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";



    /**
     * The broadcaster to use for broadcasting.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Current playlist (if any)
     */
    private static Playlist currentPlaylist;
    /**
     * Current state of playlist
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader/saver for this service
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The expander for this service
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * True if this service has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Default constructor
     */
    public Audio539004_PlaylistManager() {
        // The name given to the superclass names the worker thread of this IntentService.
        super("Audio539004_PlaylistManager");
    }

    /**
     * Sets the current playlist
     * @param currentPlaylist new playlist
     */
    @SuppressWarnings("SameParameterValue")
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio539004_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Retrieves the current playlist
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any single instance of this service and is shared with
        // callers in the app.
        return currentPlaylist;
    }

    /**
     * Creates the broadcaster
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading (unless saving) and expanding still in progress
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Expansion is cancelled no matter the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Receive cancellation requests
     *
     * @param intent start intent
     * @param flags start flags
     * @param startId start id
     * @return result of the default handling
     * @see #CANCEL_ACTION
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, on the main thread, because onHandleIntent runs requests
        // one at a time and a CANCEL queued behind a long load would only be seen after that load
        // ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // The flag is never cleared in this class, so once set on an instance it makes
                // later LOAD and EXPAND requests on that instance report cancellation.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The default handling still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Load playlist from disk
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
                // With no extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent always passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist loadedPlaylist = null;
                // An empty or missing filename is reported as ERROR_LOADING before any loader is
                // made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                }
                // If cancelled then report the cancellation instead of the result
                if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before the broadcast so receivers
                        // can read it through getCurrentPlaylist.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Resources resources;
                final Playlist oldPlaylist = getCurrentPlaylist();
                // Expansion needs a current playlist to start from; without one it fails at once.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Zero is the default resource id when an extra is missing; it is passed to
                // getStringArray unchanged.
                final int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXPAND_EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename that is not empty; a
                // null filename still passes here and is rejected later in savePlaylist.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING , false);
                Playlist newPlaylist = null;
                // A cancel received before this request started skips the expansion and reports
                // CANCELLED_EXPANDING with the old playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null && null != (resources = getResources())) {
                    playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(typesResId);
                        // Title, URL, image and type are copied from the old playlist so the
                        // expanded one keeps them.
                        playlistExpander.title = oldPlaylist.title;
                        playlistExpander.url = oldPlaylist.url;
                        playlistExpander.imageFilename = oldPlaylist.imageFilename;
                        playlistExpander.type = oldPlaylist.type;
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // If expanding was cancelled then report the cancellation instead of the result
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the old playlist before the new one replaces it
                    // as current.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist becomes current before the broadcast, so receivers read the
                    // expanded playlist.
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // The save runs after the expanded broadcast, so receivers hear EXPANDED first
                    // and then SAVED or ERROR.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                } else if (SAVE_ACTION.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(SAVE_EXTRA_FILENAME));
                } else if (CANCEL_ACTION.equals(action)) {
                    // Handled by onStartCommand()
                }
        }
    }

    /**
     * Loads playlist from disk
     * @param filename playlist filename
     * @param maxAgeMillisecs maximum age at which playlist is used when retrieved from disk
     * @return created playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            // Unable to load
        } else {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long timestamp = System.currentTimeMillis();
                long diffMilli;
                playlistStore.load(this, filename);
                // A cancelled or failed load gives null; only a failed one sets the status here.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    newPlaylist = null;
                } else {
                    diffMilli = timestamp - playlistStore.timestamp;
                    // A maxAge of 0 or less turns the check off. A file time in the future also
                    // counts as stale. For example, with a limit of 86,400,000 a file saved
                    // 90,000,000 ms ago is STALE.
                    if (maxAgeMillisecs > 0 && (diffMilli < 0 || diffMilli > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    } else {
                        newPlaylist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                newPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                newPlaylist = null;
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means onDestroy and CANCEL now act on this saver, not on any
            // earlier loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Only a save that completes without an exception broadcasts SAVED.
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Fall through to broadcast error
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets playlist status
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in the field and also persisted, so other components can read it
        // through readStatus without a reference to this service.
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * Saves playlist status
     * @param propertyName name of property to save
     * @param value new status
     */
    private void storeStatus(String propertyName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(propertyName, value.name());
                // commit writes synchronously, so a readStatus call just after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Retrieves playlist status
     * @param contextWrapper context
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored STATUS the result is UNKNOWN; a stored name that matches no constant
        // makes valueOf throw.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets whether we are expanding a playlist
     * @param contextWrapper for example activity
     * @return true if playlist is being expanded
     */
    @SuppressWarnings("SameParameterValue")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether we are loading or expanding a playlist
     * @param contextWrapper context
     * @return true if playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status =readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether we are saving or expanding a playlist
     * @param contextWrapper context
     * @return true if playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status =readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that loads a playlist with this manager
     * @param context context
     * @param filename playlist filename
     * @return new intent
     */
    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio539004_PlaylistManager.class);
        intent.putExtra(LOAD_EXTRA_FILENAME, filename);
        // An age of 0 turns staleness off, so the saved playlist loads however old it is.
        intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that playlist has been saved
     * @param filename name of playlist that has been saved
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast error
     * @param filename If an error on a playlist identified by its filename then this is the filename. Otherwise pass null
     * @param playlistId is an error on a playlist identified by its id then this is the id. Otherwise pass null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers set it before calling here.
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the prefix used before any action in this class.
     * @return prefix to any action
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
