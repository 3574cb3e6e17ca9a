/*
 * Drives a radio-station screen that shows a playlist in a RecyclerView and sends play, pause,
 * stop, previous and next requests to a bound AudioService as start-service intents carrying a
 * track index. The playlist is built directly from resource arrays, or, when Playlist.isExpandable
 * reports true, it is loaded or expanded by Radio145020_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver handles by swapping in the manager's current
 * playlist and syncing it into the service. onStart binds the service and registers the receivers,
 * and onStop saves the playlist and undoes both. The adapter path and the service connection share
 * the autoPlayTrack and startPlaybackOnLoad flags, so a first play fires once both the playlist
 * and the service are present. Track details come from background tasks started while the
 * getting-info dialog is prepared, and ringtone actions pass through write-settings and
 * storage-permission steps before reaching SetRingtoneService.
 */
package com.mivorio.dev540689.app539132;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio145020 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Id for the managed details dialog. onCreateDialog builds it, and onPrepareDialog fills it from
   * the trackInfo fields each time showTrackInfo calls showDialog with it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  
  /**
   * Id for the indeterminate progress dialog. Showing it is what starts a fetch, because
   * onPrepareDialog reads pendingTrack and launches the matching task; cancelling it cancels that
   * task.
   */
  private static final int DIALOG_GETTING_INFO = 3;
 
  /**
   * Name of the saved playlist file. Load, save, expand and the reload PendingIntent built for
   * download-then-play all pass this same name, so they all address one file.
   */
  private static final String PLAYLIST_FILENAME = "Radio145020_playlist" + ".json";

  private static boolean firstLaunch = true;
  
  /**
   * Builds "radio_event" by lowercasing "Radio" and appending "_event"; the analytics call sites
   * invoke it and discard the result.
   */
  private static String getEventPrefix()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Keys in this activity's own preferences. saveListState writes all three, and
   * restoreListPosition reads back the list index with a default of 0.
   */
  private static final String KEY_LIST_INDEX = "listIndex";
  
  private static final String KEY_PLAYER_STATE = "playerState";
  
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  
  /**
   * Bundle keys below are written in onSaveInstanceState and read in onCreate. They carry the
   * details dialog, a pending fetch, the title text and the refresh-spinner flags across
   * recreation.
   */
  private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
  
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  
  private static final String STATUS_TEXT = "StatusText";
  
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  /**
   * Key for the repeat mode, stored by enum name in the shared player preferences; the shuffle
   * mode is stored under the literal "PLAYLIST_MODE" in the same file.
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  
  /**
   * These three codes name the target sound slot. They serve as runtime permission request codes
   * and as pendingPermissionCode values, and requestStoragePermission and
   * onRequestPermissionsResult map each one to a RingtoneManager type.
   */
  private static final int RINGTONE_SET_REQUEST = 1;
  
  private static final int NOTIFICATION_SOUND_SET_REQUEST = 2;
  
  private static final int ALARM_SOUND_SET_REQUEST = 3;
  
  /**
   * Request code for the system write-settings screen; onActivityResult uses it to resume a
   * pending ringtone request once the user returns.
   */
  private static final int SET_WRITE_SETTINGS_REQUEST = 50;
  
  /**
   * Static, so one helper instance serves every instance of this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio145020_activity_title);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * -1 means not yet known; onCreate reads it from AppConfig once, and the share paths use it to
   * look up the station title.
   */
  int stationId = -1;
  
  private SeekBar seekBar;
  
  private TextView timeView;
  
  private TextView titleView;
  
  private ImageButton playButton;
  
  private ImageButton pauseButton;
  
  private ImageButton stopButton;
  
  protected RecyclerView playlistView;
  
  protected LinearLayoutManager layoutManager;
  
  private Playlist playlist;
  
  private MetadataLoader cacheObserver;
  
  /**
   * Replaced in each onStart with the value from PodcastPreferences.
   */
  private PlaybackMode streamMode = PlaybackMode.STREAM;
  
  private Toast toast = null;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set by cacheServiceConnection. When audioCacheService is null, the context-menu cache actions
   * fall back to sending intents to AudioCacheService.
   */
  private boolean cacheBound;
  
  private AudioCacheService audioCacheService;
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  private SetRingtoneReceiver setRingtoneReceiver;
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      // sameSource is computed before the playlist field is replaced. It compares the service's
      // list with the playlist shown before this broadcast, and it is true when the service holds
      // no playlist at all.
      if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean sameSource = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        // Repeat mode is reset to OFF. Shuffle mode comes from getPlaybackMode, which still sees
        // the old playlist here, so the current shuffle choice carries over to the loaded list.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        
        Playlist newPlaylist = Radio145020_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncs into the service before the adapter is refreshed, so the index recovered from
          // the service's current track is already set when rows are drawn.
          syncServicePlaylist(playlist);
          
          applyPlaylistToAdapter();
  
          // The freshly loaded playlist, with its new modes and synced index, is handed back to
          // the manager and written to the same file.
          savePlaylist();
  
          if (sameSource)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          // Refreshes title, time and the play/pause buttons against the new playlist object.
          updatePlaybackUi();
          
          if (audioService != null)
          {
            // A paused player on this same playlist makes the time view blink, as it does when the
            // service first connects.
            if (isPlayingThisPlaylist()
              && (audioService.getState() == AudioService.PlayerState.Paused))
            {
              // blink the time while paused
              if (blinkTask != null)
                blinkTask.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // no saved playlist, expand the current one
        expandPlaylist();
      }
      else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED, but without savePlaylist here, since expandPlaylist
        // asked the manager to save after expanding. updatePlaybackUi is not called on this path.
        boolean sameSource = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        
        Playlist newPlaylist = Radio145020_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          
          applyPlaylistToAdapter();
          
          if (sameSource)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        
        // Runs even when the manager supplied no playlist, so the spinner started by
        // expandPlaylist stops either way.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must name a CacheState constant; Enum.valueOf throws
        // IllegalArgumentException for any other name.
        final String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          final CacheState state = CacheState.valueOf(statusName);
          switch (state)
          {
          case ERROR_LOADING:
            break;
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            // Only an expansion error stops the spinner, because expandPlaylist is the path that
            // starts it.
            hideRefreshItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  // keeps the current track of the service's playlist when it matches the new one
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service and a new playlist. When the service has no list, it
    // simply adopts newPlaylist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.ensureInitialized();
        // The service list is compared with the playlist field, the one currently shown, not with
        // newPlaylist. When they match, the index recovery below is skipped and only the player
        // state is copied.
        if (!serviceList.matches((Object) playlist))
        {
          // A service list that belongs to another station is left alone: the method returns
          // before setPlaylist, so the service keeps playing its own list.
          if (!serviceList.isSamePlaylist(newPlaylist))
            return;
          
          // The service list's own index is trusted when it points at the item the service is
          // playing. Otherwise the index is searched in newPlaylist by item, then by uri. For
          // example, if the service plays item X and the rebuilt list has X at position 2, the new
          // current index becomes 2.
          int currentTrack = serviceList.getCurrentIndex();
          if (currentTrack == -1
            || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              currentTrack = newPlaylist.indexOf(serviceItem);
              if (currentTrack == -1)
                currentTrack = newPlaylist.indexOf(serviceItem.uri);
            }
            else
              currentTrack = -1;
          }
          
          // Guards the -1 produced when the service has no current item or the item is absent from
          // the new list.
          if (newPlaylist.isValidIndex(currentTrack))
            newPlaylist.setCurrentIndex(currentTrack);
        }
        
        // Copies the live player state into the new list, so saveListState records what the
        // service is actually doing.
        newPlaylist.playerState = audioService.getState();
      }
      
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * Phase flag for the blink: each tick shows the time view when the flag is set, hides it
   * otherwise, then flips it.
   */
  private boolean titleBlinkOn = false;
  
  /**
   * Each tick toggles the time view between visible and invisible. A stop can leave the view
   * hidden, so every caller that stops the blink also sets timeView VISIBLE.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeView != null)
      {
        if (titleBlinkOn)
          timeView.setVisibility(View.VISIBLE);
        else
          timeView.setVisibility(View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  
  /**
   * onCreateContextMenu reads these flags. With the values set here, the ringtone, notification
   * and alarm entries are not added, and share is.
   */
  private boolean ringtoneAllowed = false;
  
  private boolean notificationSoundAllowed = false;
  
  private boolean alarmSoundAllowed = false;
  
  private boolean shareAllowed = true;
  
  private boolean shareMenuAllowed = true;
  
  /**
   * Created as the activity is constructed on the main thread, so runnables posted to it can touch
   * dialogs and views.
   */
  private final Handler handler = new Handler();
  
  /**
   * Polls the service position and reposts itself every 1000 ms while isPlaying holds. Once
   * playback stops, the chain ends until updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar == null)
          seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means no position is known. The time shows "0:00" and -1 is passed to the seek bar
          // as is.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          // Without a seek bar the same polling runs through timeView alone; the runnable is
          // reposted on that view instead.
          int position = audioService.getPosition();
          if (position != -1)
            setCurrentTime(TimeFormatter.format(position));
          else
            setCurrentTime("0:00");
          
          if (audioService.isPlaying())
            timeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio145020_activity_title);
    
    // The controls stub is inflated with radio_controls. NO_ID keeps the id declared in that
    // layout on the inflated root, and an inflation that returns null hides the stub.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    
    // Each button is looked up only if it is still null and reports to onClick, which dispatches
    // on the view id.
    if (playButton == null)
      playButton = this.findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = this.findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = this.findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    playlistView = findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    
    Intent intent;
    
    // Read from AppConfig once; a value already set is kept.
    if (stationId == -1)
    {
      stationId = AppConfig.getStationId(this);
    }
    
    boolean trackInfoPending = false;
    
    // trackInfoPending becomes true when the details dialog was open or a fetch was under way.
    // That turns the playlist's maximum age to 0 below.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrack != null)
        trackInfoPending = true;
      
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      
      // The saved title text is shown again at once, before the service connects.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    
    intent = getIntent();
    
    boolean fromNotification = false;
    if (intent != null)
    {
      // AutoPlayTrack is read only on a fresh start, so recreating the activity does not play the
      // track a second time.
      if (savedInstanceState == null)
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    // A fresh launch that did not come from the notification asks for playback once the playlist
    // and service are both present.
    startPlaybackOnLoad = (savedInstanceState == null && fromNotification == false);
    
    if (Radio145020_PlaylistManager.isLoadingOrExpanding(this) == false)
    {
      // see if we can create a playlist from the pre-defined lists
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio145020_track_types,
          R.array.Radio145020_track_files);
      // An expandable playlist is loaded from its saved file through the manager, and the refresh
      // action is offered so the user can re-expand it.
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // a day as the maximum age, or 0 while track info is shown
        long tooOld = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
        loadPlaylist(tooOld);
      }
      else
      {
        // create a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145020/radio_playlist_17";
        Playlist.PlaylistExpander builder = expander.addTracks(this,
            R.array.Radio145020_track_files, R.array.Radio145020_track_titles,
            R.array.Radio145020_track_descriptions, R.array.Radio145020_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        playlist = builder.build();
        
        applyPlaylistToAdapter();
      }
    }
    else
    {
      // The manager is still busy, so no new request is sent. Its broadcast will deliver the
      // result, and on recreation the expandable flag from the bundle stands.
      if (savedInstanceState == null)
      {
        // see if we can create a playlist from the pre-defined lists
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio145020_track_types,
          R.array.Radio145020_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Radio145020_PlaylistManager.isExpanding(this))
      {
        // we are working, show an indicator of that
        showRefreshItem();
      }
    }
    
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Records the display rotation at creation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    
    applyToolbarColor(-1);
  }
  
  private int accentColor = -536870913;
  private int textColor = -536870913;
  /**
   * -1 means the tint is read from the primary color of the theme named by toolbar_theme; any
   * other value is used as the tint directly.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int attribId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (attribId != 0)
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribId));
    }
    else
    {
      accentColor = color;
    }
    
    textColor = accentColor;
    // textColor is derived from the themed context against the new accent; the views below are all
    // tinted with accentColor.
    int attribId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (attribId != 0)
      textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribId), accentColor);
    
    ImageView imageView;
    imageView = findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    
    imageView = findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    
    TextView textView;
    
    textView = findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(accentColor);
    
    textView = findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(accentColor);
    
    imageView = findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch was found. The controls background is changed only for a real color,
    // while the tint is reapplied in both cases.
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      
      LinearLayout layout = this.findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.swatchColor);
    }
    // The text color that came with the swatch, not the swatch color, becomes the tint of the
    // controls; -1 falls back to the theme.
    applyToolbarColor(textColor);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // Refreshed on every start, so a change made elsewhere in the preferences is picked up.
    streamMode = PodcastPreferences.getPlaybackMode(this);
    
    // Bind to the audio service
    if (!serviceBound && !bindingInProgress)
    {
      bindingInProgress = true;
      Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this,
          AudioService.class);
      // Player type 3 is the value this activity also assigns to audioService.playerType wherever
      // it hands the service a playlist.
      intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, so each start and stop pair registers exactly once with the local broadcast manager.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    
    // audioService keeps its earlier reference across onStop, since only onDestroy clears it. On a
    // restart this can refresh the controls before the new binding connects.
    updatePlaybackUi();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable playlists are refreshed here. EXPANDED status expands again, SAVED status
    // reloads the file with a one-day maximum age (1000*60*60*24 = 86400000 ms), and any other
    // status does nothing.
    if (playlistExpandable == true)
    {
      AdManager.refresh();
      
      CacheState state = Radio145020_PlaylistManager.readStatus(this);
      if (state == CacheState.EXPANDED)
        expandPlaylist();
      else if (state == CacheState.SAVED)
        loadPlaylist(1000 * 60 * 60 * 24);
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    // Stores the first fully visible row, the player state and the current index, so
    // restoreListPosition can scroll back later.
    saveListState();
    
    // Cleared on each pause after onRetainCustomNonConfigurationInstance sets it during a
    // configuration change.
    configChanging = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    
    // Skipped while the manager is still expanding, since that request saves its own result when
    // it finishes.
    if (playlistExpandable == true && !Radio145020_PlaylistManager.isExpanding(this))
      savePlaylist();
    
    // Cancels the cache sync task with interruption and drops it.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // A pending binding is unbound too. bindingInProgress is reset as well, so that the next
    // onStart binds again.
    if (serviceBound || bindingInProgress)
    {
      // unbindService is also called while a bind is only pending, so the next onStart binds
      // afresh instead of seeing a stale bindingInProgress.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Both views are looked up again when next needed. A null titleView also makes
    // updatePlaybackUi rewrite the title from the service.
    titleView = null;
    seekBar = null;
    
    // Drops the spinner; a manager broadcast arriving after onStop is not received, because the
    // receiver is gone.
    hideRefreshItem();
    
    // The blinking and the progress updates start again when the service connects.
    blinkTask.stop();
    if (timeView != null)
    {
      timeView.setVisibility(View.VISIBLE);
      timeView.removeCallbacks(progressUpdater);
    }
  }
  
  @Override
  public void onDestroy()
  {
    // An info fetch still running is cancelled, and the service reference is dropped so nothing
    // touches it after destruction.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    
    audioService = null;
    super.onDestroy();
  }
  
  private boolean configChanging;
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the teardown as a configuration change; onPause resets the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // A pending fetch item is saved, so onCreate restores pendingTrack and the re-shown progress
    // dialog can start the fetch again from onPrepareDialog.
    if (pendingTrack != null)
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
    outState.putString(LAST_BAD_7_HTML, lastBadHtml);
    
    outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
    // The dialog's scroll offset is saved only while it is showing; otherwise the key is absent
    // and onCreate falls back to 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    
    outState.putString(STATUS_TEXT, statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Seeds the manager with a playlist built from the folder, modes and id but no tracks, then
   * sends the four resource-array ids and the file name. SAVE_AFTER_EXPANDING asks for the result
   * to be written. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the spinner shown here
   * is stopped there.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio145020_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Radio145020/radio_playlist_17";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.playlistId = getClass().getName();
    Radio145020_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio145020_track_files);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio145020_track_titles);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio145020_track_descriptions);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio145020_track_types);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", Radio145020.PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    showRefreshItem();
  }
  
  /**
   * The first call creates the adapter, with this activity as both click and context-menu
   * listener; later calls only swap the playlist into it. After that, the saved scroll position is
   * restored.
   */
  private void applyPlaylistToAdapter()
  {
    if (playlistView == null)
      return;
    
    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio145020));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    
    restoreListPosition();

    // Auto-play waits for both a playlist and a service. If the service is still missing, the
    // flags stay set and onServiceConnected performs the same check.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback starts only if the service is stopped, or paused on another playlist. For
        // example, with the service already playing this station, neither holds, no track is
        // started, and autoPlayTrack is still cleared.
        if (audioService.isStopped() || (audioService.isPaused() && !sameSource))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (startPlaybackOnLoad)
      {
        boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameSource))
          playTrack(0);
      }
      else
      {
        // With no start request pending there is nothing to clear, so the method leaves early.
        return;
      }
      
      startPlaybackOnLoad = false;
    }
  }
  
  /**
   * State of the details dialog. showTrackInfo fills the fields, onPrepareDialog renders them, and
   * onSaveInstanceState carries them across recreation.
   */
  boolean showingTrackInfo;
  
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;
  
  /**
   * Item whose details are being fetched, and the task doing it. The cancel listener, onDestroy
   * and showTrackInfo clear both.
   */
  AudioItem pendingTrack;
  TrackInfoTask pendingTask;
  /**
   * isNewSource reports false for a uri equal to this value, so onPrepareDialog then shows empty
   * info instead of starting a metadata fetch.
   */
  volatile String lastBadHtml;
  
  private boolean playlistExpandable;
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position < 0)
      return;
    
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio145020");
  }

  /**
   * Marks the position current, hands the playlist to the service with auto-start off, and sends a
   * PLAY intent with the track index. Nothing happens if the adapter has no item there or no
   * service reference is held.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
      startService(intent);
      
      // Clearing titleView makes the next updatePlaybackUi take the title from the service for the
      // new track.
      titleView = null;

      // The service reference can outlive its binding after onStop. In that case the same intent
      // is used to bind again, and onServiceConnected refreshes the UI.
      if (!serviceBound)
      {
        bindingInProgress = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      
      updatePlaybackUi();
    }
  }

  /**
   * Private preferences file holding the repeat mode under REPEAT_MODE and the shuffle mode under
   * "PLAYLIST_MODE".
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies the repeat mode to the service, to the local playlist and to the preferences; commit
   * writes synchronously. An empty or null message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    
    if (playlist != null)
      playlist.repeatMode = mode;
    
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(REPEAT_MODE, mode.name());
        ed.commit();
      }
    }
    
    if (message != null && message.length() > 0)
      showToast(message);
  }
  
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    
    // The service's playlist is changed in place. After onServiceConnected adopts the service's
    // list this is the same object as the playlist field, so the mode is written twice to one
    // list.
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null)
      serviceList.shuffleMode = mode;
    
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }
  
  /**
   * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getPlaybackMode()
  {
    Playlist.ShuffleMode result = null;
    if (result == null)
    {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }
  
  private void restoreListPosition()
  {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // With nothing saved the list scrolls to row 0.
      int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }
  
  private void saveListState()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, and it is stored as 0. The current index may still be
      // stored as -1 when no track is selected.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null)
        {
          ed.putInt(KEY_LIST_INDEX, listIndex);
          if (playlist != null)
          {
            ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // When allowed, share is pinned to the toolbar with its icon; otherwise it is removed from the
    // inflated menu.
    if (shareMenuAllowed)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only for expandable playlists. Keeping a reference lets
    // showRefreshItem put the spinner on it, and startProgressWhenReady replays a spinner request
    // made before the menu existed.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshItem();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.refresh:
    {
      // The scroll position is saved first, so the list returns to the same row after the expanded
      // playlist replaces the adapter contents.
      saveListState();

      expandPlaylist();
      
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio145020");
      
      handled = true;
      break;
    }
    // The shuffle cases leave handled false, so the value from super.onOptionsItemSelected is
    // returned for them.
    case R.id.shuffle_mode_on:
    {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    }
    case R.id.shuffle_mode_off:
    {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    }
    // The repeat items act only when a playlist exists; otherwise they fall through to the
    // superclass.
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track,
        Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.share:
    {
      String shareString = "";
      
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, plus
      // the item's uri when it is remote. For example, now-playing "Morning Show" on a remote item
      // with uri U gives listening_to("Morning Show") + " " + U.
      if (audioService != null && audioService.isActive())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track)))
        {
            shareString = getString(R.string.listening_to, title);
        }
        
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote())
        {
          if (shareString.length() > 0)
            shareString += " ";
          shareString += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        shareString = describeTrack(playlist.getCurrentItem());
      }
      
      if (shareString.length() == 0)
      {
        // use the title of the station
        String stationTitle = AppConfig.getAppName(this, stationId);
        // Any path that produced no text falls back to the station's app name inside listening_to.
        shareString = getString(R.string.listening_to, stationTitle);
      }
      
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
      startActivity(shareIntent);
      
      handled = true;
      break;
    }
    case R.id.stop:
    {
      if (audioService != null)
      {
        // The service handles the stop; the UI updates when its STATE_CHANGED broadcast arrives.
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
      }
      
      handled = true;
      break;
    }
    default:
      break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    if (audioService != null
        && playlist != null)
    {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(audioServicePlaylist))
      {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist == null)
      return;
    
    // Entries are added only for valid positions. Each uses the position as item id and a group id
    // for the action: 6 details, 1 ringtone (phones only), 2 notification, 3 alarm, 4 share.
    if (playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneAllowed && isPhoneDevice())
      {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed)
      {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed)
      {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareAllowed)
      {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Hold a ringtone request while a dialog, permission prompt or settings screen is open; -1 means
   * none. Each exit path of that flow resets both to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackPosition = -1;

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the playlist position and the group id the action. See
    // onCreateContextMenu.
    int position = item.getItemId();
    // -1 carries no playlist position, so the item goes to the superclass.
    if (position == -1)
      return super.onContextItemSelected(item);
    
    switch (item.getGroupId())
    {
    // Ringtone flow: without write-settings access the user is sent to the system screen first,
    // and onActivityResult continues; with it, the storage-permission step runs and finally
    // setAsRingtone. Groups 2 and 3 follow the same flow.
    case 1:
    {
      if (ringtoneAllowed)
      {
        if (!canWriteSettings())
        {
          requestWriteSettings(RINGTONE_SET_REQUEST, position);
        }
        else
        {
          requestStoragePermission(RINGTONE_SET_REQUEST, position);
        }
      }
      break;
    }
    case 2:
    {
      if (notificationSoundAllowed)
      {
        if (!canWriteSettings())
        {
          requestWriteSettings(NOTIFICATION_SOUND_SET_REQUEST, position);
        }
        else
        {
          requestStoragePermission(NOTIFICATION_SOUND_SET_REQUEST, position);
        }
      }
      break;
    }
    case 3:
    {
      if (alarmSoundAllowed)
      {
        if (!canWriteSettings())
        {
          requestWriteSettings(ALARM_SOUND_SET_REQUEST, position);
        }
        else
        {
          requestStoragePermission(ALARM_SOUND_SET_REQUEST, position);
        }
      }
      break;
    }
    case 4:
    {
      if (shareAllowed)
      {
        // shareIntent stays null when the item or playlist is missing; a toast reports it and no
        // chooser is started.
        Intent shareIntent = null;
        
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            String shareString = describeTrack(audioItem);
            if (shareString.length() == 0)
            {
              // use the title of the station
              String stationTitle = AppConfig.getAppName(this, stationId);
              shareString = getString(R.string.listening_to, stationTitle);
            }
            
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        
        if (shareIntent != null)
        {
          startActivity(shareIntent);
        }
      }
      break;
    }
    case 6:
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          // Stored before showDialog because onPrepareDialog reads pendingTrack to decide which
          // fetch to start.
          pendingTrack = audioItem;
          showDialog(DIALOG_GETTING_INFO);
        }
      }
      break;
    }
    case 11:
    {
      // download the track, then play it
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        // Download-then-play applies only to downloadable items that are not live streams.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // Each PendingIntent gets its own request code from RequestCodes, so it is not matched
          // to an earlier PendingIntent with an equal intent.
          int requestCode = RequestCodes.nextRequestCode();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
              null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
              Radio145020_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
          // A nested PendingIntent that reloads PLAYLIST_FILENAME rides along with the play
          // intent, next to the playlist id and the manager's action prefix.
          Intent loadIntent = Radio145020_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service queues the download directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY true carries the play PendingIntent to AudioCacheService.
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
                  playPendingIntent);
              startService(downloadIntent);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145020");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    }
    case 12:
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.uri);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    }
    case 13:
    {
      // Cancelling needs the bound cache service; there is no intent fallback for it.
      if (playlist != null && audioCacheService != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
      }
      break;
    }
    case 14:
    case 15:
    {
      playTrack(position);
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio145020");
      break;
    }
    case 16:
    {
      // Pause (16) and stop (17) act only when the service holds this playlist and the position is
      // its current track; other rows are ignored.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass()));
      }
      break;
    }
    case 17:
    {
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
      }
      break;
    }
    case 18:
    {
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        // For the current track, playback is stopped before the cache size is set to 0. For any
        // other row, only the size is reset, and only when the cache service is bound. The list is
        // redrawn when either happened.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.stopPlayback();
          if (audioCacheService != null)
            audioCacheService.setSize(playlist.getUri(position), 0);
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setSize(playlist.getUri(position), 0);
          changed = true;
        }
        
        if (changed)
        {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    case 19:
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCache(audioItem.uri);
          }
          else
          {
            Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
      }
      break;
    }
    default:
      return super.onContextItemSelected(item);
    }
    
    // Every matched group reports the item handled, even when its guard skipped the action.
    return true;
  }
  
  /**
   * Records the request first, because the rationale dialog and the permission result both read
   * the pending fields instead of these arguments.
   */
  private void requestStoragePermission(int resultCode, int trackPos)
  {
    pendingPermissionCode = resultCode;
    pendingTrackPosition = trackPos;
    
    int writePermission = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (writePermission != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, a confirmation comes first; OK requests the permission under the
      // pending code, while cancel or dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmation(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int button)
          {
            switch (button)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio145020.this, new String[]
                { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionCode = -1;
              pendingTrackPosition = -1;
              break;
            default:
              pendingPermissionCode = -1;
              pendingTrackPosition = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]
          { Manifest.permission.WRITE_EXTERNAL_STORAGE }, resultCode);
      }
    }
    else
    {
      // now write
      switch (resultCode)
      {
      case RINGTONE_SET_REQUEST:
      {
        setAsRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case NOTIFICATION_SOUND_SET_REQUEST:
      {
        setAsRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case ALARM_SOUND_SET_REQUEST:
      {
        setAsRingtone(trackPos, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
      }
      pendingPermissionCode = -1;
      pendingTrackPosition = -1;
    }
  }
  
  private void showConfirmation(String message, 
    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by the button constant passed to
    // onClick.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults)
  {
    switch (requestCode)
    {
    case RINGTONE_SET_REQUEST:
    {
      // An empty grantResults array, as delivered when the request is interrupted, counts as a
      // denial.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case NOTIFICATION_SOUND_SET_REQUEST:
    {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case ALARM_SOUND_SET_REQUEST:
    {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    // The pending request is cleared after every result, including codes passed to the superclass.
    pendingPermissionCode = -1;
    pendingTrackPosition = -1;
  }
  
  private void requestWriteSettings(int requestCode, int trackPos)
  {
    pendingPermissionCode = requestCode;
    pendingTrackPosition = trackPos;
    showConfirmation(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int button)
        {
          switch (button)
          {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write-settings screen for this package; the result comes back under
            // SET_WRITE_SETTINGS_REQUEST.
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
            startActivityForResult(settingsIntent, SET_WRITE_SETTINGS_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
            break;
          default:
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingPermissionCode = -1;
          pendingTrackPosition = -1;
        }
      });
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 no runtime grant exists for writing system settings, so access is reported as
    // available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return android.provider.Settings.System.canWrite(this);
    }
    else
    {
      return true;
    }
  }
  
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
  {
    // The pending fields are cleared at once, while the dialog work is posted to handler, so
    // callers need not be on the main thread.
    pendingTask = null;
    pendingTrack = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_INFO);
    
          // ShoutcastInfo.empty() is compared by reference. For real info, the title becomes the
          // item title, two line separators and the song title, and the station block lists
          // status, listeners, peak, max and bitrate.
          if (info != null && info != ShoutcastInfo.empty())
          {
            String ls = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = audioItem.title + ls + ls + info.getSongTitle();
            else
              trackInfoTitle = audioItem.title;
        
            trackInfoShoutcast = getString(info.status != 0 ? R.string.
                metadata_status_online : R.string.metadata_status_offline) +
                ls + getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) + ls
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
      
          // Artist, album and year are emptied, so onPrepareDialog hides those sections; the
          // description comes from the item and the scroll starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
        
          showDialog(DIALOG_TRACK_INFO);
          
          isNewSource(audioItem.uri);
        }
      });
    }
  }

  private boolean isNewSource(String fullPath)
  {
    return (fullPath != null && !fullPath.equals(lastBadHtml));
  }
  
  /**
   * The details view is inflated once per created dialog and kept in trackInfoView, so
   * onPrepareDialog and onSaveInstanceState can reach it. OK or cancel clear showingTrackInfo, so
   * the dialog is not restored after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      {
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
        break;
      }
    case DIALOG_GETTING_INFO:
      {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // a later showDialog builds a fresh one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_INFO);
            }
          }
        });
        break;
      }
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case DIALOG_TRACK_INFO:
    {
      // Each section below (artist, album, year, station stats, description) shows its heading,
      // divider and text only when its string is non-empty; otherwise all three are GONE.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;
      
        textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            textView.setText(trackInfoTitle);
          }
          else
          {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View view;
        view = trackInfoView.findViewById(R.id.artist_heading);
        View vline = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (vline != null)
            vline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (vline != null)
            vline.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        view = trackInfoView.findViewById(R.id.album_heading);
        vline = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (vline != null)
            vline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (vline != null)
            vline.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        view = trackInfoView.findViewById(R.id.year_heading);
        vline = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (vline != null)
            vline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (vline != null)
            vline.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        vline = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (vline != null)
            vline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (vline != null)
            vline.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        view = trackInfoView.findViewById(R.id.description_heading);
        vline = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (vline != null)
            vline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            
            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
              // The scroll is posted so it runs after the restored text is laid out; scrolling
              // before layout would have no content height to move within.
              scroll.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (vline != null)
            vline.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;
    }
    case DIALOG_GETTING_INFO:
    {
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null)
      {
        // Live streams get a metadata fetch unless the uri matches lastBadHtml, in which case
        // empty info is shown at once.
        if (audioItem.type.isLiveStream())
        {
          if (isNewSource(audioItem.uri))
          {
            pendingTrack = audioItem;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio145020$15(this, audioItem));
            pendingTask = fetchTask;
            fetchTask.execute(audioItem.uri);
          }
          else
          {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        }
        else
        {
          pendingTrack = audioItem;
          
          TrackInfoListener infoHandler = new Radio145020$16(this, audioItem);
          
          if (audioItem.isAsset())
          {
            AssetInfoTask at = new AssetInfoTask(infoHandler);
            pendingTask = at;
            
            try
            {
              // Asset paths are joined to the playlist folder, or to the built-in folder without a
              // playlist. For example, folder "Radio145020/radio_playlist_17" and uri "a.mp3" open
              // "Radio145020/radio_playlist_17/a.mp3".
              String fullPath = audioItem.uri;
              String basePath = playlist != null ? playlist.folder : "Radio145020/radio_playlist_17";
              if (basePath != null && !"".equals(basePath))
                fullPath = basePath + "/" + fullPath;
              AssetFileDescriptor afd = getAssets().openFd(fullPath);
              at.execute(afd);
            }
            catch (IOException e)
            {
              // An asset that cannot be opened still closes the progress dialog, by showing the
              // details with empty station info.
              e.printStackTrace();
              pendingTask = null;
              pendingTrack = null;
              
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                  }
                });
              }
            }
          }
          else
          {
            // Items that are neither live streams nor assets are read by StreamInfoTask from their
            // uri.
            StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
            pendingTask = streamInfoTask;
            streamInfoTask.execute(audioItem.uri);
          }
        }
      }
      else
      {
        // With no pending item there is nothing to fetch, so the progress dialog is removed in a
        // posted step instead of inside its own prepare call.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_GETTING_INFO);
            }
          });
        }
      }
      break;
    }
    default:
      break;
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case SET_WRITE_SETTINGS_REQUEST:
    {
      // Returning with access granted resumes the stored request at the storage-permission step;
      // without access the request is dropped.
      if (canWriteSettings())
      {
        if (pendingPermissionCode != -1 && pendingTrackPosition != -1)
        {
          requestStoragePermission(pendingPermissionCode, pendingTrackPosition);
        }
      }
      else
      {
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
      }
      break;
    }
    default:
      break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean isPhoneDevice()
  {
    TelephonyManager manager = (TelephonyManager)this
        .getSystemService(Context.TELEPHONY_SERVICE);
    
    // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as a device
    // without one.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void setAsRingtone(int position, int ringtoneType)
  {
    // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and for
    // the ringtone slot a phone device. Each failure shows its own toast.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; its result comes back as broadcasts to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
            show();
      }
    }
    else
    {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }
  
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      // Callers pass only the three RingtoneManager types handled above; any other value throws.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }
  
  /**
   * Example: title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)". Title "Song" with
   * only album "Best" gives "Song (Best)". A remote item adds " " and its uri. With no title, the
   * uri alone is used. A non-empty result is wrapped in listening_to.
   */
  private String describeTrack(AudioItem item)
  {
    // Starts empty, so an item with neither title nor uri yields "".
    String trackString = "";
    
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        trackString = title;
        if (hasArtist || hasAlbum || hasYear)
        {
          trackString += " (";
          if (hasArtist)
          {
            trackString += artist;
            if (hasAlbum)
            {
              trackString += ", " + album;
            }
            if (hasYear)
            {
              trackString += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            trackString += album;
            if (hasYear)
            {
              trackString += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackString += year;
          }
          trackString += ")";
        }
        
        if (item.isRemote())
        {
          if (trackString.length() > 0)
            trackString += " ";
          trackString += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        trackString = item.uri;
      }
    }
    
    // An empty string is returned unwrapped; both share paths test its length to substitute the
    // station name.
    return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : trackString;
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int viewId = v.getId();
      // Play sends the playlist's current index, or 0 with no playlist. Pause and stop send the
      // service's own actions and wait for its broadcasts to update the controls.
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
          intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
          startService(intent);
          
          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio145020");
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev)
      {
        // While the service holds this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this,
            audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        Playlist.ShuffleMode mode = getPlaybackMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
        }
      }
    }
  }
  
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu keeps it. startProgressWhenReady
   * remembers a spinner request made while it was null, and it is saved in the bundle.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  
  private boolean needRefreshAction;

  /**
   * Puts an indeterminate spinner on the refresh item. If the menu is not built yet, the request
   * is recorded and onCreateOptionsMenu applies it.
   */
  private void showRefreshItem()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  private void hideRefreshItem()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Each one-shot start request is cleared after its first use in applyPlaylistToAdapter or
   * onServiceConnected.
   */
  private boolean startPlaybackOnLoad;
  private int autoPlayTrack = -1;
  
  /**
   * The argument is sent as MAX_AGE_MILLISECS: 86400000 for a one-day limit, or 0 from onCreate
   * while details are showing. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
   * and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long ensureFreshCache)
  {
    Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.LOAD", null,
        this, Radio145020_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", Radio145020.PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", ensureFreshCache);
    startService(intent);
  }
  
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145020.PlaylistManager.action.SAVE", null,
        this, Radio145020_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", Radio145020.PLAYLIST_FILENAME);
    // The intent carries only the file name, so the playlist itself is handed to the manager
    // through setCurrentPlaylist before the SAVE request.
    Radio145020_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  void updatePlaybackUi()
  {
    // Nothing changes unless the service holds this playlist, so another station's playback leaves
    // these controls untouched.
    if (audioService != null
        && isPlayingThisPlaylist())
    {
      if (audioService.isActive())
      {
        // The title is taken from the service only while titleView is null, which playTrack and
        // onStop arrange; otherwise broadcasts keep it current.
        if (titleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        
        int position = audioService.getPosition();
        if (position != -1)
        {
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTime("0:00");
        }
        
        if (audioService.isPlaying())
        {
          if (timeView != null)
          {
            // Removing first keeps a single polling chain; without it each call would add another
            // runnable ticking every second.
            timeView.removeCallbacks(progressUpdater);
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      
      setPlayButtonState(audioService.isPlaying());
    }
  }
  
  private boolean serviceBound = false;
  
  private boolean bindingInProgress = false;
  
  private int displayRotation = -1;
  
  private int swatchColor;
  
  private AudioService audioService;
  
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service object comes from the binder's serviceReference; the UI is refreshed right
      // away against it.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      
      updatePlaybackUi();
      
      if (audioService != null)
      {
        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
        {
          // blink the time while paused
          if (blinkTask != null)
            blinkTask.start();
        }
      }
      
      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0)
        {
          // When the service already holds the same non-empty playlist, its object replaces the
          // local one, so the activity and the service share a single list and its current index.
          if (playlist.isSamePlaylist(serviceList))
          {
            // take over the service's copy of the same playlist
            playlist = serviceList;
      
            audioService.playerType = 3;
            audioService.setAutoStart(false);
      
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        }
        else
        {
          // A service with an empty or missing list adopts this activity's playlist instead.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        
        // As in applyPlaylistToAdapter, this plays only when the service is stopped, or paused on
        // a different playlist. Each flag is cleared after its single use.
        boolean mayStart = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0)
        {
          if (mayStart)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackOnLoad = false;
        }
        else if (startPlaybackOnLoad)
        {
          if (mayStart)
            playTrack(0);
          startPlaybackOnLoad = false;
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; the service reference stays until onDestroy.
      serviceBound = false;
    }
  };
  
  private AudioServiceReceiver audioServiceReceiver;
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist, so another station's
      // playback cannot change these controls.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
        intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; Enum.valueOf throws for an unknown or
        // null name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state)
        {
        case Paused:
          setPlayButtonState(false);
          if (blinkTask != null)
            blinkTask.start();
          break;
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayButtonState(true);
          if (blinkTask != null)
          {
            if (timeView != null)
            {
              blinkTask.stop();
              timeView.setVisibility(View.VISIBLE);
            }
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        // updatePlaybackUi restarts the one-second progress polling; the blink is stopped and the
        // time made visible.
        case Playing:
          updatePlaybackUi();
          setPlayButtonState(true);
          if (blinkTask != null)
          {
            if (timeView != null)
            {
              blinkTask.stop();
              timeView.setVisibility(View.VISIBLE);
            }
          }
          break;
        case Stopped:
          if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          setPlayButtonState(false);
          if (blinkTask != null)
          {
            if (timeView != null)
            {
              blinkTask.stop();
              timeView.setVisibility(View.VISIBLE);
            }
          }
          // The title is blanked on stop, unless it already reads the no_track placeholder.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        default:
          break;
        }
        
        // Rows are redrawn after every state change so the playing row's indicator follows the
        // service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. For a stopped service whose title is not
        // that placeholder, incoming text is blanked, so a stopped player shows no stale title.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null && (audioService.getState() == AudioService.PlayerState.Stopped) 
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
      {
        final String statusMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
        if (statusMessage != null)
        {
          setTrackTitle(statusMessage);
        }
      }
    }
  }
  
  private void setPlayButtonState(boolean playing)
  {
    // The pause button shows only when playing and the service holds this playlist; in every other
    // case the play button shows.
    boolean isPlaying = playing && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = this.findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = this.findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private CacheSyncTask cacheTask = null;
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The shared cache file is selected before the station's own file is merged into it; the
      // merge assumes that selection has been made.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio145020_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheObserver = null;
    }
  };
  
  private boolean isCachedFileAvailable(String fileName)
  {
    // Needs the cache service and a non-empty name, then checks that the file exists at the path
    // the service reports.
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getPath(fileName)).exists();
  }
  
  // brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean>
  {
    /**
     * Owning activity whose playlist, services and list view the task reads. It must be set before
     * execute, and doInBackground reads these fields on a worker thread.
     */
    Radio145020 owner;

    @Override
    protected void onCancelled()
    {
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
      // Rows are redrawn only when a pass that was not cancelled changed at least one cache entry.
      if (!isCancelled() && result != null && result.booleanValue() == true
        && owner.playlistView != null)
      {
        RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected Boolean doInBackground(Void[] params)
    {
      // Returns true when any cache entry changed. Entries flagged cached lose the flag if caching
      // is off or the file is gone; DOWNLOADED entries become cached or return to NONE; QUEUED
      // entries are downloaded when auto-download is on.
      Playlist playlist = owner.playlist;
      boolean changed = false;
      if (playlist != null && owner.audioCacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
        
        if (owner.audioService != null)
        {
          boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          
          // When the service plays another list, items are compared with AudioItem.empty(), and
          // the current-track updates below are skipped because samePlaylist is false.
          AudioItem serviceCurrentItem = samePlaylist ? owner.audioService.getCurrentItem()
            : AudioItem.empty();
          
          int count = owner.playlist.size();
          for (int i = 0; i < count; ++i)
          {
            if (isCancelled())
              break;
            
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String path = item.uri;
              boolean isCurrentItem = item.isSameAs(serviceCurrentItem);
              
              if (owner.audioCacheService.hasItem(path))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                if (cacheItem.cached)
                {
                  // the downloaded file may have been removed
                  if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setFlag(path, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                    owner.audioCacheService.setFlag(path, true);
                  else
                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  changed = true;
                }
                
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownloadQueuedItems && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    owner.audioCacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
                  && (!samePlaylist || !isCurrentItem)) 
                {
                  // restored from a stale state, fix it
                  owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              
              // The service's current track gets STREAMING or PLAYING while playing, and PAUSED
              // while paused.
              if (samePlaylist && isCurrentItem)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = owner.playlist.size();
          for (int i = 0; i < count; ++i)
          {
            if (isCancelled())
              break;
            
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String path = item.uri;
              
              if (owner.audioCacheService.hasItem(path))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                
                if (cacheItem.cached)
                {
                  // the downloaded file may have been removed
                  if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setFlag(path, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                    owner.audioCacheService.setFlag(path, true);
                  else
                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }
      return changed;
    }
  }
  
  private void setTrackTitle(String title)
  {
    // The text is kept in statusText, which is saved in the bundle and read by the Stopped and
    // now-playing handling, even when the view cannot be found.
    statusText = title;
    
    if (titleView == null)
      titleView = this.findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }
  
  private String statusText;
  
  private void setCurrentTime(String time)
  {
    if (timeView == null)
      timeView = this.findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setText(time);
  }
  
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One Toast is created and reused, so a rapid series of messages replaces its text instead
      // of queueing separate toasts.
      if (toast == null)
        toast = Toast.makeText(this, "",
          Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
}
