/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. The playlist being worked on lives in a
 * static field shared across service instances. A load or an expansion makes its result current,
 * and the expand and save actions read from that field, so an expand fails unless a current
 * playlist already exists. Every step's status is kept in a volatile field for this instance's
 * broadcasts and is also written to SharedPreferences, so other components can poll it through
 * readStatus. Cancel requests are caught in onStartCommand on the main thread, not queued behind
 * the running work.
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

public class Audio539232_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app980266.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app980266.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; sendPlaylistLoaded and
	 * sendPlaylistExpanded set it, and the EXPAND and SAVE actions read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app980266.Audio539232.PlaylistManager.";
	}

	public Audio539232_PlaylistManager() {
		super("Audio539232_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saver, so only loading work is marked cancelled
		// here; a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one after another, so a queued
			// cancel would only be seen after the current work ended; the intent is still passed
			// on and reaches the empty CANCEL branch later.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings({ "boxing", "deprecation" })
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default of 24 h (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// A null or empty filename ends with ERROR_LOADING before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// If we have been told to cancel, report the cancellation
				// instead of a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist covers stale, not found and failed loads; loadPlaylist has
					// already set the status that sendPlaylistNotLoaded puts in EXTRA_STATUS.
					if (playlist != null) {
						sendPlaylistLoaded(playlist, filename);
					} else {
						sendPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so that cancel and error broadcasts can name the
				// playlist even when no result is built.
				String playlistId = source.id;

				Playlist result = null;

				// Read the arguments from the intent.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra and a non-empty filename; a missing filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before the work starts skips the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (source != null) {
					
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// from the main thread while addTracks runs.
						expander = new Playlist.PlaylistExpander(playlistId, source.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							
							// The expanded playlist keeps the source's title, url, image and type;
							// only the tracks come from the four resource arrays.
							expander.title = source.title;
							expander.url = source.url;
							expander.imageFilename = source.imageFilename;
							expander.type = source.type;
							
							result = expander.addTracks(files, titles, descriptions, types)
								.build();
						}
					}
				}

				// If the expansion was cancelled, report that instead of a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {
					// AudioService is told about the source playlist; the broadcast then makes the
					// result current, and the optional save writes that result.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(source);
					
					sendPlaylistExpanded(result);

					// The save runs inside the same intent after PLAYLIST_EXPANDED is sent, so
					// listeners receive the expansion before PLAYLIST_SAVED or the save error.
					if (save) {
						savePlaylist(result, filename);
					}
				} else {
					// ERROR
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Read the arguments from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current when this intent is handled; a null one ends
				// in an ERROR_SAVING broadcast.
				Playlist source = getCurrentPlaylist();
				savePlaylist(source, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded without failure or cancellation and is young
	 * enough; otherwise returns null, with the status recording why. For example, with maxAge
	 * 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds maxAge, so the status becomes
	 * STALE and the result is null. A cancelled load leaves the status at LOADING, and the caller
	 * detects the cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// Kept in the field so a cancel from the main thread can mark this loader while load()
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Determine the age of the playlist from the source. If it is
					// still "young enough", then take a copy and use it. A
					// timestamp in the future makes the file unusable.
					long age = now - loader.timestamp;
					// With maxAge 0 or below, any timestamp is accepted, including one in the
					// future.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Only a successful save returns early; a null source, a null or empty filename, or an
	 * IOException all fall through to the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist source, String filename) {
		if (source != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			// Replaces the loader field with a saver wrapping the source; because the status is
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(source);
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

	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before the broadcast, because the intent carries only the id and receivers read
			// the playlist through getCurrentPlaylist.
			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Indicate status to broadcast listeners.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The field feeds this instance's broadcasts, and the persisted copy is what readStatus
	 * returns to other callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows it.
				ed.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Passes a max age of 0, so any playlist file that loads successfully is used regardless
		// of its timestamp.
		Intent service = new Intent(ACTION_LOAD, null, context, Audio539232_PlaylistManager.class);
		service.putExtra(EXTRA_FILENAME, filename);
		service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return service;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name lets receivers tell cancellation from error kinds; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Indicate status to broadcast listeners.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
}
