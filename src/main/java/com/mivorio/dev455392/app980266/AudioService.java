/*
 * Drives one MediaPlayer at a time over the tracks of a Playlist. Start intents (play, pause,
 * stop, previous, next) and bound callers through LocalBinder control it, and it announces state,
 * track, text, position and errors as local broadcasts. play releases any old player, sets the
 * data source from an asset or a URI, and prepares it asynchronously; onPrepared starts it, and
 * onCompletion asks the playlist where to go next. The static instance and main-thread Handler let
 * playlist managers hand over loaded or expanded playlists from worker threads. Each state change
 * is mirrored into the playlist's playerState.
 */
package com.mivorio.dev455392.app980266;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given and reports its state by local broadcasts
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Player state; the names are sent in the STATE extra
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app980266.audio.action.";
    private static final String START_ACTION = ACTION_PREFIX + "START";
    private static final String PLAY_ACTION = ACTION_PREFIX + "PLAY";
    private static final String PAUSE_ACTION = ACTION_PREFIX + "PAUSE";
    private static final String STOP_ACTION = ACTION_PREFIX + "STOP";
    private static final String PREVIOUS_ACTION = ACTION_PREFIX + "PREVIOUS";
    private static final String NEXT_ACTION = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app980266.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app980266.broadcast.";

    /**
     * The running service, for the playlist managers' static callbacks
     */
    private static AudioService instance;
    /**
     * The static callbacks post through this, so they touch the service's fields on the main
     * thread, the same thread as onStartCommand.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Track the next playlist starts at when auto-play is on
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Track the player holds, or -1
     */
    private int playerIndex = -1;
    /**
     * Only setState changes it, and setState also broadcasts the change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist id and track that wait for the playlist manager to load the saved playlist
     */
    private String awaitedPlaylistId;
    /**
     * -1 makes play fall back to the current or first track.
     */
    private int awaitedTrackIndex = -1;

    /**
     * Called on a playlist manager's worker thread when it loaded a saved playlist; a service that
     * waits for that playlist adopts it and plays the requested track
     * @param loadedPlaylist the loaded playlist
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread, so it matches what onCreate set or onDestroy cleared.
                AudioService service = instance;
                // Only a load whose id matches the awaited one counts. A later PLAY for another
                // playlist replaces awaitedPlaylistId, so an earlier load is then ignored.
                if (service != null && loadedPlaylist != null && service.awaitedPlaylistId != null
                        && service.awaitedPlaylistId.equals(loadedPlaylist.id)) {
                    // Cleared first, so a second delivery of the same playlist does not restart
                    // playback.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loadedPlaylist);
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread before an expanded playlist replaces the given
     * one; a stopped service lets go of the old playlist so the screen hands it the new one
     * @param oldPlaylist the playlist being replaced
     */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service lets go; one that is playing or paused keeps the old
                // playlist object.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(oldPlaylist)
                        && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static callbacks; onDestroy clears it only if no newer instance has
        // replaced it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the service object itself, so callers use its public methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive here; it matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Loads only when the request names a playlist and carries a load intent, and this
            // service holds either no playlist or a different one.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: its manager loads it and onPlaylistLoaded plays the track
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = trackIndex;
                try {
                    // The holder of the PendingIntent loads the playlist, and its manager then
                    // calls onPlaylistLoaded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && (trackIndex == -1 || trackIndex == playerIndex)) {
                resume();
            } else {
                play(trackIndex);
            }
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            // previous and advance move the playlist's current index and report whether there is a
            // track to go to; false leaves playback as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String playAction() {
        return PLAY_ACTION;
    }

    public String pauseAction() {
        return PAUSE_ACTION;
    }

    public String stopAction() {
        return STOP_ACTION;
    }

    public String previousAction() {
        return PREVIOUS_ACTION;
    }

    public String nextAction() {
        return NEXT_ACTION;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly given playlist learns the current player state at once.
            playlist.playerState = state;
        }
    }

    /**
     * With auto-play on, a stopped service starts the playlist at startIndex
     * @param autoPlay true to play
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Only a stopped service with a valid startIndex starts; turning auto-play on while
        // playing or paused changes nothing.
        if (autoPlay && isStopped() && playlist != null && playlist.isValidIndex(startIndex)) {
            play(startIndex);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Gets whether the current track comes over the network
     * @return true for a remote file or a live stream
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote();
    }

    public boolean hasTrack() {
        // Stopped counts as no track, even if the playlist has a current item.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.currentItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * @return duration in ms, -1 when unknown
     */
    public int getDuration() {
        // Reads the player only once it is prepared; in Preparing or Stopped the method returns -1
        // instead.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * @return position in ms, -1 when unknown
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            // The position broadcast goes out as soon as the seek is requested, not when the seek
            // finishes.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Order getPlaylistMode() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist; an invalid index plays the current track, or the first
     * @param trackIndex track index
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // An index that isValidIndex rejects falls back to the current track if that one is
            // valid, otherwise to track 0.
            trackIndex = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.currentItem();
        // The old player is released before the new one is made. playerIndex is set afterwards
        // because releasePlayer resets it to -1.
        releasePlayer();
        playerIndex = trackIndex;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder when it has one, e.g. folder
                // music and uri a.mp3 open music/a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The caller may close the descriptor once setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // fail releases the player, goes to Stopped and broadcasts an error naming the track.
            fail(item);
            return;
        }
        // State and track broadcasts go out before prepareAsync, so listeners see Preparing before
        // onPrepared can report Playing.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        send(textIntent);
        player.prepareAsync();
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Sends no broadcast when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, item.title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playerIndex = -1;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from any player other than the current one.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its order and repeat mode, or playback stops
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // advance with TRACK_END applies the playlist's order and repeat mode; false means there
        // is no next track, so playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.TRACK_END)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Falls back to the empty item, whose title is empty, when there is no current item.
        fail(item != null ? item : AudioItem.empty());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service's.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // This service always sends 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Each broadcast carries the default category, so a receiver's intent filter must list it
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
