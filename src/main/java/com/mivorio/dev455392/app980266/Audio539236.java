/*
 * Shows one playlist of audio tracks in a list, and drives playback through a bound AudioService
 * whose progress comes back as local broadcasts. The playlist is either built straight from array
 * resources or, when it is expandable, loaded, expanded and saved as a JSON file by the
 * Audio539236_PlaylistManager service, which hands results back through a static slot and
 * broadcasts. The `playlist` field is the shared state: receivers, the service connection and the
 * menu handlers replace or read it, and hand it to the service when this list is the one playing.
 * onStart binds the service and registers three receivers, and onStop undoes both, so those
 * callbacks run only between these two calls. Per-track context actions cover track info dialogs,
 * downloads through AudioCacheService, sharing, and setting a track as ringtone, notification or
 * alarm sound after a chain of permission prompts.
 */
package com.mivorio.dev455392.app980266;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Receives the transport button clicks and the list adapter's item click and context menu
 * callbacks, so refreshPlaylistView passes this activity to the adapter three times.
 */
public class Audio539236 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean useDefaults = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Builds the string "audio_event": "Audio" lowercased, then an underscore, then "event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
               "_" +
               "event";
    }

    /**
     * Last toolbar color received from onToolbarSwatchReady, other than -1; it paints the
     * music_controls header background.
     */
    private int toolbarColor;

    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo, and the share paths pass it
     * to AppInfo.getShareAppName when a track gives no text.
     */
    int appId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM for the ringtone action waiting on a
     * permission; -1 means nothing is pending. It has to live in a field because the rationale
     * dialog, the system prompt and the write-settings screen all return through separate
     * callbacks.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position that goes with permissionRequest, read back by onRequestPermissionsResult
     * and onActivityResult; reset to -1 together with it.
     */
    private int permissionArg = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced by applyColors from the
     * theme or the toolbar swatch; updateShuffleIcon and updateRepeatIcon pick between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 once both the list
     * and the service are ready, then clears it; onCreate starts it at false.
     */
    private boolean pendingLoad;

    /**
     * Reference handed out by the service binder in onServiceConnected and dropped in onDestroy;
     * every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks that a bind was requested; onStop clears both flags, and onStart binds
     * again only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which entries onCreateContextMenu adds and which of them
     * onContextItemSelected acts on.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareMenu = true;
    /**
     * Next visibility for the elapsed-time view; the blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private CacheManager cacheObserver;
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once the playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Display rotation taken in onCreate, or -1 when there is no display.
     */
    private int rotation = -1;
    /**
     * True while the track info dialog is open; saved in the instance state so a recreated
     * activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private boolean configChanging;
    /**
     * Text sections of the track info dialog. They survive recreation through the instance state,
     * and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value is saved in the instance state, and
     * onCreate then treats the fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    InfoTask infoTask;
    /**
     * A URL for which isNewInfoUrl returns false, so onPrepareDialog skips the online lookup for
     * it; kept in the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the track list is built by the playlist manager rather than straight from
     * resources; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner and showRefreshAction clears the flag.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item at all.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view is swapped for a spinner; null when the menu has
     * none.
     */
    private MenuItem refreshItem;
    /**
     * Last text given to setTrackTitle. Several checks compare it with the "no track" string, and
     * it is restored in onCreate.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Defers to the shared checker, keyed "material", to decide whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    /**
     * Class names of the parent activities, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Activity title and type strings that the base class uses for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio539236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The base class calls this to install the layout; audio_main must hold the music_controls
     * stub and the recycler view used below.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The remaining flags tell the base class not to tint the window, that this is not a detail
     * screen, and that a toolbar is used.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    ////////////////
    // Activity lifecycle
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, and decides how the playlist is obtained: built at
        // once from resources, loaded from the manager's file, or left to a manager task already
        // running. The audio service is not bound here, so any autoplay waits for
        // onServiceConnected.
        super.onCreate(savedInstanceState);

        Intent intent;

        // Local broadcasts are used both to receive from the audio, ringtone and playlist services
        // and to register receivers in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio539236_activity_title);

        // Replaces the stub with the music_controls layout; if the stub is missing nothing is
        // inflated and the controls simply aren't found later.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID gives the inflated view no id of its own. It keeps whatever id the
            // music_controls layout declares, and onToolbarSwatchReady looks it up by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisibility toggles
        // them later; every button is null-checked so a layout without one still works.
        if (playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) this.findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) this.findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is required: the next lines and several later
        // methods dereference it without a check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The share app id is resolved once; a recreated activity starts at -1 again and looks it
        // up again.
        if (this.appId == -1) {
            this.appId = AppInfo.getShareAppId(this);
        }

        // True when the track info dialog was open or a fetch for it was pending before
        // recreation; it shortens the playlist file's allowed age below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Keys here must match those written in onSaveInstanceState; a missing string key
            // restores null, and the scroll offset defaults to 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved status line straight back into the title view, before any service
            // state is known.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // These three flags let the refresh spinner and menu come back as they were once
            // onCreateOptionsMenu runs again.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingLoad = false;
        // When the manager is not already loading or expanding, this activity decides here how to
        // get its list; otherwise it waits for the manager's broadcast.
        if (!Audio539236_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if playlist is set to automatically update
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio539236_track_types,
                R.array.Audio539236_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; with the info dialog open or
                // pending the age becomes 0 instead. The loaded list arrives as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Make the playlist now, since we can never refresh it
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id must match the one used in expandPlaylist. The playlist's matches
                // comparisons against the service's copy may depend on it.
                playlistExpander.key = "Audio539236/playlist_4";
                playlistExpander = playlistExpander.withTracks(this,
                    R.array.Audio539236_track_files,
                    R.array.Audio539236_track_titles,
                    R.array.Audio539236_track_descriptions,
                    R.array.Audio539236_track_types);
                // The built list takes its shuffle and repeat modes from getShuffleMode and
                // getRepeatMode, and uses this class's name as its playlist id.
                playlistExpander.origin = Playlist.Origin.AUTOMATIC;
                playlistExpander.order = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                // At this point the service is usually not bound, so refreshPlaylistView only
                // installs the adapter; autoplay happens later in onServiceConnected.
                this.refreshPlaylistView();
            }
        }
        else {
            // Expanding playlist
            // If this is the first time, then the Intent handler won't have had a chance to run
            // and set playlistExpandable yet, so do it now
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio539236_track_types, R.array.Audio539236_track_files);
            }

            // If the manager is expanding, show the spinner; if the menu doesn't exist yet this
            // only sets refreshPending.
            if (Audio539236_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, 
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once, from the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme; onToolbarSwatchReady
        // calls this again with a real color.
        this.applyColors(-1);
    }
    
    /**
     * Sets activeColor and inactiveColor, then tints the transport controls and time labels.
     * Because -1 is the "no swatch" marker, a swatch of opaque white (0xFFFFFFFF equals -1) also
     * takes the theme path.
     */
    private void applyColors(int swatchColor) {
        // Use toolbar's to set control colors, otherwise use color from the image itself
        if (swatchColor == -1) {
            // No swatch, check the Toolbar theme
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                // Use the swatch color for the theme
                this.activeColor =
                    ThemeUtils.extractColor(ThemeUtils.themed(this, id));
            }
        }
        else {
            this.activeColor = swatchColor;
        }
        // The inactive color equals the active one unless a toolbar theme is found to derive a
        // distinct shade from.
        this.inactiveColor = activeColor;

        // The theme attribute is resolved again here, independent of which branch picked the
        // active color.
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            // Use an inactive color that goes with the theme
            this.inactiveColor =
                ThemeUtils.deriveColor(ThemeUtils.themed(this, id), activeColor);
        }

        // Play, pause, prev, next and the time labels get the active color; shuffle and repeat
        // start inactive, and updateShuffleIcon and updateRepeatIcon later pick per mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A toolbar color of -1 skips the header background, but the controls are still recolored from
     * the status bar color; a status bar color of -1 falls back to the theme in applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout header =
                (LinearLayout) findViewById(R.id.music_controls);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        
        applyColors(statusBarColor);
    }

    @Override
    public void onStart() {
        // Binds the audio service and registers the three local receivers, each at most once per
        // start thanks to the null and flag guards; onStop reverses all of it.
        super.onStart();

        // Read again on each start, so a preference change takes effect the next time the screen
        // is shown.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        Intent intent;
        // Skips binding when a bind is done or already requested, so repeated starts don't stack
        // connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            intent = new Intent("com.mivorio.dev455392.app980266.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; the download autoplay intent also sends
            // 0.
            intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are nulled in onStop, so each start registers fresh ones; the null check on
        // the new instance cannot fail.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app980266.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app980266.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app980266.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app980266.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app980266.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app980266.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts, which carry results for loadPlaylistFile, savePlaylistFile and
        // expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update player state
        updatePlayerState();
    }

    /**
     * Overridden with an empty body, so leaving the app does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // On a return to the screen an expandable playlist may have changed while it was hidden.
        // EXPANDED status starts a fresh expansion and SAVED reloads the file with a one-day age;
        // other statuses do nothing.
        super.onRestart();

        // Check to see if we need to load an updated playlist
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio539236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and current track before the screen can be left.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries ad loading into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds the
        // service, unregisters the receivers and drops cached views; onStart rebuilds all of it.
        super.onStop();

        if (this.playlistExpandable &&
                !Audio539236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind audio service
        if (serviceBound || serviceBinding) {
            // A bind still in flight is unbound too, so the next start binds again.
            unbindService(audioConnection);

            // Both flags must be cleared or onStart would skip the next bind.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and updatePlayerState look the views up again after a restart.
        this.titleView = null;
        this.seekBar = null;

        // Also clears refreshPending, so a spinner does not come back after a restart by itself.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping pendingItem keeps a late result from posting dialogs
        // to a dead activity; the service was already unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause resets the
        // flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Writes every key that onCreate reads back; pendingItem is written only when a fetch is
        // pending, so its absence restores as null.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog
        // shows; otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            // View is on a dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate from the same bundle; this only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);

    }
    ////////////////
    // Playlist management
    //
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four array resources and save it
        // afterwards; the result comes back as PLAYLIST_EXPANDED and is handled in
        // PlaylistManagerReceiver. The application context keeps the request independent of this
        // activity.
        Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio539236_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same key, origin, modes and id as the list built in onCreate, so the expanded list
        // compares the same way against the service's copy.
        playlistExpander.key = "Audio539236/playlist_4";
        playlistExpander.origin = Playlist.Origin.AUTOMATIC;
        playlistExpander.order = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        // The template goes to the manager through its static last-playlist slot, not through the
        // intent, so it has to be set before startService.
        Audio539236_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio539236_track_files);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio539236_track_titles);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio539236_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio539236_track_types);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539236_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylistFile itself.
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner now, or marks it pending until the menu exists.
        showRefreshAction();

    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * restores the saved scroll position and, once the service is bound, runs any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        // Called before onCreate finds the recycler view, there is nothing to fill yet.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist, R.layout.audio_list_row_audio539236));
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null &&
            audioService != null) {

            // Autoplay wins over pendingLoad and both are cleared after one attempt. Example:
            // autoPlayTrack = 3 with the service paused on another list plays track 3, but paused
            // on this same list it only clears the request.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                     (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingLoad = false;
            }
            else if (pendingLoad) {
                // Continue playing now that we have the list
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                pendingLoad = false;
            }
        }
    }

    /**
     * Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        
        playTrack(trackIndex);
        Audio539236.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local list, then starts it in the service only if the adapter
     * has an item there and the service is bound; otherwise only the local index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playing given track
        AudioItem item = null;
        // Before refreshPlaylistView installs an adapter, item stays null and nothing plays.
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (audioAdapter != null) {
            item = (AudioItem) audioAdapter.getItem(trackIndex);
        }
        if (item != null &&
                audioService != null) {
            // The service receives this activity's list and starts at the index in TRACK_INDEX;
            // startIndex is reset to 0 and auto-play is turned off, as on every hand-off in this
            // class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.playAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app980266.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks up the title view again.
            titleView = null;

            // When not bound yet, the same play intent is used to bind; otherwise the controls are
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerState();
            }
        }

    }

    /**
     * Named preferences file for the repeat and shuffle modes; the list position uses
     * getPreferences, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app980266.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, then saves its name so
     * getRepeatMode returns it from now on. commit writes synchronously, so the value is on disk
     * before any toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed back with valueOf, so renaming a RepeatMode
                // constant would make saved values fail to load.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Optionally display toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist. The two are
     * shuffled separately unless hasSameTracks reports that they already share one order.
     */
    private void setShuffleMode(Playlist.Order mode, String toastMessage) {
        // Shuffling runs even if the list was already shuffled, so switching to shuffle always
        // produces a new order.
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.Order.SHUFFLE) {
                // Shuffling is ON, so shuffle to be sure
                playlist.shuffle();
            }
        }

        // Without a bound service only the local list, the icon and the saved preference change.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.order = mode;

            if (mode == Playlist.Order.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = ! audioPlaylist.hasSameTracks(playlist);
                }
                if (shouldShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The icon and the saved preference follow the new mode whether or not any playlist
        // exists.
        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Optionally display toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. Since getSavedRepeatMode turns a missing value into OFF, the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: a missing saved value reads as SEQUENTIAL, so the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.Order.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    private Playlist.Order getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored name is not an Order
        // constant.
        return prefs != null ?
            Playlist.Order.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name())) :
            null;
    }

    // Groups for context menu
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, while onCreateContextMenu adds only
     * the info, ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_AUDIO_PLAY_EMBEDDED = 14;
    private static final int GROUP_AUDIO_PLAY_FILE_DOWNLOADED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_FILE = 19;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins or removes the share action, keeps the refresh item only when needRefresh is set,
        // and starts a spinner that was asked for before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for showRefreshAction and hideRefreshAction; with no refresh item
        // both fall back to toggling refreshPending.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload gets the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes: any order other than SEQUENTIAL
        // checks "shuffle on", and a repeat mode of OFF or any other value checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subItemId = (Playlist.Order.SEQUENTIAL == getShuffleMode()) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
                // repeat_mode_all.
                switch (getRepeatMode()) {
                    case ONE_TRACK :
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle cases, and for repeat cases with no playlist, so
        // those items are also passed to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE,
                    null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL,
                    null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                    handled = true;
                }
                break;
            // Stop counts as handled even when no service is bound and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh :
            {
                // The scroll position is saved first so refreshPlaylistView can return to it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                Audio539236.getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share : {
                // Text comes from the service's track title, unless it is the "no track"
                // placeholder, followed by the item's URI when the item shows it. Without a
                // service track it falls back to describeItem on the local current item, and then
                // to the app name.
                String shareText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.currentIndex() != -1) {
                    shareText = describeItem(playlist.currentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getShareAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Only shows a toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Call super if not handled here
        return !handled ?
            super.onOptionsItemSelected(item) :
            true;
    }

    /**
     * False unless the service is bound, a local list exists and the service's list matches it;
     * most controls use this to decide whether to talk to the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Adds nothing for an invalid position or a missing list. Each entry's item id is the
        // playlist position, which onContextItemSelected reads back.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                menu.add(GROUP_INFO,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
                
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony also returns true when there is no TelephonyManager, so only devices
            // that report no phone type lose this entry.
            if (showRingtone &&
                hasTelephony()) {
                menu.add(GROUP_RINGTONE,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(GROUP_NOTIFICATION,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(GROUP_ALARM,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every known group returns true after its case; unknown groups go to the superclass.
        AudioItem audioItem = null;

        // Item ids are playlist positions, as set in onCreateContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // This only records the item and opens the progress dialog; the fetch itself
                // starts in onPrepareDialog for DIALOG_PROGRESS.
                case GROUP_INFO: {
                    // Get track info on background thread, and display results
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;

                            // Create progress dialog, which you will dismiss on the handler
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case GROUP_RINGTONE:
                {
                    // Settings permission comes first: with it, the storage check follows; without
                    // it, the write-settings screen opens and onActivityResult continues to the
                    // storage check. Both paths end in setRingtone.
                    if (showRingtone) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_RINGTONE, position);
                        }
                        else {
                            this.requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_NOTIFICATION:
                {
                    if (showNotification) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_NOTIFICATION, position);
                        }
                        else {
                            this.requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case GROUP_ALARM:
                {
                    if (showAlarm) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_ALARM, position);
                        }
                        else {
                            this.requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD : {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        // Only remote, non-live items can be downloaded.
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.streamType.isLive()) {
                            // Create intent to be broadcast when download completes
                            // Include intent to auto-play track
                            PendingIntent pendingIntent = null;
                            // Each pending intent gets its own request code from NotificationIds,
                            // so two downloads don't share one PendingIntent; with flags 0, an
                            // equal intent under the same code would return the existing one with
                            // its old extras.
                            final int pendingId = NotificationIds.nextId();
                            Playlist currentPlaylist = playlist;
                            String description = audioItem.title;

                            // This intent plays the downloaded track once the cache service fires
                            // it; it carries the position, playlist id, manager prefix, title, and
                            // a nested pending intent that reloads the playlist file.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev455392.app980266.audio.action.PLAY",
                                null, this, AudioService.class);
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev455392.app980266.extra.TRACK_INDEX", position);
                            autoPlayIntent.
                                putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.
                                    putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.
                                putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio539236_PlaylistManager.getActionPrefix());
                            if (description != null &&
                                    !description.isEmpty()) {
                                autoPlayIntent.
                                    putExtra("com.mivorio.dev455392.app980266.extra.TITLE", description);
                            }

                            PendingIntent loadPlaylistIntent;
                            Intent intent;
                            intent = Audio539236_PlaylistManager.
                                createLoadIntent(this,
                                    "Audio539236_playlist.json");
                            // A second id, separate from pendingId, for the load intent.
                            int requestId = NotificationIds.nextId();
                            loadPlaylistIntent = PendingIntent.getService(
                                this, requestId, intent, 0);
                            autoPlayIntent.
                                putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            pendingIntent =
                                PendingIntent.getService(this, pendingId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // URI and autoplay pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                                }
                                else {
                                    Intent i = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI",
                                        audioItem.uri);
                                    i.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(i);
                                }

                                Audio539236.getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_ONLY : {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.streamType.isLive()) {
                            // Same download without autoplay; the started intent sets AUTOPLAY to
                            // false and has no pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI",
                                    audioItem.uri);
                                i.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", false);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD : {
                    // Cancelling needs a bound cache service; nothing is sent otherwise.
                    if (playlist != null &&
                            audioCacheService != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_SHARE :
                {
                    if (showShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                // An empty description falls back to the app name, so the shared
                                // text is never empty.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getShareAppName(this, appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_PLAY_EMBEDDED : {
                    playTrack(position);
                    Audio539236.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_AUDIO_PLAY_FILE_DOWNLOADED : {
                    playTrack(position);
                    Audio539236.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service plays this list and the chosen position is its
                // playing index; any other track is left alone.
                case GROUP_PAUSE : {
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                        if (isPlayingPlaylist &&
                                playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.pauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stops under the same rule as pause.
                case GROUP_STOP : {
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                        if (isPlayingPlaylist &&
                                playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.stopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_RESTART : {
                    // A track playing from this list seeks to 0 and its cached byte count is
                    // reset; any other track only resets that count, which needs a bound cache
                    // service. The list is redrawn only if something changed.
                    if (audioService != null &&
                            playlist != null) {
                        boolean restarted = false;
                        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                        if (isPlayingPlaylist &&
                                playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Restart from beginning
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setFileBytes(playlist.uriAt(position), 0);
                            }

                            restarted = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setFileBytes(playlist.uriAt(position), 0);
                            restarted = true;
                        }

                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_FILE : {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI",
                                    audioItem.uri);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Request codes passed to requestPermissions and kept in permissionRequest;
     * onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Stores the request first so the asynchronous callbacks can find it. Without the storage
     * permission it shows a rationale or asks the system; with it, it sets the sound at once and
     * clears the pending state. Example: REQUEST_ALARM for position 2 with permission granted
     * calls setRingtone(2, TYPE_ALARM).
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.permissionRequest = requestCode;
        this.permissionArg = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only the positive button asks the system; negative or any other
                                // button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request
                                        ActivityCompat.requestPermissions(Audio539236.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio539236.this.permissionRequest);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio539236.this.permissionRequest = -1;
                                        Audio539236.this.permissionArg = -1;
                                        break;
                                    default:
                                        Audio539236.this.permissionRequest = -1;
                                        Audio539236.this.permissionArg = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio539236.this.permissionRequest = -1;
                                Audio539236.this.permissionArg = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Have permission, so do the work
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            this.permissionRequest = -1;
            this.permissionArg = -1;
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument;
     * back or an outside tap goes to the cancel listener.
     */
    private void showRationaleDialog(String rationale,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * The system result carries only the request code, so the position comes from permissionArg.
     * An empty grantResults array means the request was cancelled and nothing is set; the pending
     * state is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionArg, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequest = -1;
        this.permissionArg = -1;
    }

    /**
     * Request code for the write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Always shows a rationale first; the positive button opens the system write-settings screen
     * for this package, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.permissionRequest = requestCode;
        this.permissionArg = itemIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        this.showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for this permission
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.mivorio.dev455392.app980266"));
                                startActivityForResult(myIntent, REQUEST_MANAGE_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio539236.this.permissionRequest = -1;
                                Audio539236.this.permissionArg = -1;
                                break;
                            default:
                                Audio539236.this.permissionRequest = -1;
                                Audio539236.this.permissionArg = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio539236.this.permissionRequest = -1;
                        Audio539236.this.permissionArg = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Kept so updateTrackInfoView can run onPrepareDialog on the existing dialog again.
     */
    private Dialog trackInfoDialog;

    // Blanks the track info fields; the dialog opens at the top again
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    // Shows the current fields in the track info dialog once it exists
    void updateTrackInfoView() {
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    // Scrolls the track info view to its saved offset
    void refreshTrackInfoView() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }


    /**
     * Runs when a fetch finishes. It clears the task and pending item at once, then on the
     * handler's thread closes the progress dialog, fills the track info fields and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio539236.DIALOG_PROGRESS);
                    // A null result, or one that equals AudioResult.empty() by reference, gives a
                    // title with no stream details.
                    if (result != null &&
                            result != AudioResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: title "Morning Show" with description "Live talk" becomes
                        // "Morning Show", two line separators, then "Live talk".
                        if (result.description().length() > 0) {
                            Audio539236.this.trackInfoTitle =
                                item.title +
                                newline + newline +
                                result.description();
                        }
                        else {
                            Audio539236.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from a nonzero streamStatus, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        Audio539236.this.trackInfoShoutcast =
                            Audio539236.this.getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                                newline +
                            Audio539236.this.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                newline +
                            Audio539236.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                            Audio539236.this.getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                            Audio539236.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio539236.this.trackInfoTitle = item.title; // Show title
                        Audio539236.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections; the description comes from the item itself.
                    Audio539236.this.trackInfoArtist = "";
                    Audio539236.this.trackInfoAlbum = "";
                    Audio539236.this.trackInfoYear = "";
                    Audio539236.this.trackInfoDescription = item.description;

                    Audio539236.this.trackInfoScrollY = 0; // Scroll to beginning on new View

                    Audio539236.this.showingTrackInfo = true;
                    Audio539236.this.showDialog(Audio539236.DIALOG_TRACK_INFO);

                    Audio539236.this.isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewInfoUrl(String trackUrl) {
        return trackUrl != null &&
            !trackUrl.equals(lastBadHtml);
    }

    ////////////////
    // Dialog management
    //
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made through the activity's managed dialogs; onPrepareDialog fills them before
        // each show.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO :
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = trackInfoDialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps a recreated activity from
                            // reopening the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
    
                // Cancelling acts only while a fetch is running: it stops the task, forgets the
                // item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio539236.this.infoTask != null) {
                            Audio539236.this.infoTask.cancel(true);
                            Audio539236.this.infoTask = null;
                            Audio539236.this.pendingItem = null;
                            Audio539236.this.removeDialog(Audio539236.DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For the info dialog this fills the view from the trackInfo fields; for the progress
        // dialog it starts the fetch that later calls showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns without changes when the dialog is not supposed to be showing or no view
                // has been inflated.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        // The title section is always shown, with a placeholder when the text is
                        // null or empty.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            trackInfoText.setText(trackInfoTitle);
                        }
                        else {
                            trackInfoText.setText(
                                getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream and description each show heading, divider and
                    // text together when the text is non-empty, and hide all three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out,
                            // because the scroll range depends on that layout.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_PROGRESS : {
                // Live streams use the online task unless isNewInfoUrl rejects the URL, which
                // shows the dialog with an empty result instead. Other items use the asset task
                // for assets and the local task for any other URI.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        if (isNewInfoUrl(item.uri)) {
                            pendingItem = item;

                            OnlineInfoTask onlineTask = new OnlineInfoTask(
                                    new Audio539236$16(this, item));
                            infoTask = onlineTask;
                            onlineTask.execute(item.uri);
                        }
                        else {
                            // Show with no metadata info
                            showTrackInfo(item, AudioResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // Offline
                        AudioResultListener infoListener = new AudioResultListener(this, item) {
                            // Offline results go straight to showTrackInfo for the same item.
                            @Override void setMetadataFields(AudioResult result) {
                                showTrackInfo(this.item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    infoListener);
                            infoTask = assetTask;
                            try {
                                String fileUri = item.uri;
                                // An asset path is prefixed with the playlist folder when it has
                                // one; example: folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3".
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null &&
                                        !"".equals(playlistFolder)) {
                                    fileUri = playlistFolder + "/" + fileUri;
                                }
                                AssetFileDescriptor desc = getAssets().openFd(fileUri);
                                assetTask.execute(desc);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is replaced by an error toast.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio539236.DIALOG_PROGRESS);
                                            Toast.makeText(Audio539236.this, R.string
                                                            .error_no_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Local media uri
                            LocalInfoTask localTask = new LocalInfoTask(
                                    infoListener);
                            infoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio539236.this, R.string.error_info_task,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }


    
    ////////////////
    // Ringtone management
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent data) {
        // Coming back from the write-settings screen, the decision rests on canWriteSettings
        // rather than resultCode: if writing is now allowed and a request is pending, the storage
        // permission step follows; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if (this.permissionRequest != -1 &&
                            this.permissionArg != -1) {
                        this.requestStoragePermission(this.permissionRequest, this.permissionArg);
                    }
                }
                else {
                    this.permissionRequest = -1;
                    this.permissionArg = -1;
                }
                break;
            default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available; false only when the reported phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and the device has telephony when a ringtone is wanted. Each
     * failure shows its own toast; success starts SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }

                if (item != null) {
                    if (item.streamType.isLive()) {
                        // Stream
                        Toast.makeText(Audio539236.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio539236.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio539236.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            }
            else {
                Toast.makeText(Audio539236.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio539236.this,
                getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; onReceive tells them
     * apart and does nothing more with either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app980266.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Names for the three RingtoneManager types used in messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                result = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }

        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the URI when the item
     * shows it, and wraps the result in the "listening to" string. Example: title "Song", artist
     * "A", year "1999" and no album give "Song (A, 1999)". A null item, or an empty title with no
     * URI, returns "".
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            trackDescription = item.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is present;
                // otherwise the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription += " ("; // Open paren

                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        trackDescription += album;
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")"; // Close paren
                }

                if (item.showsUri()) {
                    // Add URL, since this is an online station
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else {
                trackDescription = "";

                // Use URL, if any
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // An empty description stays empty, so the callers fall back to the app's name.
        return trackDescription.length() == 0 ? trackDescription : getString(R.string.listening_to, trackDescription);
    }

    ////////////////
    // Button event
    //
    @Override
    public void onClick(View v) {
        // Play, pause and stop send service intents. Prev and next go to the service only while
        // this list is playing; otherwise they move the local current index and redraw. Shuffle
        // toggles, and repeat cycles through its three modes.
        if (v == null) return;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, so the play intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
                // If the playlist is null the service is told to play index 0. If there is no
                // current track, currentIndex may give -1.
                int startPosition = 0;
                if (playlist != null) {
                    startPosition = playlist.currentIndex();
                }
                intent.putExtra("com.mivorio.dev455392.app980266.extra.TRACK_INDEX", startPosition);
                intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                Audio539236.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Without service playback the list only marks a new current track; nothing starts
            // playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.previousAction(),
                    null, this, audioService.getClass());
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceCause.MANUAL);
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
            // Example: SEQUENTIAL turns shuffle on with the "shuffle is on" toast; any other order
            // turns it off.
            if (Playlist.Order.SEQUENTIAL == getShuffleMode()) {
                setShuffleMode(Playlist.Order.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.Order.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with
            // its toast.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * With a refresh item the spinner layout goes into its action view; without one the request is
     * remembered in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.refreshPending = false;
        }
        else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when there is no item, so a later menu build shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        this.refreshPending = false;
    }

    ////////////////
    // UI Updates
    //
    private SeekBar seekBar;
    /**
     * Views looked up lazily by the setters; onStop clears seekBar and titleView so they are found
     * again after a restart.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView titleView;
    
    /**
     * On connect it takes the service from the binder, refreshes the controls, blinks if this list
     * is paused, reconciles the two playlists, runs any pending autoplay and refreshes the mode
     * icons.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get service and save reference
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            
            // Update player state
            updatePlayerState();

            // Blink the elapsed time while this playlist is paused
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Check to see if the playlist needs to be updated, but only if it is ready
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches replaces the local one, keeping the
                // service's current track and state; a different non-empty list is left alone; a
                // null or empty service list receives the local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        Audio539236.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Update service with local playlist
                    audioService.setPlaylist(Audio539236.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Now that the list is definitely current, continue the autoplay
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingLoad = false;
                }
                else if (pendingLoad) {
                    // Continue playing now that we have the list
                    playTrack(0);
                    pendingLoad = false;
                }
            }

            Audio539236.this.updateShuffleIcon(getShuffleMode());
            Audio539236.this.updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On each connect it selects the shared cache file and merges this screen's own cache file
     * into it, since other clients may have selected another cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get service
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // Set local cache
            // Do this each time the service starts, since other clients
            // might set different caches
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio539236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the observer; audioCacheService keeps its reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
		public void onReceive(Context context, Intent intent) {
        	// Every broadcast is ignored unless this activity's list is the one playing, so
        	// another screen's playback never changes these controls.
        	String action = intent.getAction();
			String text;

            if (!isPlayingPlaylist()) {
                // Only react while this activity's playlist is playing
                return;
            }

			// An error message replaces the title; a missing message leaves the title as it is.
			if ("com.mivorio.dev455392.app980266.broadcast.ERROR".equals(action)) {
        		text = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.ERROR_MESSAGE");
        		if (text != null) {
        		    Audio539236.this.setTrackTitle(text);
        		}
        	}
        	else if ("com.mivorio.dev455392.app980266.broadcast.STATE_CHANGED".equals(action)) {
				String stateText =
                    intent.getStringExtra("com.mivorio.dev455392.app980266.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
				
				// The state string must name a PlaybackState constant: valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for null.
				// Example: Paused shows the play button and starts blinking.
				switch(AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing :
                        if (audioService != null) {
                            Audio539236.this.setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    case Playing :
                        updatePlayerState();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused :
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio539236.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the "no track"
                        // text.
                        if (Audio539236.this.statusText != null &&
                                !Audio539236.this.statusText.equals(Audio539236.this.getString(R.string.no_track))) {
                            Audio539236.this.setTrackTitle("");
                        }
                        break;
                    default :
                        // State not handled
                }

                // Every state change, handled or not, redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
            else if ("com.mivorio.dev455392.app980266.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is dropped when no seek bar is cached yet.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app980266.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev455392.app980266.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; non-empty text is blanked when the
                // service is stopped and the title isn't the placeholder.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio539236.this.statusText != null &&
                        !Audio539236.this.statusText.equals(Audio539236.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio539236.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev455392.app980266.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
		}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's last playlist, keeping the current
            // shuffle and repeat modes; NOT_LOADED starts an expansion; errors may stop the
            // spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = true;
                // The && binds tighter than ||, so playingPlaylist is false when no service is
                // bound, or when the service has a list that doesn't match; a service with no list
                // counts as playing this one.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }

                // Modes are read before the list is replaced, so the new list takes the user's
                // settings rather than whatever the manager stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539236_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved again here; the expanded branch skips this because
                    // the expand request already asked the manager to save.
                    savePlaylistFile();

                    // The service receives the new list again when it was playing the old one
                    // before the swap.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerState();

                    // Blink the elapsed time while this playlist is paused
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Force expanding playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539236_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager supplied no list.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // acts, by hiding the spinner, and then falls into the cases below, which only
                // break.
                String strStatus = intent.getStringExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a list that differs from this activity's and does not match the new
        // one, nothing changes. Otherwise the new list gets the service's current track and player
        // state before the service receives it. The callers assign `playlist` to the new list
        // before calling, so both refer to the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it is not -1 and its item equals
                    // the item being played; otherwise that item is searched in the new list,
                    // first as an item, then by URI. Example: the index points at X while Y plays,
                    // and Y sits at 2 in the new list, so 2 becomes current.
                    int currentTrackIndex = servicePlaylist.currentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.itemAt(currentTrackIndex), audioService.getCurrentItem())) {
                        // Replace track index with new index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that finds nothing returns -1, which is not a valid index, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each run of the blinker flips the elapsed-time view between visible and invisible; blinkOn
     * changes only while that view is cached.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio539236.this.timeCurrentView != null) {
                if (blinkOn) {
                    Audio539236.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio539236.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, then posts itself again in 1000 ms
     * while playing; it stops once playback, the seek bar or the service is gone. A position of -1
     * gives progress -1 and "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int playerPosition = audioService.getPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setElapsedTime(TimeFormatter.format(playerPosition));
                }
                else {
                    seekBar.setProgress(playerPosition);
                    setElapsedTime("0:00");
                }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };
    
    private void updatePlayerState() {
        // The seek bar is looked up again on every call; without one nothing is updated.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With this list playing, the bar is enabled and scaled to the track's duration, and
        // times, title and play or pause button follow the service. Otherwise everything resets to
        // the stopped "no track" state.
        if (audioService != null &&
                isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is set from the service only when no title view is cached or no real
                // text is shown, so error or now-playing text is not overwritten.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(audioService.getTrackTitle());
                }

                int playerPosition = audioService.getPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setElapsedTime(TimeFormatter.format(playerPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setElapsedTime("0:00");
                }
                // A duration of -1 shows "0:00" as total time.
                int playerDuration = audioService.getDuration();
                if (playerDuration != -1) {
                    setTotalTime(TimeFormatter.format(playerDuration));
                }
                else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress updates while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service; progress set from code is ignored. The
                    // elapsed label follows the drag even when this list is no longer the one
                    // playing.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayPauseVisibility(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setElapsedTime("0:00");
            setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.action.LOAD",
            null, this, Audio539236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539236_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list to save is passed through the manager's static slot, which must be set before the
     * service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539236.PlaylistManager.action.SAVE",
            null, this, Audio539236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539236_playlist.json");

        Audio539236_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playback is on and this list is the one playing; in every other case
     * play shows. Buttons are looked up again when not cached.
     */
    private void setPlayPauseVisibility(boolean playing) {
        // If the currently playing item is part of the playlist
        // then switch the play and pause buttons accordingly
        if (playing && isPlayingPlaylist()) {
            if (playButton == null)
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) {
                this.playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            if (pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.playButton == null)
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null)
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other order
     * reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.Order mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL :
                    button.setImageDrawable(
                            getResources().getDrawable(
                               R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    button.setImageDrawable(
                            getResources().getDrawable(
                               R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * active; OFF and any other mode use the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    // The filter set last, activeColor with SRC_IN, is the one that takes effect.
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their label up once and cache it; without the label the text is
     * dropped.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    
    private void setElapsedTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * statusText is recorded even when no title view exists, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Blinking runs through the Blinker; stopping it also needs a cached elapsed-time view, which
     * is forced visible so it does not stay hidden mid-blink.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null &&
                timeCurrentView != null) {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, where NO_POSITION (-1) becomes 0, plus the list's player
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring the cache service's records in line with files on disk and
     * with what is playing. Everything is read through the activity field, which must be set
     * before execute; the result is a Boolean telling whether any record changed.
     */
    final class CacheSyncTask extends
            AsyncTask<Object,Object,Object> {
        Audio539236 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            
            if (activity.playlist != null && 
                    activity.audioCacheService != null) {

                boolean storageMounted = StorageChecker.isStorageAvailable();
                boolean aggressiveCacheCleanup = StorageChecker.canAutoDownload();

                // Go through playlist and set defaults based on cache
                // Also update requests list based on cache
                if (activity.audioService != null) {
                    // When another list is playing, the current item is AudioItem.empty(), so no
                    // item here counts as current.
                    boolean playingPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            boolean audioItemEquals =
                                playlistItem.isSameAs(currentPlaylistItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A pinned item whose file is missing, or unknown because storage
                                // isn't mounted, gets its file flag cleared so it can be
                                // downloaded again.
                                if (cacheItem.pinned) {
                                    // Supposed to be cached, so verify file existence
                                    // or mark as not downloaded so that Queue can download it
                                    boolean fileExists = false;
                                    if (storageMounted &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                         activity.audioCacheService.setFileFlag(url, false);
                                         changed = true;
                                    }
                                }
                                else {
                                    // An unpinned item marked DOWNLOADED keeps its flag when the
                                    // file exists and drops to NONE when it doesn't; either way it
                                    // counts as a change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Check state of file on disk,
                                        // otherwise reset to not downloaded
                                        boolean fileExists = false;
                                        if (storageMounted &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            // Leave enabled, since data was preserved
                                            // but ensure that cache has an item for this
                                            activity.audioCacheService.setFileFlag(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheState =
                                    cacheItem.status;
                                // With aggressive cleanup, queued remote non-live items are
                                // requested again.
                                if (aggressiveCacheCleanup &&
                                        cacheState == CacheItem.CacheStatus.QUEUED) {
                                    // Re-queue remote items still waiting for download
                                    if (playlistItem.isRemote() &&
                                            !playlistItem.streamType.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheStatus.PLAYING ||
                                        cacheState == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingPlaylist ||
                                            !audioItemEquals) {
                                        activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Marks items accordingly
                            if (playingPlaylist && audioItemEquals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-existence checks run; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    // Check state of file on disk,
                                    // otherwise reset to not downloaded
                                    boolean fileExists = false;
                                    if (storageMounted &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFileFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Check state of file on disk,
                                        // otherwise reset to not downloaded
                                        boolean fileExists = false;
                                        if (storageMounted &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            // Leave enabled, since data was preserved
                                            // but ensure that cache has an item for this
                                            activity.audioCacheService.setFileFlag(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setFileStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only when the task wasn't cancelled, something changed and the
            // recycler view exists; the result is unboxed as the Boolean from doInBackground.
            if (!isCancelled() &&
                    (Boolean) result &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
