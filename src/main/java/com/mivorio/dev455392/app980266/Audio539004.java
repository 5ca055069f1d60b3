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
 * One instance serves as the click listener for every control button and as the adapter's row-tap
 * and long-press callback, so all of these route back into this activity's shared playlist and
 * service fields.
 */
public class Audio539004 extends MivorioActivity implements View.OnClickListener
  , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  //----------------------------------------------------------------------------
  // Start MivorioActivity methods
  //----------------------------------------------------------------------------
  // Retrieve title for analytics
  @Override
  protected String getActivityTitleForAnalytics() {
    // Uses the same string resource that onCreate sets as the toolbar title, so analytics and the
    // visible title stay in step.
    return getString(R.string.Audio539004_activity_title);
  }

  // Retrieve type for analytics
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  // Whether the app should use a custom window color
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  //----------------------------------------------------------------------------
  // Start parent checking
  //----------------------------------------------------------------------------
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean enabled = true;
  @Override
  protected boolean isParentReachable() {
    // The checker is a static field, so every instance of this activity shares one checker; the
    // string key is passed through as it stands.
    return parentChecker.check(this, "material");
  }
  // Retrieve array of parent class names
  @Override
  public String[] getParentClassNamesArray() {
    // The class names come from a string array resource, so the list can change without touching
    // this code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  //----------------------------------------------------------------------------
  // End parent checking
  //----------------------------------------------------------------------------

  // Called from MivorioActivity.onCreate to give us a chance to set our own layout
  @Override
  protected void setContentView() {
    // The layout must hold the music_controls stub, the recycler and the ad container that
    // onCreate looks up; the recycler is used without a null check, so leaving it out of the
    // layout makes onCreate throw.
    setContentView(R.layout.audio_main);
  }

  // Standard Android that is called when activity is started
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate calls setContentView, so every findViewById below sees the inflated
    // layout.
    super.onCreate(savedInstanceState);
    // The broadcast manager has to be set here because onStart registers the three receivers with
    // it and onStop unregisters them.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio539004_activity_title);
    // The stub is null once it has been inflated and replaced, so this block runs at most once per
    // view tree; with NO_ID as the inflated id, the inflated root keeps whatever id its own layout
    // gives it.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if(viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if(inflated == null) {
        viewStub.setVisibility(View.GONE);
      } // End if
    } // End if
    // Get playButton only if we don't already have reference
    if(this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    } // End if
    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    } // End if
    // Get pauseButton only if we don't already have reference
    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    } // End if
    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    } // End if
    // Lookup button for prev and set onClick handler
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    } // End if
    // Lookup button for next and set onClick handler
    imageButton = (ImageButton) findViewById(R.id.next);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    } // End if
    // Lookup button for shuffle indicator and set onClick handler
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    } // End if
    // Lookup button for repeat indicator and set onClick handler
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    } // End if
    // Get reference to RecyclerView
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // use a linear layout manager
    this.recyclerView.setHasFixedSize(true);
    // The layout manager is kept in a field because restoreListIndex scrolls it and saveListState
    // reads the first fully visible row from it.
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Initialize the ShareAppId only if we don't already have a value
    if(this.shareAppId == -1) {
      this.shareAppId = AppInfo.getShareAppId(this);
    } // End if
		
    // Set when a track info fetch was still pending at save time; it forces the zero max age below
    // so the playlist is requested again instead of trusting a day-old copy.
    boolean toldToShowTrackInfo = false;
    // These keys mirror the ones written in onSaveInstanceState; each getter returns null, false
    // or the given default when a key is absent.
    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingItem != null) {
        toldToShowTrackInfo = true;
      } // End if
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Reapplying the saved text puts the same status line back in the playback bar before the
      // service reconnects and updateControls runs.
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      } // End if
      // startProgressPending survives recreation so a refresh spinner requested before the menu
      // existed is still started by onCreateOptionsMenu.
      this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } // End if
    // Check for extras so we can handle intents from notifications
		Intent intent = getIntent();
    // autoPlayTrack stays -1 when the launching intent carries no AutoPlayTrack extra; a
    // non-negative value is consumed once by refreshPlaylistView or onServiceConnected.
    if(intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    } // End if
    // Check if auto-play pending
    this.autoPlayPending = false;
    // Browse for tracks only if the playlist manager is not loading or expanding the playlist
    if(!Audio539004_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability comes from the track type and file arrays: expandable playlists go through
      // the manager's load step, the others are built right here from the arrays.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio539004_track_types, R.array.Audio539004_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic (well under the int
        // limit) and then widened to long.
        long maxAgeMillis = 1000 * 60 * 60 * 24;  // 24 hours
        // A zero max age is passed instead of one day when the track info dialog was showing or
        // its fetch was pending.
        if(this.showingTrackInfo || toldToShowTrackInfo) {
          maxAgeMillis = 0;
        } // End if
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
        // receiver expands the playlist when the load fails.
        this.requestPlaylistLoad(maxAgeMillis);
      }
      else {
        // This uses the same key as expandPlaylist, so both paths describe the same playlist; the
        // four arrays supply file, title, description and type per track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio539004/playlist_1";
        Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio539004_track_files, R.array.Audio539004_track_titles, R.array.Audio539004_track_descriptions, R.array.Audio539004_track_types);
        withTracks.origin = Playlist.Origin.AUTOMATIC;
        // Order and repeat mode come from the saved preferences first, so a rebuilt playlist keeps
        // the user's last shuffle and repeat choice.
        withTracks.order = this.currentPlaylistMode();
        withTracks.repeatMode = this.currentRepeatMode();
        // The playlist id is the activity's full class name.
        withTracks.playlistId = this.getClass().getName();
        this.playlist = withTracks.build();
        // On a fresh instance the service is not yet connected during onCreate, so this installs
        // the adapter and restores the scroll position, then returns before the auto-play step.
        this.refreshPlaylistView();
      }
    }
    else {
      // After recreation the expandability flag was restored from the bundle, so it is only
      // computed for a fresh start.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio539004_track_types, R.array.Audio539004_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // If an expansion is under way the spinner is requested now; with no menu yet,
      // startRefreshAnimation only records startProgressPending for onCreateOptionsMenu.
      if(Audio539004_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }
    // Set the hardware volume controls to control music by default
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Show ad
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Record our rotation
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }
    // Initialize colors
    this.applyColorScheme(-1);
  }
  
  /**
   * -1 means the share app id has not been looked up yet; onCreate fills it once.
   */
  int shareAppId = -1;
  /**
   * Permission flow state: the request type (1 ringtone, 2 notification, 3 alarm) and the track it
   * applies to, kept across the settings screen and permission dialogs; -1 in either means nothing
   * is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  
  /**
   * Scroll offset of the track info dialog, saved in the bundle and applied by onPrepareDialog;
   * showTrackInfo and resetTrackInfo set it to 0 so a new track opens at the top.
   */
  int trackInfoScrollY;
  
  private boolean cacheBound;
  /**
   * Set by cacheConnection; where it is null, the menu actions start AudioCacheService with
   * intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  
  /**
   * One Toast is reused by showToast so rapid taps replace the text rather than queueing several
   * toasts.
   */
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * The running track info task; cancelled when its progress dialog is cancelled or the activity
   * is destroyed, and cleared by showTrackInfo when a result arrives.
   */
  InfoTask metadataTask;
  protected RecyclerView recyclerView;
  private Playlist playlist;
  /**
   * The item whose info is being fetched; it is written to the bundle so a fetch that was
   * interrupted by recreation is known to onCreate.
   */
  AudioItem pendingItem;
  /**
   * Compared with an item's uri by isNewStatus; volatile makes a write from any thread visible to
   * the next read on another.
   */
  volatile String lastBad7Html;
  
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Set only in onServiceConnected and cleared in onDestroy; every use is guarded because the
   * service connects asynchronously after onStart.
   */
  private AudioService audioService;
  /**
   * serviceBound is true while connected; serviceBinding is true from bindService until onStop.
   * Together they keep onStart from binding twice and tell onStop that unbindService is needed.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Looked up again by updateControls and cleared in onStop, which is what makes progressRunnable
   * stop rescheduling itself.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  protected LinearLayoutManager layoutManager;
  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
   * onStop unregisters it and sets it to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True when the playlist comes through the manager; it decides whether onStop saves the playlist
   * and onRestart reloads it.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingConfig;
  
  /**
   * The refresh menu item, or null before the menu exists or when refresh was removed; the spinner
   * methods attach their progress view to it.
   */
  private MenuItem refreshItem;
  /**
   * Set when a spinner was requested while refreshItem was null, so onCreateOptionsMenu can start
   * it once the item exists.
   */
  private boolean startProgressPending;
  /**
   * Keeps the refresh item in the options menu; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  
  /**
   * STREAM until onStart reads the stored player type from PodcastPreferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  
  /**
   * These flags decide which entries onCreateContextMenu adds and which actions
   * onContextItemSelected honours; shareMenuEnabled separately controls the toolbar share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  
  /**
   * Created on the thread that builds the activity, the main thread, so every runnable posted to
   * it runs on the UI thread even when the caller is a background task.
   */
  private final Handler handler = new Handler();
  
  /**
   * Called by the result listeners once a metadata task finishes; it clears the task and pending
   * item at once, then posts the dialog work to the UI thread.
   */
  void showTrackInfo(final AudioItem item, final AudioResult result) {
    this.metadataTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog (id 3) is removed rather than dismissed, so the next fetch builds
          // a fresh one through onCreateDialog.
          Audio539004.this.removeDialog(3);
          // A null result, or the very object returned by AudioResult.empty(), means nothing was
          // found: only the item title is shown and the stream section is blanked.
          if(result == null || result == AudioResult.empty()) {
            Audio539004.this.trackTitle = item.title;
            Audio539004.this.trackShoutcast = "";
          }
          else {
            String lineSep = System.getProperty("line.separator");
            // With title "Song" and description "Live set" the title field becomes "Song", two
            // line separators, then "Live set"; an empty description leaves just "Song".
            if(result.description().length() > 0) {
              Audio539004.this.trackTitle = item.title + lineSep + lineSep + result.description();
            }
            else {
              Audio539004.this.trackTitle = item.title;
            }
            // Builds five lines: online or offline (any non-zero streamStatus counts as online),
            // current and unique listeners, peak, maximum and bitrate, each through a formatted
            // string resource.
            Audio539004.this.trackShoutcast = Audio539004.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                              Audio539004.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                              Audio539004.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                              Audio539004.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                              Audio539004.this.getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Artist, album and year are blanked because these results do not supply them, which
          // makes onPrepareDialog hide those sections.
          Audio539004.this.trackArtist = "";
          Audio539004.this.trackAlbum = "";
          Audio539004.this.trackYear = "";
          Audio539004.this.trackDescription = item.description;
          Audio539004.this.trackInfoScrollY = 0;
          // The flag must be set before showDialog, because onPrepareDialog returns without
          // filling anything while it is false.
          Audio539004.this.showingTrackInfo = true;
          // Dialog 2 is built once by onCreateDialog; each showDialog call runs onPrepareDialog,
          // which copies the fields set above into the view.
          Audio539004.this.showDialog(2);
          Audio539004.this.isNewStatus(item.uri);
        }
      }
      );
    } // End if
  }
  
  /**
   * Bridges AudioResultListener to showTrackInfo; the item comes from the superclass constructor,
   * so the dialog always describes the item the task was started for.
   */
  final class LocalResultListener extends AudioResultListener {
    LocalResultListener(Audio539004 activity, AudioItem audioItem) {
      super(activity, audioItem);
    }
    
    @Override
    final void setMetadataFields(AudioResult audioResult) {
      Audio539004.this.showTrackInfo(this.item, audioResult);
    }
  }
  
  final class OnlineResultListener extends AudioResultListener {
    OnlineResultListener(Audio539004 activity, AudioItem audioItem) {
      super(activity, audioItem);
    }
    
    @Override
    final void setMetadataFields(AudioResult audioResult) {
      Audio539004.this.showTrackInfo(this.item, audioResult);
    }
  }
  
  /**
   * Asks the manager to rebuild the playlist from the four resource arrays and save it to the same
   * JSON file that requestPlaylistLoad reads; the result comes back as a PLAYLIST_EXPANDED or
   * ERROR broadcast.
   */
  private void expandPlaylist() {
    // The intent names the manager class explicitly and uses the application context, so it is not
    // tied to this activity instance.
    Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539004_PlaylistManager.class);
    // Set our playlist in preparation for expanding it
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio539004/playlist_1";
    expander.origin = Playlist.Origin.AUTOMATIC;
    expander.order = this.currentPlaylistMode();
    expander.repeatMode = this.currentRepeatMode();
    expander.playlistId = this.getClass().getName();
    // The playlist shell with key, order, repeat mode and id is handed over through a static
    // setter rather than the intent, and it is set before startService so it is in place when the
    // request is sent.
    Audio539004_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539004_track_files);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539004_track_titles);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539004_track_descriptions);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539004_track_types);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539004_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file once it is done, so a later
    // load can use it.
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // Shows the refresh spinner until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    this.startRefreshAnimation();
  }
  
  /**
   * Installs or updates the adapter, restores the saved scroll position and then, only when both a
   * playlist and a connected service exist, performs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created once; later calls hand it the new playlist so the RecyclerView and
    // its layout manager are kept.
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio539004);
      this.recyclerView.setAdapter(adapter);
    }
    else {
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.playlist);
      }
    }
    // Scrolling happens before any auto-play, so the list shows the saved position even if
    // playback starts.
    this.restoreListIndex();
    // Without a service the auto-play request is left untouched; onServiceConnected checks
    // autoPlayTrack and autoPlayPending again once the service connects.
    if (this.playlist == null || this.audioService == null) {
      return;
    }
    // A track index from the launching intent is played when the service is stopped, or when it is
    // paused on a different playlist; a paused service on this playlist keeps its position.
    if (this.autoPlayTrack > -1) {
      // Playback is started when the service is stopped, or when it is paused on a different
      // playlist. A paused service on this playlist is left alone so its position is kept.
      boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
      if (this.audioService.isStopped()) {
        this.playTrackAt(this.autoPlayTrack);
      }
      else {
        if (this.audioService.isPaused() && !matchesService) {
          this.playTrackAt(this.autoPlayTrack);
        }
      }
      // Reset after one attempt whether or not anything was played, so returning to this activity
      // does not restart the same track.
      this.autoPlayTrack = -1;
    }
    else {
      // With no pending auto-play there is nothing to do; the flag is already false here.
      if (!this.autoPlayPending) {
        return;
      }
      // Same rule as above, but auto-play starts from track 0.
      boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
      if (this.audioService.isStopped()) {
        this.playTrackAt(0);
      }
      else if (this.audioService.isPaused() && !matchesService) {
        this.playTrackAt(0);
      }
    }
    this.autoPlayPending = false;
    return;
  }
  
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    this.playTrackAt(position);
    Audio539004.buildEventName();
    this.getActivityTitleForAnalytics();
  }
  
  private static String buildEventName() {
    // Lowercases "Audio" and appends "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Moves the local playlist to the index, then sends the service a play intent for that index; it
   * does nothing when the adapter or the service is missing.
   */
  private void playTrackAt(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    // Get item at list index
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    // The item is read through the adapter, so an index the adapter cannot resolve yields null and
    // nothing is sent.
    final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
    if(audioItem != null && this.audioService != null) {
      // Play track at trackIndex using the audio service
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      // The action and class come from the service instance itself, so the intent reaches the
      // running service.
      Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev455392.app980266.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      // Clearing the cached title view makes updateControls rewrite the title for the new track.
      this.titleView = null;
      // Binding with the same intent makes onServiceConnected run updateControls once the
      // connection is up; when already bound the controls are refreshed at once.
      if(!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
      }
      else {
        this.updateControls();
      }
    }
  }
  
  /**
   * ARGB white with alpha 0xdf (223 of 255); used until applyColorScheme derives colors from the
   * theme or an override.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * -1 means no track index was requested by the launching intent.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Picks the active color from an override or from the toolbar theme, derives the inactive color
   * from the theme, then tints the controls. -1 selects the theme, and since -1 is also the ARGB
   * value 0xffffffff, an opaque white override takes the theme path too.
   */
  private void applyColorScheme(int overrideColor) {
    // Apply toolbar_theme if color specifies it
    if(overrideColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(themeId != 0) {
        this.activeColor = ThemeUtils.extractColor(ThemeUtils.themed(this, themeId));
      }
    }
    else {
      this.activeColor = overrideColor;
    }
    // Initialize inactive color to active
    this.inactiveColor = this.activeColor;
    // Apply toolbar_theme to inactiveColor regardless of overrideColor
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if(themeId != 0) {
      this.inactiveColor = ThemeUtils.deriveColor(ThemeUtils.themed(this, themeId), this.activeColor);
    }
    // Apply color scheme to buttons
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(this.activeColor);
    }
    
    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.activeColor);
    }
    
    imageView = (ImageView) findViewById(R.id.prev);
    if(imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.next);
    if(imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if(imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView) findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(this.activeColor);
    }
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int minorColor) {
    // -1 means no swatch color, so the controls background is left unchanged; minorColor is passed
    // on even when it is -1, which falls back to the theme.
    if(color != -1) {
      this.toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if(controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyColorScheme(minorColor);
  }
  
  private SharedPreferences getPrefs() {
    // A named file rather than getPreferences, so its values are separate from the list index and
    // player state kept in the activity's own preferences.
    return this.getSharedPreferences("com.mivorio.dev455392.app980266.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the service and the local playlist, repaints the indicator, stores the
   * mode and shows a toast only when a message is given.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(newMode);
    }
    if(this.playlist != null) {
      this.playlist.repeatMode = newMode;
    }
    this.updateRepeatIndicator(newMode);
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        // The enum name is stored; savedRepeatMode turns it back with valueOf, so renaming a
        // constant breaks reading older values.
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  /**
   * Applies the order to both the local and the service playlist, shuffling each as needed, then
   * repaints, stores and optionally toasts.
   */
  private void setPlaylistMode(Playlist.Order mode, String message) {
    if(this.playlist != null) {
      this.playlist.order = mode;
      if(mode == Playlist.Order.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist playlist = null;
    if(this.audioService != null) {
      playlist = this.audioService.getPlaylist();
    }
    if(playlist != null) {
      playlist.order = mode;
      // The service list is shuffled again only when it has no counterpart or holds different
      // tracks; when it has the same tracks as the local list it is left as it is, so only one
      // shuffle is applied.
      if(mode == Playlist.Order.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
        playlist.shuffle();
      }
    }
    this.updateShuffleIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode mode = null;
    // Get mode from SharedPreferences
    mode = this.savedRepeatMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      }
      else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  private Playlist.Order currentPlaylistMode() {
    Playlist.Order mode = null;
    // Get mode from SharedPreferences
    mode = this.savedPlaylistMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.order;
      }
      else if(this.audioService != null) {
        mode = this.audioService.getPlaylistMode();
      }
      else {
        mode = Playlist.Order.SEQUENTIAL;
      }
    }
    return mode;
  }
	
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
      // name.
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    return mode;
  }
  
  private Playlist.Order savedPlaylistMode() {
    Playlist.Order mode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException when the stored text is not an Order constant
      // name.
      mode = Playlist.Order.valueOf(modeName);
    }
    return mode;
  }
	
  private void restoreListIndex() {
    // The activity's own preferences file, written by saveListState; the default 0 scrolls to the
    // top on first use.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
	
  private void saveListState() {
    if(this.layoutManager == null) {
      return;
    }
    // The first fully visible row is stored; when no row is fully visible (NO_POSITION) the top,
    // index 0, is stored instead.
    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if(index == RecyclerView.NO_POSITION) {
      index = 0;
    }
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putInt("listIndex", index);
        if(this.playlist != null) {
          // The player state name and current index are written next to the scroll position
          // whenever a playlist exists.
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.currentIndex());
        }
        editor.commit();
      }
    }
  }
  
  
  // Called when the UI is hidden but the activity remains running in the background
  @Override
  public void onPause() {
    super.onPause();
    // Keep track of our position in the list
    this.saveListState();
    this.retainingConfig = false;
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the ad into the same container that onCreate used.
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  // Called when the activity stops (is no longer visible)
  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved only when it comes from the manager and the manager is neither saving
    // nor expanding.
    if (this.playlistExpandable && !Audio539004_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      // Cancelling with interrupt lets the sync loop stop at its next isCancelled check;
      // onPostExecute then skips the adapter refresh.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding also covers a bind still in progress, since bindService was already called;
    // resetting both flags lets the next onStart bind again.
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      // Each receiver is unregistered from the same local broadcast manager it was registered with
      // in onStart, then set to null so onStart registers a new one.
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    // With seekBar null, progressRunnable stops posting itself, so the one-second update loop ends
    // once the activity stops.
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  // Called when the activity is being destroyed
  @Override
  public void onDestroy() {
    // The info task is cancelled first so a late result does not try to show a dialog on a
    // destroyed activity.
    InfoTask infoTask = this.metadataTask;
    if(infoTask != null) {
      infoTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    // Dropping the service reference means guarded code paths see no service after destruction.
    this.audioService=null;
    super.onDestroy();
  }
  
  @Override
  protected void onUserLeaveHint() {

  }

  // Called when device rotates and when keyboard slides in/out
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause sets it back to false.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  // Called to save data when app is killed or resumed after not being in memory
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys mirror the reads in onCreate, so a rename must change both places.
    super.onSaveInstanceState(outState);
    // The item is written only while a fetch is pending; its presence is what onCreate uses to
    // tell that the info dialog was requested.
    if(this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing; otherwise the key is left
    // out and onCreate reads 0.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollview != null) {
        this.trackInfoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    // Playlist information
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    // Status information
    outState.putString("StatusText", this.statusText);
  }

  // Called to restore data when app is resumed after not being in memory
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  //----------------------------------------------------
  // START ListView methods
  //----------------------------------------------------
  
  // Called to initialize ListView context menu after long-press
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int listIndex) {
    // Make sure listIndex is in range
    if(this.playlist == null || !this.playlist.isValidIndex(listIndex)) {
      // An out-of-range index or a missing playlist leaves the menu empty.
      return;
    }
    AudioItem audioItem = this.playlist.itemAt(listIndex);
    if(audioItem != null) {
      contextMenu.setHeaderTitle(audioItem.title);
      // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
      // the item id carries the list index, which onContextItemSelected reads back.
      contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs telephony, so a device whose phone type is NONE never sees it.
    if(this.ringtoneEnabled && this.hasTelephony()) {
      contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if(this.notificationEnabled) {
      contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if(this.alarmEnabled) {
      contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if(this.shareEnabled) {
      contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
    }
  }
  
  // Called when user selects a context menu item
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list index placed there by onCreateContextMenu; -1 goes straight to the
    // base class, other ids are dispatched by group id and each handled group returns true.
    int listIndex = menuItem.getItemId();
    if(listIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }
    boolean handled = false;
    int itemId = menuItem.getItemId();
    switch(menuItem.getGroupId()) {
    case 12:
      if(this.playlist != null) {
        final AudioItem audioItem = this.playlist.itemAt(itemId);
        if(audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
          if(this.audioCacheService != null) {
            this.audioCacheService.downloadFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", false);
            this.startService(intent);
          }
        }
      }
      return true;
    case 14:
      this.playTrackAt(itemId);
      Audio539004.buildEventName();
      this.getActivityTitleForAnalytics();
      return true;
    case 15:
      this.playTrackAt(itemId);
      Audio539004.buildEventName();
      this.getActivityTitleForAnalytics();
      return true;
    case 16:
      // Turn off autoplay while pausing
      if(this.audioService != null && this.playlist != null) {
        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
        }
      }
      return true;
    case 17:
      // Turn off autoplay while clicking stop
      if(this.audioService != null && this.playlist != null) {
        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
        }
      }
      return true;
    case 18:
      // Turn off autoplay while rewinding
      if(this.audioService != null && this.playlist != null) {
        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setFileBytes(this.playlist.uriAt(itemId), 0);
          }
          handled = true;
        }
        else if (this.audioCacheService != null) {
          this.audioCacheService.setFileBytes(this.playlist.uriAt(itemId), 0);
          handled = true;
        }
        if (handled) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 13:
      if(this.playlist != null && this.audioCacheService != null) {
        final AudioItem audioItem = this.playlist.itemAt(itemId);
        if(audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      return true;
    case 11:
      if(this.playlist != null) {
        final AudioItem audioItem = this.playlist.itemAt(itemId);
        if(audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
          int requestCode = NotificationIds.nextId();
          Playlist playlist = this.playlist;
          String mediaTitle = audioItem.title;
          Intent intent = new Intent("com.mivorio.dev455392.app980266.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.mivorio.dev455392.app980266.extra.TRACK_INDEX", itemId);
          intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
          if(playlist != null) {
            intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_ID", playlist.id);
          }
          intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_MANAGER_PREFIX", Audio539004_PlaylistManager.getActionPrefix());
          if(mediaTitle != null && !mediaTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev455392.app980266.extra.TITLE", mediaTitle);
          }
          Intent loadIntent = Audio539004_PlaylistManager.createLoadIntent(this, "Audio539004_playlist.json");
          PendingIntent loadPending = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
          intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYLIST_LOAD_INTENT", loadPending);
          PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
          if(pending != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.startDownload(audioItem.uri, false, true, pending);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev455392.app980266.extra.AUTOPLAY_INTENT", pending);
              this.startService(cacheIntent);
            }
            Audio539004.buildEventName();
            this.getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      return true;
    case 19:
      if(this.playlist != null) {
        AudioItem audioItem = this.playlist.itemAt(itemId);
        if(audioItem != null) {
          if(this.audioCacheService != null) {
            this.audioCacheService.deleteCachedFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("com.mivorio.dev455392.app980266.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev455392.app980266.extra.FROM_URI", audioItem.uri);
            this.startService(intent);
          }
        }
      }
      return true;
    // Only remembers the item and opens the progress dialog; onPrepareDialog for id 3 starts the
    // fetch that fills the info dialog.
    case 6:
      if(this.playlist != null) {
        AudioItem audioItem = this.playlist.itemAt(itemId);
        if(audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    // Shares plain text built by buildShareText; if that text is empty the message names the app
    // instead.
    case 4:
    {
      // Share track
      Intent intent = null;
      if(this.shareEnabled) {
        if(this.playlist != null) {
          AudioItem audioItem = this.playlist.itemAt(itemId);
          if(audioItem != null) {
            String shareTrackTitle = buildShareText(audioItem);
            // If title is empty, just tell them what app they're listening to
            if(shareTrackTitle.length() == 0) {
              String shareAppName = AppInfo.getShareAppName(this, this.shareAppId);
              shareTrackTitle = getString(R.string.listening_to, shareAppName);
            }
            // Create an ACTION_SEND intent to share text
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareTrackTitle);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if(intent != null) {
          this.startActivity(intent);
        }
      }
    }
      return true;
    // Alarm, notification and ringtone share one path: with write-settings allowed, go straight to
    // the storage permission step; otherwise first send the user to the system settings page. The
    // group id doubles as the request type and request code.
    case 3:
      if(this.alarmEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(3, itemId);
        }
        else {
          this.requestWriteSettings(3, itemId);
        }
      }
      return true;
    case 2:
      if(this.notificationEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(2, itemId);
        }
        else {
          this.requestWriteSettings(2, itemId);
        }
      }
      return true;
    case 1:
      if(this.ringtoneEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(1, itemId);
        }
        else {
          this.requestWriteSettings(1, itemId);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }
  
  /**
   * Records the request, then either asks for storage permission (with an explanation dialog when
   * the system suggests one) or, if it is already granted, sets the sound at once and clears the
   * pending state.
   */
  private void requestRingtonePermission(int type, int trackIndex) {
    this.pendingRequestCode = type;
    this.pendingTrackIndex = trackIndex;
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!  After the user sees the explanation,
        // then try again to request the permission later by calling ActivityCompat.requestPermissions
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
          // Negative clears the request; positive asks the system using the stored type as request
          // code, so onRequestPermissionsResult can tell the three sound types apart; any other
          // button also clears it.
          switch(id) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio539004.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            return;
          }
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else {
      // Types 1, 2 and 3 map to the three RingtoneManager types; any other value sets nothing but
      // still clears the pending state.
      switch(type) {
        case 1:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
        case 2:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case 3:
          this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      // permission has been granted
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves both buttons and tells them apart by the button id it
    // receives.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  // Callback with the request from calling requestPermissions(...)
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types. Only the first result is checked because one
    // permission is requested; an empty result array, as when the request is interrupted, sets
    // nothing. Pending state is cleared in every case, including codes passed to the base class.
    switch (requestCode) {
      case 1 :
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      break;
      case 3:
          if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        break;
      default :
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Records the request and explains why write-settings is needed; on OK the system settings page
   * is opened with request code 50, and onActivityResult picks the request up again.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    this.pendingRequestCode = type;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int id) {
          switch(id) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            return;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // A package: uri naming this app makes the settings page open for this app rather
              // than listing all apps.
              intent.setData(Uri.parse("package:com.mivorio.dev455392.app980266"));
              startActivityForResult(intent, 50);
            return;
          }
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }
  
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Below API 23 (M) write-settings is granted at install, so true is returned; from M on,
    // Settings.System.canWrite reports the user's choice.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }
  
  // Callback for starting activities for a result
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the code used by requestWriteSettings. If the user granted the permission and a
    // request is still pending, the flow moves on to the storage step; otherwise the request is
    // dropped.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
        this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  //
  // Check if device has a telephone service
  //

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
    // Wi-Fi-only tablet, gives false.
    boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasTelephony;
  }
  
  //
  // Set ringtone
  //

  private void setRingtone(int trackIndex, int type) {
    // Check if there is writable external storage
    if(!isStorageMounted()) {
      // Checked first because the sound file is written to external storage; a read-only mount
      // fails this test too.
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
      toast.show();
      return;
    }
    if(this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    // The index is validated before itemAt, so a stale index from a permission round trip after
    // the playlist changed ends in the error toast.
    if(this.playlist.isValidIndex(trackIndex)) {
      audioItem = this.playlist.itemAt(trackIndex);
    }
    if(audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    // Live streams can't be used as a sound
    if(audioItem.streamType.isLive()) {
      Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    } // End if
    
    // A ringtone needs a device with telephony
    if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    } // End if
    
    // The work happens in SetRingtoneService; the playlist folder is passed with the item, and the
    // service reports back through the broadcasts SetRingtoneReceiver listens for.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_TYPE", type);
    
    this.startService(intent);
  }

  private String getRingtoneTypeName(int type) {
    String name = null;
    switch(type) {
      case RingtoneManager.TYPE_ALARM:
        name = this.getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = this.getString(R.string.ringtone);
        break;
      default:
        // Only the three RingtoneManager types used in this activity are valid; any other value
        // throws, which would surface from setRingtone's toast paths.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return name;
  }

  private static boolean isStorageMounted() {
    String stateString = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED passes; MEDIA_MOUNTED_READ_ONLY and every other state return false.
    boolean mediaMounted = (Environment.MEDIA_MOUNTED.equals(stateString));
    return mediaMounted;
  }

  /**
   * With title "Song", album "A", artist "B" and no year the text is "Song (A, B)"; with only a
   * year, "Song (1999)". If the item shows its uri, a space and the uri follow. An empty title
   * falls back to the uri alone.
   */
  private String buildShareText(AudioItem audioItem) {
    String shareTrackTitle = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = audioItem.album;
        String trackArtist = audioItem.artist;
        String trackYear = audioItem.year;
        // The count only decides whether the parenthesised part is added; its value beyond zero is
        // not used.
        int extraCount = 0;
        if (trackAlbum != null && trackAlbum.length() > 0) {
          ++extraCount;
        }
        if (trackArtist != null && trackArtist.length() > 0) {
          ++extraCount;
        }
        if (trackYear != null && trackYear.length() > 0) {
          ++extraCount;
        }
        shareTrackTitle = trackTitle;
        if (extraCount > 0) {
          shareTrackTitle = shareTrackTitle + " (";
          if (trackAlbum != null && trackAlbum.length() > 0) {
            shareTrackTitle = shareTrackTitle + trackAlbum;
            if (trackArtist != null && trackArtist.length() > 0) {
              shareTrackTitle = shareTrackTitle + ", " + trackArtist;
            }
            if (trackYear != null && trackYear.length() > 0) {
              shareTrackTitle = shareTrackTitle + ", " + trackYear;
            }
          }
          else if (trackArtist != null && trackArtist.length() > 0) {
            shareTrackTitle = shareTrackTitle + trackArtist;
            if (trackYear != null && trackYear.length() > 0) {
              shareTrackTitle = shareTrackTitle + ", " + trackYear;
            }
          }
          else {
            // Reached only when album and artist are both empty while the count is above zero, so
            // the year is the one extra present.
            shareTrackTitle = shareTrackTitle + trackYear;
          }
          shareTrackTitle = shareTrackTitle + ")";
        }
        if(audioItem.showsUri()) {
          if(shareTrackTitle.length() > 0) {
            shareTrackTitle += " ";
          }
          shareTrackTitle += audioItem.uri;
        }
      }
      else {
        trackTitle = audioItem.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          shareTrackTitle = audioItem.uri;
        }
      }
    }
    // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers can
    // substitute the app name.
    return shareTrackTitle.length() == 0 ? shareTrackTitle : this.getString(R.string.listening_to, shareTrackTitle);
  }
  
  //----------------------------------------------------
  // End ListView methods
  //----------------------------------------------------

  //----------------------------------------------------
  // Start Options Menu methods
  //----------------------------------------------------
  
  // Called to create the options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When enabled, the share item is forced onto the toolbar with its icon; otherwise it is
    // removed from the menu entirely.
    if(this.shareMenuEnabled) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if(shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for manager-driven playlists; a spinner requested before the
    // menu existed starts now that the item is known.
    if(this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.startProgressPending) {
        this.startRefreshAnimation();
      }
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  // Called to initialize options menu whenever it's about to be shown
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the checked radio entries to match the current modes; any order other than SEQUENTIAL
    // checks shuffle on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if(subMenu != null) {
        Playlist.Order playlistMode = this.currentPlaylistMode();
        int itemId;
        if(playlistMode == Playlist.Order.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }
        else {
          itemId = R.id.shuffle_mode_on;
        }
        MenuItem item = subMenu.findItem(itemId);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if(subMenu != null) {
        Playlist.RepeatMode repeatMode = this.currentRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch(repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
          break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
          break;
          default:
          break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  // Called when user selects an options menu item
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The shuffle cases leave handled false, so the base class also receives those items; the
    // repeat cases count as handled only when a playlist exists.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
    {
      // The scroll position is saved before expansion replaces the list, so refreshPlaylistView
      // can restore it when PLAYLIST_EXPANDED arrives.
      this.saveListState();
      this.expandPlaylist();
      Audio539004.buildEventName();
      this.getActivityTitleForAnalytics();
      handled = true;
    }
    break;
    case R.id.shuffle_mode_off:
      this.setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      this.setPlaylistMode(Playlist.Order.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.stop:
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.share:
      String shareTrackTitle = "";
      // Prefers the service's current title, unless it is empty or the no_track text, plus the
      // item's uri when shown; without a service track it uses the playlist's current item, and
      // finally the app name.
      if(this.audioService != null && this.audioService.hasTrack()) {
        String trackTitle = this.audioService.getTrackTitle();
        if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          shareTrackTitle = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if (audioItem != null && audioItem.showsUri()) {
          if (shareTrackTitle.length() > 0) {
            shareTrackTitle = shareTrackTitle + " ";
          }
          shareTrackTitle = shareTrackTitle + audioItem.uri;
          }
      }
      else if (this.playlist != null && this.playlist.currentIndex() != -1) {
        AudioItem audioItem = this.playlist.currentItem();
        shareTrackTitle = this.buildShareText(audioItem);
      }
      // Check if shareTrackTitle is not empty
      if(shareTrackTitle.length() == 0) {
        String shareAppLabel = AppInfo.getShareAppName(this, this.shareAppId);
        shareTrackTitle = getString(R.string.listening_to, shareAppLabel);
      }
      // Create an ACTION_SEND intent to share text
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackTitle);
      this.startActivity(shareIntent);
      handled = true;
      break;
    }
    // We call the base implementation so any options can be handled there
    return handled || super.onOptionsItemSelected(item);
  }
  
  //----------------------------------------------------
  // End Options Menu methods
  //----------------------------------------------------
  
  //----------------------------------------------------
  // Start Dialog handling
  //----------------------------------------------------
  private View trackInfoView;  // Used for trackinfo dialogs
  
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id and reused, so content that changes between showings
    // is set in onPrepareDialog, not here.
    Dialog dialog = null;
    switch(id) {
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(this.getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Set up a cancel handler
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Stop the task
          if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      }
      );
    break;
    case 2:
      // Get layout and build the alert
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll offset.
      this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Clearing the flag on OK or cancel keeps onSaveInstanceState from reopening the
            // dialog after recreation.
            Audio539004.this.showingTrackInfo = false;
          }
        }
      );
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }
      );
      // Kept so updateTrackInfoView can re-run onPrepareDialog on the existing dialog.
      dialog = this.trackInfoDialog = builder.create();
    break;
    default:
      dialog = super.onCreateDialog(id);
    break;
    }
    return dialog;
  }

  private boolean isNewStatus(String bad7Html) {
    boolean isNew = false;
    // True only for a non-null string that differs from lastBad7Html; with lastBad7Html null and
    // uri "x" the result is true, and a null argument always gives false.
    if(bad7Html != null && !bad7Html.equals(this.lastBad7Html)) {
      isNew = true;
    } // End if
    return isNew;
  }
  
  private Dialog trackInfoDialog;

  // Blanks the track info fields; the dialog opens at the top again
  void resetTrackInfo() {
    // Blank values make onPrepareDialog hide every section except the title, which then shows the
    // track_has_no_title text.
    this.trackTitle = "";
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackShoutcast = "";
    this.trackDescription = "";
    this.trackInfoScrollY = 0;
  }

  // Shows the current fields in the track info dialog once it exists
  void updateTrackInfoView() {
    if(this.trackInfoDialog != null) {
      // Calls onPrepareDialog directly; it fills the fields only while showingTrackInfo is true.
      this.onPrepareDialog(2, this.trackInfoDialog);
    }
  }

  // Scrolls the track info view to its saved offset
  void refreshTrackInfoView() {
    if(this.trackInfoView != null) {
      View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollview != null) {
        scrollview.scrollTo(0, this.trackInfoScrollY);
      }
    }
  }
  
  /**
   * Content of the track info dialog; written by showTrackInfo and resetTrackInfo, saved in the
   * bundle and copied into the view by onPrepareDialog.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // For id 2, the title is always filled; artist, album, year, stream and description each show
    // their heading, divider and text when non-empty and are hidden with GONE otherwise, so empty
    // sections take no space.
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      // Nothing is filled unless the dialog is meant to be showing and its view has been inflated.
      if(!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }
      TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if(titleText != null) {
        if(this.trackTitle != null && this.trackTitle.length() > 0) {
          titleText.setText(this.trackTitle);
        }
        else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      if(this.trackArtist != null && this.trackArtist.length() > 0) {
        if(artistHeadingView != null) {
          artistHeadingView.setVisibility(View.VISIBLE);
        }
        if(artistLineView != null) {
          artistLineView.setVisibility(View.VISIBLE);
        }
        if(artistText != null) {
          artistText.setText(this.trackArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if(artistHeadingView != null) {
          artistHeadingView.setVisibility(View.GONE);
        }
        if(artistLineView != null) {
          artistLineView.setVisibility(View.GONE);
        }
        if(artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
      if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
        if(albumHeadingView != null) {
          albumHeadingView.setVisibility(View.VISIBLE);
        }
        if(albumLineView != null) {
          albumLineView.setVisibility(View.VISIBLE);
        }
        if(albumText != null) {
          albumText.setText(this.trackAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if(albumHeadingView != null) {
          albumHeadingView.setVisibility(View.GONE);
        }
        if(albumLineView != null) {
          albumLineView.setVisibility(View.GONE);
        }
        if(albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
      if(this.trackYear != null && this.trackYear.length() > 0) {
        if(yearHeadingView != null) {
          yearHeadingView.setVisibility(View.VISIBLE);
        }
        if(yearLineView != null) {
          yearLineView.setVisibility(View.VISIBLE);
        }
        if(yearText != null) {
          yearText.setText(this.trackYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if(yearHeadingView != null) {
          yearHeadingView.setVisibility(View.GONE);
        }
        if(yearLineView != null) {
          yearLineView.setVisibility(View.GONE);
        }
        if(yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
      if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
        if(shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.VISIBLE);
        }
        if(shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.VISIBLE);
        }
        if(shoutcastText != null) {
          shoutcastText.setText(this.trackShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if(shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.GONE);
        }
        if(shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.GONE);
        }
        if(shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if(this.trackDescription != null && this.trackDescription.length() > 0) {
        if(descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.VISIBLE);
        }
        if(descriptionLineView != null) {
          descriptionLineView.setVisibility(View.VISIBLE);
        }
        if(descriptionText != null) {
          descriptionText.setText(this.trackDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // Scroll to appropriate position
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if(scrollView != null) {
            scrollView.post(
              new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio539004.this.trackInfoScrollY);
                }
              }
            ); // End post
          } // End if
        } // End if
      }
      else {
        if(descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.GONE);
        }
        if(descriptionLineView != null) {
          descriptionLineView.setVisibility(View.GONE);
        }
        if(descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if(id == 3) {
      // For id 3, starts the fetch for pendingItem: live streams go online unless isNewStatus says
      // nothing changed, assets are read through a file descriptor, and other items go to the
      // local task. With no item the progress dialog is removed.
      final AudioItem item = this.pendingItem;
      if(item != null) {
        if(item.streamType.isLive()) {
          // When isNewStatus is false, as with a null uri or one equal to lastBad7Html, no network
          // task runs and the empty result is shown at once.
          if(!this.isNewStatus(item.uri)) {
            showTrackInfo(item, AudioResult.empty());
          }
          else {
            this.pendingItem = item;
            // Retrieve track info
            Audio539004$16 listener = new Audio539004$16(this, item);
            // Create the AsyncTask
            OnlineInfoTask onlineInfoTask = new OnlineInfoTask(listener);
            this.metadataTask = onlineInfoTask;
            // Execute the task
            onlineInfoTask.execute(item.uri);
          }
        }
        else {
          this.pendingItem = item;
          // Retrieve track info
          LocalResultListener listener = new LocalResultListener(this, item);
          if(item.isAsset()) {
            // Create the AsyncTask
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.metadataTask = assetInfoTask;
            try {
              // Execute the task
              String assetUri = item.uri;
              // With playlist folder "music" and uri "a.mp3" the asset path becomes "music/a.mp3";
              // a null or empty folder leaves the uri unchanged.
              String prefix = this.playlist != null ? this.playlist.folder : null;
              if(prefix != null && !"".equals(prefix)) {
                assetUri = prefix + "/" + assetUri;
              }
              assetInfoTask.execute(getAssets().openFd(assetUri));
            }
            catch(IOException ex) {
              // openFd fails for a missing asset, and also for an asset stored compressed; the
              // task state is cleared and an empty result is posted so the progress dialog still
              // closes.
              ex.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if(handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio539004.this.showTrackInfo(item, AudioResult.empty());
                  }
                });
              }
            }
          }
          else {
            // Create the AsyncTask
            LocalInfoTask localInfoTask = new LocalInfoTask(listener);
            this.metadataTask = localInfoTask;
            // Execute the task
            localInfoTask.execute(item.uri);
          }
        }
      }
      else if(this.handler != null) {
        // Posted because this runs inside the dialog's own prepare step; removing the dialog
        // directly here would act on it while it is being shown.
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio539004.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  //----------------------------------------------------
  // End Dialog handling
  //----------------------------------------------------

  //----------------------------------------------------
  // Start BroadcastReceivers and Runnables
  //----------------------------------------------------
  private int lastRotation = -1;
  
  /**
   * The binder carries a reference to the service instance. On connect the controls are refreshed,
   * a paused service on this playlist starts the blinking time, and the service and the activity
   * settle on one shared playlist before any auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      LocalBinder localBinder = (LocalBinder) binder;
      audioService = (AudioService) localBinder.serviceRef.get();
      serviceBound = true;
      updateControls();
      needsSeekBar();
      if(audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if(playlist != null && audioService != null) {
        Playlist list = audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this activity's playlist.
        if(list == null || list.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(isCachingEnabled());
        }
        else if(playlist.matches(list)) {
          // When the playlists match, the activity adopts the service's object so both share one
          // current index and state, and the adapter is pointed at it.
          playlist = list;
          audioService.startIndex = 0;
          audioService.setAutoPlay(isCachingEnabled());
          isCachingEnabled();
          // Refresh our playlist view
          final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if(playlistAdapter != null) {
            playlistAdapter.setPlaylist(list);
          } // End else
        } // End else
        isCachingEnabled();
        // Check if we have an item to autoplay
        if(autoPlayTrack >= 0) {
          // Play track at autoPlayTrack
          playTrackAt(autoPlayTrack);
          // Reset autoPlayTrack so we don't auto-play again
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if(autoPlayPending) {
          // Play track 0
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; the service reference is kept, so later guarded calls
      // still reach the old instance.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // On connect the shared cache file is selected and this activity's own cache file is merged
      // into it.
      LocalBinder localBinder = (LocalBinder) binder;
      audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio539004_cache.dat");
      isCachingEnabled();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoad = null;
      isCachingEnabled();
    }
  };
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Audio539004.isCachingEnabled();
    }
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  private CacheManager pendingLoad;
  private CacheSyncTask cacheSyncTask;
  
  // Checks whether a cached file is present on disk
  private boolean cacheFileExists(String fileName) {
    // False without a cache service or with a null or empty name; otherwise the path comes from
    // the service and existence is checked on disk.
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Reconciles each playlist entry's cache record with what is on disk and with the service's
   * playback state, off the UI thread, and returns whether anything changed so onPostExecute can
   * redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = Audio539004.this.playlist;
      boolean changed = false;
      if(currentPlaylist != null && Audio539004.this.audioCacheService != null) {
        // Both storage answers are read once per run and reused for every entry.
        boolean canUseCacheFiles = StorageChecker.isStorageAvailable();
        boolean canQueueFiles = StorageChecker.canAutoDownload();
        if(Audio539004.this.audioService != null) {
          // same is true when the service is on this playlist; otherwise an empty item stands in
          // as the current item for the comparisons below.
          boolean same = Audio539004.this.playlist.matches(Audio539004.this.audioService.getPlaylist());
          AudioItem currentItem = same ? Audio539004.this.audioService.getCurrentItem() : AudioItem.empty();
          int count = Audio539004.this.playlist.size();
          // The loop also ends early once the task is cancelled, as onStop does.
          for(int index = 0;index < count && !this.isCancelled();index++) {
            AudioItem audioItem = Audio539004.this.playlist.itemAt(index);
            if(audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if(Audio539004.this.audioCacheService.isTracked(uri)) {
                final CacheItem cacheItem = Audio539004.this.audioCacheService.getCacheItem(uri);
                // Check if item is pinned
                if(cacheItem.pinned) {
                  // Verify canUseCacheFiles and cache file still exists
                  if(!(canUseCacheFiles && Audio539004.this.cacheFileExists(cacheItem.fileName))) {
                    Audio539004.this.audioCacheService.setFileFlag(uri, false);
                    changed = true;
                  }
                }
                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if(canUseCacheFiles && Audio539004.this.cacheFileExists(cacheItem.fileName)) {
                    Audio539004.this.audioCacheService.setFileFlag(uri, true);
                  }
                  else {
                    Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued entries start downloading when auto-download is allowed, but only for
                // remote items that are not live streams.
                if(canQueueFiles && status == CacheItem.CacheStatus.QUEUED) {
                  if(audioItem.isRemote() && !audioItem.streamType.isLive()) {
                    Audio539004.this.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  // A PLAYING or STREAMING status on an entry that is not the service's current
                  // item is downgraded to STOPPED.
                  if(!same || !isCurrent) { // Keep PLAYING/STREAMING if current
                    Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }
              // Check and see if audioItem matches current playlist index
              if(same && isCurrent) {
                if(Audio539004.this.audioService.isPlaying()) {
                  if(Audio539004.this.audioService.isStreaming()) {
                    Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.STREAMING);
                  }
                  else {
                    Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                }
                else if(Audio539004.this.audioService.isPaused()) {
                  Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.PAUSED);
                }
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else {
          // Without a service only the disk checks run; there is no playback status to mirror.
          int count = Audio539004.this.playlist.size();
          for(int index = 0;index < count && !this.isCancelled();index++) {
            AudioItem audioItem = Audio539004.this.playlist.itemAt(index);
            if(audioItem != null) {
              String uri = audioItem.uri;
              if(Audio539004.this.audioCacheService.isTracked(uri)) {
                final CacheItem cacheItem = Audio539004.this.audioCacheService.getCacheItem(uri);
                // Check if item is pinned
                if(cacheItem.pinned) {
                  // Verify canUseCacheFiles and cache file still exists
                  if(canUseCacheFiles && Audio539004.this.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  Audio539004.this.audioCacheService.setFileFlag(uri, false);
                }
                else {
                  if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if(canUseCacheFiles && Audio539004.this.cacheFileExists(cacheItem.fileName)) {
                    Audio539004.this.audioCacheService.setFileFlag(uri, true);
                  }
                  else {
                    Audio539004.this.audioCacheService.setFileStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onPostExecute(Object param) {
      // The list is redrawn only when something changed, the task was not cancelled and the view
      // still exists.
      Boolean changed = (Boolean) param;
      if(!this.isCancelled() && changed && Audio539004.this.recyclerView != null) {
        // Trigger update
        RecyclerView.Adapter adapter = Audio539004.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
    }
  }
  
  /**
   * LOADED adopts the manager's playlist, applies the saved modes, syncs and saves it; NOT_LOADED
   * triggers an expansion; EXPANDED adopts the result and stops the spinner; an ERROR_EXPANDING
   * status also stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or its
        // playlist matches the old local one, in which case the service is also pointed at the new
        // list.
        boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
        Playlist.Order currentPlaylistMode = currentPlaylistMode();
        Playlist list = Audio539004_PlaylistManager.getCurrentPlaylist();
        if(list != null) {
          playlist = list;
          // The saved shuffle and repeat modes are reapplied because the loaded playlist may carry
          // different ones.
          playlist.repeatMode = currentRepeatMode;
          playlist.order = currentPlaylistMode;
          syncService(playlist);
          refreshPlaylistView();
          updateIndicators();
          // The adopted playlist is written back through the manager with the modes just applied.
          savePlaylist();
          if(matchesService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshOnPlay();
          updateControls();
          needsSeekBar();
          if(audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
          isCachingEnabled();
        }
      } // End if
      else if("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } // End else if
      else if("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
        Playlist.Order currentPlaylistMode = currentPlaylistMode();
        Playlist list = Audio539004_PlaylistManager.getCurrentPlaylist();
        if(list != null) {
          playlist = list;
          playlist.repeatMode = currentRepeatMode;
          playlist.order = currentPlaylistMode;
          syncService(playlist);
          refreshPlaylistView();
          updateIndicators();
          if(matchesService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          isCachingEnabled();
        }
        stopRefreshAnimation();
      } // End else if
      else if("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.STATUS");
        if(status != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus) {
          case ERROR_SAVING:
            break;
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      } // End else if
    } // End onReceive
  }
  
  /**
   * Hands a new playlist to the service while keeping its place: if the service's old list matches
   * the new one, the service's current item is located in the new list and made current, and the
   * service's player state is copied over.
   */
  private void syncService(Playlist list) {
    // Check if audio service is active
    if(this.audioService != null && list != null) {
      // Get audio service's current playlist
      Playlist serviceList = this.audioService.getPlaylist();
      if(serviceList != null) {
        Playlist.ensureLoaded();
        if(!serviceList.isSamePlaylist(this.playlist)) {
          // Check if service matches new playlist
          if(!serviceList.matches(list)) {
            return;
          }
          // Get current index from current item in service
          int listIndex = serviceList.currentIndex();
          // If the service list's index is -1 or points at an item other than the one the service
          // is playing, the item is looked up directly: first by item, then by uri. For example,
          // with index 3 pointing at a different item, the item itself is searched for.
          if(listIndex == -1 || !AudioItem.areSame(serviceList.itemAt(listIndex), this.audioService.getCurrentItem())) {
            AudioItem serviceItem = this.audioService.getCurrentItem();
            if(serviceItem != null) {
              listIndex = list.indexOf(serviceItem);
              // Index not found, look the item up by its uri
              if(listIndex == -1) {
                listIndex = list.indexOfUri(serviceItem.uri);
              }
            }
            else {
              listIndex = -1;
            }
          }
          // Check list index
          if(list.isValidIndex(listIndex)) {
            list.setCurrentIndex(listIndex);
          }
        }
        // Preserve state
        list.playerState = this.audioService.getState();
      }
      // Update audio service playlist
      this.audioService.setPlaylist(list);
      // The service always ends up with the new list here, with its start index reset to 0.
      this.audioService.startIndex = 0;
    }
  }
  
  private void updateIndicators() {
    // Repaints both indicators from the stored modes rather than from the playlist, matching what
    // the menus show.
    this.updateShuffleIndicator(this.currentPlaylistMode());
    this.updateRepeatIndicator(this.currentRepeatMode());
  }
  
  private static boolean refreshOnPlay() {
    return true;
  }
  
  private static boolean needsSeekBar() {
    return false;
  }
  
  private static boolean showsNowPlayingText() {
    return true;
  }
  
  private static boolean isCachingEnabled() {
    return false;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    // The stored player type is read on each start, so a change made elsewhere applies on return.
    this.playbackMode = PodcastPreferences.getPlayerType(this);
    // Check if audio service is bound
    if(!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev455392.app980266.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // All five service broadcast actions share one filter and one receiver, which ignores them
    // while the service is on another playlist.
    if(this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app980266.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev455392.app980266.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev455392.app980266.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev455392.app980266.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev455392.app980266.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev455392.app980266.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Called before the service connects, so on a fresh start this shows the disconnected state
    // until onServiceConnected runs it again.
    this.updateControls();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-driven playlists are refreshed on restart: an EXPANDED status triggers a new
    // expansion, and a SAVED status requests a load allowing a copy up to one day old.
    if(this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio539004_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same one-day limit onCreate uses.
        long maxAgeMillis = 1000 * 60 * 60 * 24;  // 24 hours
        this.requestPlaylistLoad(maxAgeMillis);
      }
    }
  }
  
  //----------------------------------------------------
  // Start Button click methods
  //----------------------------------------------------
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if(id == R.id.play) {
        // Play always hands the service this playlist and its current index (0 when there is no
        // playlist), so pressing play switches the service over from another playlist.
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());
          int trackIndex = (this.playlist != null) ? this.playlist.currentIndex() : 0;
          intent.putExtra("com.mivorio.dev455392.app980266.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          Audio539004.buildEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this playlist it moves the track; otherwise only the local index
        // moves and the rows are redrawn, without starting playback.
        if(this.isServiceOnPlaylist()) {
          this.startService(new Intent(this.audioService.previousAction(), null, this, this.audioService.getClass()));
        }
        else {
          if(this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if(this.isServiceOnPlaylist()) {
          this.startService(new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass()));
        }
        else {
          if(this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceCause.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between the two orders, using the stored mode as the current one, and shows a
        // toast naming the new state.
        Playlist.Order playlistMode = this.currentPlaylistMode();
        if(playlistMode == Playlist.Order.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.Order.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else {
          this.setPlaylistMode(Playlist.Order.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.currentRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch(repeatMode) {
          case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
          case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
          case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
          default:
          break;
        }
      }
    }
  }
  //----------------------------------------------------
  // End Button click methods
  //----------------------------------------------------

  private void startRefreshAnimation() {
    // Shows a progress view in place of the refresh icon; with no menu item yet the request is
    // remembered for onCreateOptionsMenu.
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.startProgressPending = false;
    }
    else {
      this.startProgressPending = true;
    }
  }
  
  private void stopRefreshAnimation() {
    if(this.refreshItem != null) {
      // A null action view restores the item's normal icon; the pending flag is cleared whether or
      // not the item exists.
      MenuItemCompat.setActionView(this.refreshItem, (View) null);
    } // End if
    this.startProgressPending = false;
  }
  
  /**
   * Brings the playback bar in line with the service: enabled with position, duration and title
   * while the service is on this playlist, reset to a disabled empty state otherwise.
   */
  private void updateControls() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isServiceOnPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is rewritten only when no title view is cached, no status text is set, or
          // the text is the no_track placeholder, so a newer message is not overwritten.
          if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getTrackTitle());
          }
          int position = this.audioService.getPosition();
          // -1 means the service has no position, which is shown as 0:00 with the bar at its
          // start.
          if(position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTime(TimeFormatter.format(position));
          }
          else {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if(duration != -1) {
            this.setTotalTime(TimeFormatter.format(duration));
          }
          else {
            this.setTotalTime("0:00");
          }
          // Check if audio service is playing
          if(this.audioService.isPlaying()) {
            // Starts the one-second update loop; progressRunnable keeps posting itself only while
            // playing.
            this.seekBar.postDelayed(this.progressRunnable, 1000);
          }
        } // End if
        else {
          this.seekBar.setProgress(0);
        } // End else
        this.seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
              // Only user drags seek the service, and only while it plays this playlist; progress
              // set by code has fromTouch false and is ignored here.
              if(fromTouch && Audio539004.this.audioService != null) {
                if(Audio539004.this.isServiceOnPlaylist()) {
                  Audio539004.this.audioService.seekTo(progress);
                }
                Audio539004.this.setCurrentTime(Audio539004.formatTime(progress));
              }
            }
            
            // Called when the user starts dragging the slider
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            // Called when the user stops dragging the slider
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
          } //End new SeekBar.OnSeekBarChangeListener
        ); // End setOnSeekBarChangeListener
        this.setPlayingButtons(this.audioService.isPlaying());
      }
      else {
        // Disconnected or on another playlist: the bar is disabled and zeroed, the title shows
        // no_track, blinking stops and the rows are redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.setPlayingButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } // End else
    } // End if
  }
  
  private static String formatTime(int millis) {
    // Shared by the seek listener and the progress loop so both show the same time format.
    return TimeFormatter.format(millis);
  }
  
  /**
   * Exactly one of play and pause is visible: pause only while playing this playlist, play in
   * every other case.
   */
  private void setPlayingButtons(boolean isPlaying) {
    boolean buttonState = false;
    if(isPlaying && this.isServiceOnPlaylist()) {
      buttonState = true;
    }
    if(this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if(this.playButton != null) {
      if(buttonState) {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(this.pauseButton != null) {
      if(buttonState) {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable copy exists,
   * and the receiver then expands the playlist.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.action.LOAD", null, this, Audio539004_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539004_playlist.json");
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev455392.app980266.Audio539004.PlaylistManager.action.SAVE", null, this, Audio539004_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev455392.app980266.PlaylistManager.extra.FILENAME", "Audio539004_playlist.json");
    // The playlist is passed through the static setter before the SAVE request, as in
    // expandPlaylist.
    Audio539004_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }
  
  @SuppressWarnings("deprecation")
  private void updateShuffleIndicator(Playlist.Order mode) {
    ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(imageButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageButton = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(imageButton != null) {
      switch (mode) {
        case ONE_TRACK:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * True only with a connected service and a local playlist that matches the service's; the
   * receivers and controls use this to ignore playback of other playlists.
   */
  private boolean isServiceOnPlaylist() {
    boolean matches = false;
    if(this.audioService != null && this.playlist != null) {
      if(this.playlist.matches(this.audioService.getPlaylist())) {
        matches = true;
      }
    }
    return matches;
  }
  
  /**
   * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void setTotalTime(String totalTime) {
    // The view is looked up lazily and cached; setCurrentTime follows the same pattern.
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if(this.totalTimeView != null) {
      this.totalTimeView.setText(totalTime);
    }
  }
  
  private void setCurrentTime(String currentTime) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(this.currentTimeView != null) {
      this.currentTimeView.setText(currentTime);
    }
  }
  
  private TextView titleView;
  /**
   * The last text given to setTrackTitle; saved in the bundle and compared with the no_track
   * string to decide whether a newer title may replace it.
   */
  private String statusText;
  // Toggles the current time view to make it blink
  private Blinker blinkHelper = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if(Audio539004.this.currentTimeView != null) {
        if(blinkVisible) {
          Audio539004.this.currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          Audio539004.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  }
  );
  private boolean blinkVisible = false;
  
  private void setTrackTitle(String trackTitle) {
    // The text is recorded even when the view is missing, so updateControls and the receivers
    // still see the current status.
    this.statusText = trackTitle;
    if(this.titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if(this.titleView != null) {
      this.titleView.setText(trackTitle);
    }
  }
  
  private void startBlink() {
    if(this.blinkHelper != null) {
      this.blinkHelper.start();
    }
  }
  
  private void stopBlink() {
    // The time view is made visible afterwards so blinking never leaves it hidden.
    if(this.blinkHelper != null && this.currentTimeView != null) {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Updates the bar and time once a second while the service plays; the loop stops when playback
   * stops or when onStop clears seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int position = audioService.getPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } // End if
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          } // End else
          // Check if audio service is playing
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          } // End if
          return;
        } // End if
        needsSeekBar();
      } // End if
    }
  }
  ;
  
  /**
   * Ignores every broadcast while the service is not on this playlist; each state change ends by
   * redrawing the rows so the playing item is marked.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!isServiceOnPlaylist()) {
        return;
      }
      if("com.mivorio.dev455392.app980266.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.STATE");
        intent.getIntExtra("com.mivorio.dev455392.app980266.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is null or not a PlaybackState constant name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch(playbackState) {
          // Stopped resets the bar to zero and blanks the title unless it already shows no_track.
          case Stopped:
            if(seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayingButtons(false);
            stopBlink();
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // The pause button appears during preparation so the user can cancel before sound
          // starts.
          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            setPlayingButtons(true);
            stopBlink();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Playing runs the full updateControls, which also restarts the one-second progress
          // loop.
          case Playing:
            refreshOnPlay();
            updateControls();
            setPlayingButtons(true);
            stopBlink();
            break;
          case Paused:
            setPlayingButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audio539004.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if("com.mivorio.dev455392.app980266.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app980266.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
        }
        else {
          needsSeekBar();
        }
      }
      else if("com.mivorio.dev455392.app980266.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String title = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while the service is stopped and a real title is showing,
        // the title is blanked instead.
        if(title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        }
        else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      }
      else if("com.mivorio.dev455392.app980266.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if("com.mivorio.dev455392.app980266.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the title in the playback bar.
        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app980266.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the ringtone service's set and error broadcasts and removed in
   * onStop.
   */
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev455392.app980266.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if("com.mivorio.dev455392.app980266.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}
