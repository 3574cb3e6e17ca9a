/*
 * Shows a playlist of audio items and lets the user play, pause, stop and share them, read their
 * track info and set them as phone sounds, while playback itself runs in AudioService. onStart
 * binds to that service and registers local broadcast receivers for its events and for
 * Radio145115_PlaylistManager replies; onStop undoes both. The playlist is built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by the manager service, whose
 * replies replace the playlist field and rebind the adapter. isSamePlaylist reconciles the
 * activity's and service's playlists, and isPlaylistActive gates which service events this screen
 * reacts to.
 */
package com.mivorio.dev540689.app539132;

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
import android.graphics.Color;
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

public class Radio145115 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
	private static boolean				sFirstLaunch = true;
	/**
	 * Held in a static field, so every instance of this activity shares the one helper that
	 * isParentReachable queries.
	 */
	private static MivorioActivity.ActivityHelper	parentChecker = new MivorioActivity.ActivityHelper();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	// Theme ID
	int									stationId = -1;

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
	
	// Return the activity type for Analytics.
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145115_activity_title);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Set when cacheServiceConnection connects and checked for null before use; the context-menu
	 * download and delete actions fall back to starting AudioCacheService with an explicit intent
	 * while it is null, and CacheSyncTask skips its work without it.
	 */
	private AudioCacheService			audioCacheService;
	private boolean						cacheServiceBound;
	
	/**
	 * A Handler built with the no-argument constructor uses the looper of the constructing thread,
	 * which for an activity is the main thread; info-task results are posted through it so dialogs
	 * are shown on that thread.
	 */
	private final Handler				mainHandler = new Handler();
	
	/**
	 * Tint for the play, pause and stop icons and for the title and time text, until
	 * applyToolbarColors replaces it from the theme or the toolbar swatch.
	 */
	private int							primaryColor = 0xdfffffff;
	private int							secondaryColor = 0xdfffffff;
	/**
	 * Stored by onToolbarSwatchReady when the swatch is not white and used as the control bar
	 * background.
	 */
	private int							toolbarColor;
	
	// our main service
	private AudioService				audioService;
	/**
	 * audioServiceBound becomes true in onServiceConnected; bindingInProgress is set just before
	 * bindService and cleared only in onStop, so onStart does not bind a second time while a
	 * connection is pending or already up.
	 */
	private boolean						audioServiceBound = false;
	private boolean						bindingInProgress = false;
	/**
	 * Callback for the AudioService bindings made in onStart and playTrack; when the service
	 * arrives after the playlist, the connected callback is where a pending auto-play is finally
	 * carried out.
	 */
	private ServiceConnection			audioServiceConnection = new ServiceConnection()
	{
		// called after our service is bound.  bindService() returns before this method is called.
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service)
	    {
			// The service returns its own ServiceBinder, whose serviceReference gives direct
			// access to the AudioService object.
			final ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceReference.get();
	        audioServiceBound = true;

	        // Title, time and buttons are refreshed first, since the service may already be
	        // playing this playlist from an earlier visit.
	        updatePlaybackState();
	        
	        // If we're paused, make sure the cursor blinks.
	        if (audioService != null && isPlaylistActive()
	        		&& audioService.getState() == AudioService.PlayerState.Paused)
	        {
				if (blinkTimer != null)
					blinkTimer.start();
			}
	        
	        // Reconcile the two playlists: if the service already holds the same playlist, its
	        // instance is adopted so the list shows its current index and state; if it holds
	        // nothing, it is given ours; if it holds a different non-empty playlist, neither side
	        // is replaced here.
	        if(playlist != null && audioService != null)
	        {
	          Playlist servicePlaylist = audioService.getPlaylist();
	          if(servicePlaylist != null && servicePlaylist.size() != 0)
	          {
	            if(playlist.isSamePlaylist(servicePlaylist))
	            {
	              playlist = servicePlaylist;
	              audioService.playerType = 3;
	              // usesAudioCache returns false, so auto-start is switched off for this player.
	              audioService.setAutoStart(usesAudioCache());
	              
	              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	              if(adapter != null)
	                adapter.setPlaylist(servicePlaylist);
	            }
	          }
	          // if the service playlist is empty, tell the service about our playlist.
	          else
	          {
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	            audioService.setAutoStart(usesAudioCache());
	          }
	          // autoPlayTrackIndex comes from the AutoPlayTrack extra on first creation; it is
	          // consumed once here (reset to -1, shouldAutoPlay cleared) and the return skips the
	          // default track-0 rule below.
	          if(autoPlayTrackIndex >= 0)
	          {
	          	playTrack(autoPlayTrackIndex);
	          	autoPlayTrackIndex = -1;
	          	shouldAutoPlay = false;
	          	return;
	          }
	          // Track 0 starts only if the service is stopped, or paused on another playlist; a
	          // paused session of this same playlist stays paused. For example, reopening the
	          // screen while this playlist is paused on track 4 does not restart anything.
	          if(shouldAutoPlay)
	          {
	          	if(audioService.isStopped() ||
	          			(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)))
	          		playTrack(0);
		        shouldAutoPlay = false;
		      }
	        }
	      }   

		@Override
	    public final void onServiceDisconnected (ComponentName name)
	    {
	    	// Only the bound flag is cleared; the audioService field keeps its last value until
	    	// onDestroy.
	    	audioServiceBound = false;
	    }
	};
	
	/**
	 * On connect this selects audio_cache.dat as the cache and then calls loadAndMerge with this
	 * screen's Radio145115_cache.dat.
	 */
	private ServiceConnection			cacheServiceConnection = new ServiceConnection()
	{
		// called after our service is bound.  bindService() returns before this method is called.
		@Override
	    public final void onServiceConnected (ComponentName name, IBinder service)
	    {
			final ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceReference.get();
	        cacheServiceBound = true;
	        audioCacheService.selectCache("audio_cache.dat");
	        audioCacheService.loadAndMerge("Radio145115_cache.dat");
	      }

		@Override
	    public final void onServiceDisconnected (ComponentName name)
	    {
	    	cacheServiceBound = false;
	    	metadataTask = null;
	    }
	};
	
	/** Receives state changes from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	  /**
	   * Registered in onStart with a filter for exactly these five actions plus the default
	   * category, and unregistered in onStop.
	   */
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    
	    // if the active playlist isn't this playlist, ignore all service broadcasts.
	    if(!isPlaylistActive())
	      return;
	    
	    if("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
	    {
	      String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
	      intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
	      
	      // Enum.valueOf needs the STATE extra to be the exact name of a PlayerState constant; a
	      // missing extra throws NullPointerException and an unknown name
	      // IllegalArgumentException.
	      AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
	      switch(state)
	      {
	          // Preparing: show the new title and the pause button, stop any pause blink with the
	          // time made visible again, and reset progress to 0:00 before position updates
	          // arrive.
	          case Preparing:
	            if(audioService != null)
	              setTrackTitle(audioService.getNowPlayingText());
	            updateControlButtons(true);
	            if(blinkTimer != null && Radio145115.this.currentTimeView != null)
	            {
	              blinkTimer.stop();
	              Radio145115.this.currentTimeView.setVisibility(View.VISIBLE);
	            }
	            if(Radio145115.this.seekBar != null)
	              Radio145115.this.seekBar.setProgress(0);
	            setCurrentTimeText("0:00");
	          break;
	          
	          case Stopped:
	        	  // onStop clears seekBar, so it is looked up again here.
	        	  if(seekBar == null)
	                seekBar = findViewById(R.id.seekbar);
	            if(seekBar != null)
	              seekBar.setProgress(0);
	            setCurrentTimeText("0:00");
	            
	            updateControlButtons(false);
	            
	            if(blinkTimer != null && Radio145115.this.currentTimeView != null)
	            {
	              blinkTimer.stop();
	              Radio145115.this.currentTimeView.setVisibility(View.VISIBLE);
	            }
	            // The title is blanked on stop unless it already shows the no-track string, which
	            // is kept.
	            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
	              setTrackTitle("");
	          break;
	          
	          // Playing: updatePlaybackState also restarts the one-second progress updater, then
	          // the blink is stopped with the time left visible.
	          case Playing:
	            // update the status text...
	            updatePlaybackState();
	            updateControlButtons(true);
	            if(blinkTimer != null && Radio145115.this.currentTimeView != null)
	            {
	              blinkTimer.stop();
	              Radio145115.this.currentTimeView.setVisibility(View.VISIBLE);
	            }
	          break;
	          
	          // Paused: the play button returns and the time label blinks until a later state
	          // stops it.
	          case Paused:
	            updateControlButtons(false);
	            if(blinkTimer != null)
	              blinkTimer.start();
	          break;

	          default:
	          break;
	      }
	      // Rows are rebound after any state change so they are redrawn with the new playback
	      // state.
	      RecyclerView.Adapter adapter = recyclerView.getAdapter();
	      if(adapter != null)
	        adapter.notifyDataSetChanged();
	    }
	    // update the seek bar progress.
	    else if("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
	    {
	      // SEEK_POSITION defaults to 0, so a broadcast without it shows 0:00; the seek bar moves
	      // only if one has been found.
	      int position;
	      if(seekBar != null)
	      {
	        position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
	        seekBar.setProgress(position);
	        setCurrentTimeText(TimeFormatter.format(position));
	      }
	      else
	      {
	        position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
	        setCurrentTimeText(TimeFormatter.format(position));
	      }
	    }
	    // update the info label...
	    else if("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    {
	      // Empty or missing text falls back to the no-track string. Non-empty text arriving while
	      // the service is stopped becomes an empty title unless the screen already shows the
	      // no-track string; for example, stopped with title Song A, a broadcast of Song A leaves
	      // the title blank.
	      String text =
	        intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
	      if (text == null || text.length() == 0)
	        text = getString(R.string.no_track);
	      else if(audioService != null && 
	              audioService.getState() == AudioService.PlayerState.Stopped)
	      {
	        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
	          text = "";
	      }
	      setTrackTitle(text);
	    }
	    // Nothing to do when the track changes.
	    else if("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action))
	    {
	    }
	    else if("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
	    {
	      // A missing message leaves the title as it is.
	      String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
	      if(error != null)
	        setTrackTitle(error);
	    }
	  }
	}
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Registered for the ringtone-set and error actions in onStart and removed in onStop, like the
	 * other receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/** Handles Broadcast intents from the Playlist Manager Service! */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's replies to the load, expand and save requests sent by
		 * loadPlaylist, expandPlaylist and savePlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isOldPlaylist is computed before the playlist field is replaced: false with no
				// service or when the service holds a different playlist, true when it holds
				// nothing or this same playlist. The new playlist is pushed to the service below
				// only in the true case, where audioService is known to be non-null.
				boolean isOldPlaylist = true;
				if(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isOldPlaylist = false;
				
				// The loaded playlist gets repeat OFF and the shuffle mode of the old playlist;
				// getShuffleMode runs before the assignment below, so it still sees the previous
				// playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio145115.this.getShuffleMode();
				Playlist loadedPlaylist = Radio145115_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before the adapter is bound lets the list show the service's current
					// track inside the new playlist.
					syncWithServicePlaylist(playlist);

					bindPlaylistAdapter();
					// The loaded playlist is handed back to the manager to be written to its file.
					savePlaylist();
					
					if (isOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// The service state is shown again, and the time label blinks if this playlist
					// is paused.
					updatePlaybackState();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
				}
			}
			else if("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be used, so the manager is asked to rebuild it from the
				// resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except for saving: expandPlaylist already asks
				// the manager to save after expanding.
				boolean isOldPlaylist = true;
				if(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isOldPlaylist = false;
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio145115_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					bindPlaylistAdapter();
					
					if (isOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The refresh spinner started by expandPlaylist is hidden even when no playlist
				// came back.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a CacheState constant. Save and load errors return
				// with no visible change; an expand error only hides the spinner, so the old list
				// stays in place.
				String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					CacheState playlistState = CacheState.valueOf(statusName);
					switch (playlistState)
					{
						case ERROR_SAVING:
							return;
							
						case ERROR_LOADING:
							return;
							
						case ERROR_EXPANDING:
                      	  	hideRefreshProgress();
                      	  	break;

						default:
							break;
	                }
				}
			}
		}
	}
	private PlaylistManagerReceiver	playlistManagerReceiver;

	private Playlist				playlist;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays; then the playlist
	 * goes through the manager service (load, expand, save) instead of being built directly in
	 * onCreate.
	 */
	private boolean					playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; set together with playlistExpandable.
	 */
	private boolean					needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean					startProgressWhenReady;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when it was removed or the menu has
	 * not been built.
	 */
	private MenuItem				refreshMenuItem;
	
	// Playlist visual components.
	protected LinearLayoutManager 	layoutManager;	 
    protected RecyclerView			recyclerView;

	/**
	 * True only for a fresh creation not started from the notification; cleared once an auto-play
	 * decision is made with a connected service.
	 */
	private boolean					shouldAutoPlay;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none; reset to -1 after use.
     */
    private int						autoPlayTrackIndex = -1;
	private boolean					retainingInstance = false;
	private int						displayRotation = -1;
	
	/**
	 * Sound type 1, 2 or 3 (ringtone, notification, alarm) and the playlist index waiting on the
	 * explanation dialog, the permission request or the write-settings screen; -1 in both means
	 * nothing is pending.
	 */
	private int						pendingRequestType = -1;
	private int						pendingTrackIndex = -1;
	
	// Track info dialog state.
	boolean							showingTrackInfo = false;
	/**
	 * These strings fill the track info dialog in onPrepareDialog, where a null or empty one hides
	 * its section, and are saved in onSaveInstanceState so a recreated activity can show the
	 * dialog again.
	 */
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	String							trackInfoShoutcast;
	String							trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, saved while the dialog is showing and
	 * reapplied after the description is set.
	 */
	int								trackInfoScrollY;
	private View					trackInfoView;
	/**
	 * The item whose info is being fetched; onPrepareDialog reads it when the progress dialog
	 * appears, and a saved non-null value tells onCreate that a fetch was under way.
	 */
	AudioItem						pendingItem;
	/**
	 * The running info task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask					pendingTask;
	/**
	 * Live-stream uri that isNewHtml treats as already failed, so its metadata fetch is skipped;
	 * kept across recreation under the key LastBad7Html. Being volatile, reads see the latest
	 * write from any thread.
	 */
	volatile String					lastBadHtml;

	// Custom controls.
	private PlaybackMode			playerType = PlaybackMode.STREAM;
	private MetadataLoader			metadataTask;
	/**
	 * Views found lazily with findViewById; onStop clears seekBar and trackTitleView so they are
	 * looked up again, and a null trackTitleView also tells updatePlaybackState to rewrite the
	 * title.
	 */
	private SeekBar					seekBar;
	private TextView				currentTimeView;
	private TextView				trackTitleView;
	/**
	 * Last text given to setTrackTitle; saved and restored with the instance state and compared
	 * with the no-track string before the title is blanked.
	 */
	private String					statusText;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;

	// Short-lived toast to handle immediate playback state changes.
	private Toast					statusToast = null;
	/**
	 * Reuses one Toast, created on first use, and only changes its text, so rapid mode changes
	 * update that toast instead of creating a new one each time; null or empty text shows nothing.
	 */
	private void showToast(String statusText)
	{
		if (statusText != null && statusText.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	// Applies the repeat mode to the service and the playlist.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		// Save the mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}
	
	/**
	 * Besides the local playlist, the mode is written onto the service's playlist object, which
	 * may be a different instance, and stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
	{
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist(); 
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		
		// Save the mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists; the saved PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode	shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState); 

		// onStart registers the receivers with this manager, so it is fetched here first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio145115_activity_title);

		// The control bar is inflated from a ViewStub. With View.NO_ID the inflated views
		// keep the ids from radio_controls and the play, pause and stop lookups below can find
		// them.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If nothing is inflated the stub is hidden, and the button lookups below find nothing
			// and stay null.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Buttons are wired to onClick only when present in the inflated control layout.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// stationId starts at -1 and is filled from AppConfig once; the share actions pass it to
		// AppConfig.getAppName.
		if (stationId == -1)
			stationId = AppConfig.getStationId(this);
		
		// Restore members or initialize instance vars.
		long maxCacheAgeMillis = 24 * 60 * 60 * 1000;
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true if the info dialog was showing or a fetch was in
		// progress (pendingItem saved); the load below then passes a max age of 0 instead of one
		// day.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown right away, before the service connects.
			if(statusText != null)
				setTrackTitle(statusText);
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If user tapped the notification bar, we shouldn't auto-play.
		boolean fromNotification = false;
		Intent activeIntent = getIntent();
		if(activeIntent != null)
		{
			// The AutoPlayTrack extra is read only on first creation, so a rotation does not start
			// the track again.
			if(savedInstanceState == null)
				autoPlayTrackIndex = activeIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activeIntent.getBooleanExtra("fromNotification", false);
		}
		// Worked cases: first launch from a list tap gives true; opening from the notification or
		// recreating after rotation gives false.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;
		
		// Load the playlist.
		if(!Radio145115_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
									R.array.Radio145115_track_types,
									R.array.Radio145115_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?  maxCacheAgeMillis : 0);
			}
			else
			{
				// A non-expandable playlist is built in place from the file, title, description
				// and type arrays; its id is the class name, the same id expandPlaylist gives, so
				// both paths yield the same playlist id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio145115/radio_playlist_30";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
							R.array.Radio145115_track_files,
							R.array.Radio145115_track_titles,
							R.array.Radio145115_track_descriptions,							
							R.array.Radio145115_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.playlistId = this.getClass().getName();
				playlist = resourceBuilder.build();
				bindPlaylistAdapter();
			}
		}
		else
		{
			// On recreation the saved flags are kept; only a fresh start computes them here, and
			// the spinner is shown if an expansion is under way.
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio145115_track_types,
						R.array.Radio145115_track_files);
			if(Radio145115_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load advertising.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The current rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
    
		// Color.WHITE asks applyToolbarColors for the toolbar theme's primary color.
		applyToolbarColors(Color.WHITE);
    }
	
	// Colors the playback controls.  Color.WHITE picks the color from the toolbar theme.
	private void applyToolbarColors(int playlistColor)
	{
		// White acts as a sentinel: instead of it, the toolbar theme's primary color is used, or
		// primaryColor keeps its previous value when no toolbar theme is set.
		if(playlistColor == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			primaryColor = playlistColor;
		// secondaryColor starts as primaryColor and, with a toolbar theme, becomes the theme's
		// text color for that primary; the views below are tinted with primaryColor.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		// SRC_IN keeps the icon's alpha shape and replaces its colors with the tint.
		ImageView play = findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) (findViewById(R.id.track_title));
		if(trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView) (findViewById(R.id.time_current));
		if(currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView stop = (ImageView) (findViewById(R.id.stop));
		if(stop != null)
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A white swatch leaves the control bar background unchanged, and the text color goes
		// through the same white sentinel in applyToolbarColors.
		if(toolbarColor != Color.WHITE)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) (findViewById(R.id.music_controls));
			if(controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColors(textColor);

	}
	
	private static String getEventName()
	{
    	return "Radio".toLowerCase() + "_event";
	}

	// Feature switches of this player layout.
	private static boolean usesAudioCache()
	{
		// Passed to AudioService.setAutoStart in onServiceConnected.
		return false;
	}

    @Override
    public void onStart()
    {
      super.onStart();
      
      // Load preferences...
      playerType = PodcastPreferences.getPlaybackMode(this);
      
      // BIND_AUTO_CREATE creates AudioService if it is not running; the value 3 matches the
      // playerType this activity assigns on the service when handing it a playlist.
      if(!audioServiceBound && !bindingInProgress)
      {
      	bindingInProgress = true;
          Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
          intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      
      // Receivers are created and registered only while their field is null, and onStop nulls them
      // after unregistering, so each start/stop cycle registers one of each.
      if(audioServiceReceiver == null)
      {
	      // Register AudioService events.
	      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
	      audioServiceFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
	      audioServiceFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
	      audioServiceFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
	      audioServiceFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
	      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	      audioServiceReceiver = new AudioServiceReceiver();
	      if(audioServiceReceiver != null)
	      	broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
      
      // Register for "ringtone set" events.
      if(setRingtoneReceiver == null)
      {
        IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
        ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if(setRingtoneReceiver != null)
      	  broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
      
      if(playlistManagerReceiver == null)
      {
	      // Register for broadcasts from the playlist manager service.
	      IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_LOADED");
	      playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	      playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_SAVED");
	      playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	      playlistManagerFilter.addAction("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.broadcast.ERROR");
	      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	      playlistManagerReceiver = new PlaylistManagerReceiver();
	      if(playlistManagerReceiver != null)
	      	broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	  }
        
	  // Does nothing until audioService is set and this playlist is active; onServiceConnected
	  // calls it again after binding.
	  updatePlaybackState();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Only expandable playlists are refreshed on return: status EXPANDED starts a new
    	// expansion, SAVED reloads the file with the 86,400,000 ms limit used in onCreate, and
    	// other statuses leave the current list.
    	if(playlistExpandable)
    	{
    		AdManager.refresh();
    		CacheState playlistState = Radio145115_PlaylistManager.readStatus(this);
    		if (playlistState == CacheState.EXPANDED)
    		{
    			expandPlaylist();
    		}
			else if(playlistState == CacheState.SAVED)
			{
				loadPlaylist(86400000L);
			}
    	}
    }

    @Override 
    public void onResume()
    {
      super.onResume();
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
      // The scroll position is saved on each pause so bindPlaylistAdapter can restore it.
      saveListPosition();
      retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() 
    {
      super.onStop();
      // The playlist is saved unless the manager is already saving or expanding, so no second
      // request is queued while one is under way.
      if(playlistExpandable && !Radio145115_PlaylistManager.isSavingOrExpanding(this))
      	savePlaylist();
      if(cacheTask != null)
      {
        cacheTask.cancel(true);
        cacheTask = null;
      }
      // Unbinding also covers a bind still pending, since bindService was already called with this
      // connection; both flags are cleared so the next onStart binds again.
      if(audioServiceBound || bindingInProgress)
      {
          unbindService(audioServiceConnection);
          audioServiceBound = false;
          bindingInProgress = false;
      }
      // Stop listening for playback info updates.
      if(audioServiceReceiver != null)
      {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
      }
      if(setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if(playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Clearing these cached views forces fresh lookups later, and the null trackTitleView makes
      // updatePlaybackState rewrite the title.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
      // The one-second progress updater and the pause blink are stopped while the screen is
      // hidden.
      if(currentTimeView != null)
        currentTimeView.removeCallbacks(progressUpdater);
      if(blinkTimer != null)
        blinkTimer.stop();
    }
    
    @Override
    public void onDestroy()
    {
      // Stop listening for track info.
      if(pendingTask != null)
      {
        pendingTask.cancel(true);
        pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      
      super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set when the activity is kept across a configuration change and
        // reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
   
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
     
      // These keys must match the ones onCreate reads, including GettingTrackInfo and
      // LastBad7Html; the scroll offset is written only when the info dialog is showing and its
      // view exists, otherwise onCreate reads the default 0.
      if(pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo)
      {
        if(trackInfoView != null)
        {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if(scrollView != null)
	        {
	          trackInfoScrollY = scrollView.getScrollY();
	          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
    }
    
    // submit a request to the playlist manager to expand the playlist.  normally called
    // after the playlist fails to load for some reason.
    private void expandPlaylist()
    {
    	// The manager gets a playlist built without tracks (folder, modes and id) as its current
    	// playlist, set before the service starts, plus the resource ids of the four track arrays
    	// to fill it from.
    	Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145115_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.folder = "Radio145115/radio_playlist_30";
    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.playlistId = this.getClass().getName();
		Radio145115_PlaylistManager.setCurrentPlaylist(builder.build());
        
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145115_track_files);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145115_track_titles);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145115_track_descriptions);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145115_track_types);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145115_playlist.json");
    	// Since the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
    	// savePlaylist.
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
      
        // Notify the user we're updating the playlist.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, restores the
     * saved scroll position, then makes the auto-play decision if the service is already
     * connected; otherwise onServiceConnected makes it.
     */
    private void bindPlaylistAdapter()
    {
    	// Null playlist is ok - the view may not have been created yet.
    	if(recyclerView == null)
    		return;

    	if(recyclerView.getAdapter() == null)
    	{
      		PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, 
      			R.layout.audio_list_row_radio145115);
      		recyclerView.setAdapter(adapter);
    	}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
        if(playlist != null && audioService != null)
        {
            // An explicit index plays only if the service is stopped, or paused on another
            // playlist, and is dropped either way; for example, AutoPlayTrack 2 while this
            // playlist is paused leaves it paused and resets the index to -1.
            if(autoPlayTrackIndex >= 0)
            {
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	if(audioService.isStopped() || 
            			(audioService.isPaused() && !samePlaylist))
            		playTrack(autoPlayTrackIndex);
            	autoPlayTrackIndex = -1;
            }
            else
            {
            	// Without an explicit index, track 0 follows the same rule, and only for a fresh
            	// start not opened from the notification.
            	if(!shouldAutoPlay)
            		return;
            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	if(audioService.isStopped() || 
            			(audioService.isPaused() && !samePlaylist))
            		playTrack(0);
            }
            // Cleared once a decision was made with a connected service, so later adapter rebinds
            // do not auto-play again.
            shouldAutoPlay = false;
        }
    }
    
// Called when a list item is clicked.
@Override
public final void onItemClick(int index)
{
  // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
  if(index < 0)
    return;
  playTrack(index);
  
  // Log playback request to Analytics.
  getEventName();
  getActivityTitleForAnalytics();
  Analytics.logEvent("Radio", "Play", "Radio145115");
}

/**
 * Sets the local current index, then asks the service to play that index through a started-service
 * intent carrying TRACK_INDEX. The item comes from the adapter, so without an adapter or item
 * nothing is sent, although the local index has already changed.
 */
private void playTrack(int index)
{
  // Set the new track.  
  if(playlist != null)
    playlist.setCurrentIndex(index);
  final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
  AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
  if(item != null)
  {
    if(audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // The service is given this playlist and auto-start is turned off before the play request.
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
        // Force playback to start.
        startService(intent);			
        // A null title view makes the next updatePlaybackState write the new now-playing text.
        trackTitleView = null;
        
        // If the binding was lost, it is set up again with the same intent.
        if(!audioServiceBound)
        {
        	bindingInProgress = true;
        	bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        	updatePlaybackState();
    }
  }
}

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs()
    {
    	// Repeat and shuffle live in this named file, separate from the
    	// per-activity getPreferences file that holds the list position.
    	return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the listIndex stored by saveListPosition, or to the top (0) when none was stored.
     */
    private void restoreListPosition()
    {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if(prefs != null)
    	{
    		int position = prefs.getInt("listIndex", 0);
    		if(layoutManager != null)
    			layoutManager.scrollToPosition(position);
    	}
    }
    
    /**
     * Stores the first fully visible row; when none is fully visible,
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) and 0 is stored instead. The
     * player state name and current track index go into the same commit.
     */
    private void saveListPosition()
    {
    	if(layoutManager != null)
    	{
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if(position == RecyclerView.NO_POSITION)
    			position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
    	}
    }
    
    /**
     * The share item is forced into the toolbar when shareMenuEnabled is set and removed
     * otherwise; the refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
  		if(shareMenuEnabled)
  		{
  			MenuItem item = menu.findItem(R.id.share);
  			if(item != null)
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
  			menu.removeItem(R.id.share);

    	if(needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if(startProgressWhenReady)
    			showRefreshProgress();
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
		final int selectedId = item.getItemId();
		// Handled items return true; the shuffle cases leave handled false, so after switching the
		// mode the item is also passed to the superclass.
		boolean handled = false;
    	
    	switch(selectedId)
    	{
			// Shows the no-current-track message whether or not a track is selected.
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;

    		case R.id.refresh:
    			// The scroll position is saved first so the rebuilt list can return to it.
    			saveListPosition();
    			expandPlaylist();
                // Log request
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145115");
                handled = true;
    		break;

    		case R.id.repeat_mode_all:
                // Repeat items take effect only once a playlist exists; without one they fall
                // through to the superclass.
                if(playlist != null)
                {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                }
    		break;

    		case R.id.repeat_mode_off:
                if(playlist != null)
                {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                }
    		break;
    		
    		case R.id.repeat_mode_single:
                if(playlist != null)
                {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                }
    		break;

            case R.id.share:
                // Label precedence: the service's now-playing text (unless empty or the no-track
                // string) plus the uri of a remote current item; else the local current item via
                // buildItemLabel; else the listening-to text with the app name. For example,
                // now-playing Song A with a remote item at uri U gives the listening-to text for
                // Song A, a space and U.
                String labelText = "";
                if(audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        labelText = getString(R.string.listening_to, nowPlaying);
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.isRemote())
                    {
                        if(labelText.length() > 0)
                            labelText += " ";
                        labelText += item2.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    labelText = buildItemLabel(playlist.getCurrentItem());
                if(labelText.length() == 0)
                    labelText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                // Plain-text ACTION_SEND lets the user pick an app that accepts shared text.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, labelText);

                startActivity(shareIntent);
                handled = true;
                break;

    		case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;

    		case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service exists and holds a playlist that isSamePlaylist matches with ours;
     * service events and several controls act only in this case.
     */
    private boolean isPlaylistActive()
    {
    	return
    		audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each menu item carries the action in its group id and the playlist index in its item id,
     * which onContextItemSelected decodes. With the default flags only track info and share are
     * added; the ringtone entry also needs telephony, checked by hasPhoneService.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
    	if(playlist != null)
    	{
    		if(playlist.isValidIndex(index))
    		{
		        AudioItem item = playlist.getItem(index);
		        if (item != null)
		        {
		            menu.setHeaderTitle(item.title);
		        	menu.add(AC_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		        }
		        else
		            menu.setHeaderTitle(R.string.audio_context_menu_title);
		        if (ringtoneEnabled && hasPhoneService())
		            menu.add(AC_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		        if (notificationSoundEnabled)
		            menu.add(AC_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		        if (alarmSoundEnabled) 
		            menu.add(AC_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		        if (shareEnabled)
		            menu.add(AC_SHARE, index, 0, R.string.audio_context_menu_share);
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int selectedId = item.getItemId();
        // -1 is not a playlist index, so such items go to the superclass.
        if(selectedId == -1)
        	return super.onContextItemSelected(item);

        final int menuType = item.getGroupId();
        
        switch(menuType)
        {
		// Sound actions 1, 2 and 3 first check that the app may write system settings; if not, the
		// settings screen is requested, and onActivityResult then continues with the storage
		// permission.
		case AC_SET_RINGTONE:
            if (ringtoneEnabled)
            {
            	if(canWriteSettings())
                	requestStoragePermissionFor(1, selectedId);
                else
                	requestWriteSettingsFor(1, selectedId);
            }
			break;

		case AC_SET_NOTIFICATION_SOUND:
            if (notificationSoundEnabled)
            {
            	if(canWriteSettings())
                	requestStoragePermissionFor(2, selectedId);
                else
                	requestWriteSettingsFor(2, selectedId);
            }
			break;
			
		case AC_SET_ALARM_SOUND:
            if (alarmSoundEnabled)
            {
            	if(canWriteSettings())
                	requestStoragePermissionFor(3, selectedId);
                else
                	requestWriteSettingsFor(3, selectedId);
            }
			break;

		case AC_SHARE:
			// Shares the chosen item's label, falling back to the app name when buildItemLabel
			// returns an empty string.
			Intent typeIntent = null;
            if (shareEnabled)
            {
            	if(playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(selectedId);
	                if (audioItem != null)
	                {
	                    String label = buildItemLabel(audioItem);
	                    if (label.length() == 0)
	                        label = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
	                    
	                    typeIntent = new Intent(android.content.Intent.ACTION_SEND);
	                    typeIntent.setType("text/plain");
	                    typeIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
	                }
	            	else
	                   	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            	else
                   	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                
	            if (typeIntent != null)
	                startActivity(typeIntent);
            }
        	break;

		case AC_DOWNLOAD_AND_PLAY:
            if(this.playlist != null)
            {
	            AudioItem audioItem = playlist.getItem(selectedId);
	            if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	            {
	            	// The play request is wrapped in a PendingIntent that the cache service
	            	// receives for after the download. Each PendingIntent gets a new request code,
	            	// because PendingIntent.getService with flags 0 returns an existing
	            	// PendingIntent whose intent matches, keeping its old extras.
	            	int requestCode = RequestCodes.nextRequestCode();
	            	Playlist currentPlaylist = this.playlist;
	            	String title = audioItem.title;
	            	Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
	            	playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", selectedId);
	            	playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
	            	if(currentPlaylist != null)
	            		playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
	            	playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
	            			Radio145115_PlaylistManager.getActionPrefix());
	            	if(title != null && !title.isEmpty())
	            		playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
	            	// A pending load request for the saved playlist file travels inside the play
	            	// intent.
	            	Intent loadIntent = Radio145115_PlaylistManager.createLoadIntent(this, "Radio145115_playlist.json");
	            	playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
	            			PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
	            	PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	            	if(playPendingIntent != null)
	            	{
		                // With the cache service bound the download is queued directly; otherwise
		                // the same request goes out as a DOWNLOAD intent with the autoplay extras.
		                if(audioCacheService != null)
		                {
		                	audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
		                }
		                else
		                {
		                    Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
		                    startService(intent);
		                }
		                getEventName();
		                getActivityTitleForAnalytics();
		                Analytics.logEvent("Radio", "Play", "Radio145115");
	            	}
	            	else
	            		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	            }
            }
			break;

		case AC_DOWNLOAD:
            if(this.playlist != null)
            {
	            AudioItem audioItem = playlist.getItem(selectedId);
	            if(audioItem != null && audioItem.isDownloadable())
	            {
	            	// Live streams are not downloaded.
	            	if(!audioItem.type.isLiveStream())
	            	{
		                if(audioCacheService != null)
		                {
		                	audioCacheService.download(audioItem.uri);
		                }
		                else
		                {
		                    Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
		                     startService(intent);
		                }
	            	}
	            }
            }
			break;

		case AC_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it nothing happens.
            if(this.playlist != null && audioCacheService != null)
            {
	            AudioItem audioItem = playlist.getItem(selectedId);
	            if(audioItem != null)
	            	audioCacheService.cancelDownload(audioItem.uri);
            }
			break;

		// Play and stream both go through playTrack and log the same event.
		case AC_PLAY:
			playTrack(selectedId);
            
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145115");
			break;

		case AC_STREAM:
			playTrack(selectedId);
            
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145115");
			break;
	
		case AC_PAUSE:
			// Pause and stop act only on the item the service is currently playing from this
			// playlist; other rows are ignored.
			if(audioService != null && playlist != null && 
		    	    playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));				
			}
			break;
			
		case AC_STOP:
			if(audioService != null && playlist != null && 
		    	    playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));				
			}
			break;
				
		case AC_STOP_SERVICE:
            // For the current item the service stops playback; in both branches the cache size for
            // that uri is set to 0 when the cache service is bound, and the list is redrawn only
            // if something changed.
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId))
                {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if(audioCacheService != null)
                  audioCacheService.setSize(playlist.getUri(selectedId), 0);
                changed = true;
                }
                else if(audioCacheService != null)
                {
                  audioCacheService.setSize(playlist.getUri(selectedId), 0);
                  changed = true;
                }
                if(changed)
                {
              	RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if(adapter != null)
                  adapter.notifyDataSetChanged();
                }
            }
			break;
			
        case AC_DELETE_CACHE:
	            if(this.playlist != null)
	            {
		            AudioItem audioItem = playlist.getItem(selectedId);
	                if(audioItem != null)
	                {
		                if(audioCacheService != null)
		                {
                            audioCacheService.deleteCache(audioItem.uri);
		                }
		                else
		                {
		                    Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
		                    startService(intent);
		                }
	                }
	            }
			break;
			
		// The fetch itself starts in onPrepareDialog when the progress dialog appears, reading
		// pendingItem.
		case AC_TRACK_INFO:
	        if(this.playlist != null)
	        {
	            AudioItem audioItem = playlist.getItem(selectedId);
	            if(audioItem != null)
	            {
	            	pendingItem = audioItem;
	            	showDialog(AUDIO_DIALOG_GETTING_INFO);
	            }
	        }
			break;
		
		default:
			return super.onContextItemSelected(item);
	    }
        
        // Every handled group reports true, even when its preconditions failed and nothing was
        // done.
        return true;
    }
    
    /**
     * Records the pending sound type and index, then sets the sound at once when
     * WRITE_EXTERNAL_STORAGE is held, or requests it, first through an explanation dialog when the
     * system says one should be shown. The type doubles as the permission request code so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionFor(int threadType, int selectedItem)
    {
    	pendingRequestType = threadType;
    	pendingTrackIndex = selectedItem;

    	if(ContextCompat.checkSelfPermission(this,
    			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED)
    	{
    		// Check if we should show an explanation
    		if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
    			showConfirmDialog(getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener()
					    {
    						@Override
    						public final void onClick(DialogInterface dialog, int which)
					        {
					            switch (which)
					            {
					                case DialogInterface.BUTTON_POSITIVE:
					                	ActivityCompat.requestPermissions(Radio145115.this,
					                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					                                pendingRequestType);
					                	break;

					                case DialogInterface.BUTTON_NEGATIVE:
					                default:
					                	// Declining or dismissing the explanation drops the
					                	// pending request.
					                	pendingRequestType = -1;
					                	pendingTrackIndex = -1;
					                	break;
					            }
					        }
					    },
					    new DialogInterface.OnCancelListener()
				    	{
							@Override
							public void onCancel(DialogInterface dialog)
							{
			                	pendingRequestType = -1;
			                	pendingTrackIndex = -1;
							}
						});
        	}
    		else
    		{
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            threadType);
            }
    	}
    	else
    	{
	        // Permission already held: the sound is set now and the pending values are cleared.
	        switch (threadType)
	        {
	            case 1:
	                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            break;
	            
	            case 2:
	                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            break;

	            case 3:
	                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            break;

	            default:
	            break;
	        }
	        pendingRequestType = -1;
	    	pendingTrackIndex = -1;
    	}
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionFor. An empty grantResults array
     * means the request was interrupted and is treated as a denial. The pending values are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    		case 1:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    			break;

    		case 2:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;

    		case 3:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    			break;

    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}
    	pendingRequestType = -1;
    	pendingTrackIndex = -1;
    }
    
    /**
     * The user is asked first and then sent to the system screen that grants write-settings access
     * for this package; request code 50 brings the return to onActivityResult.
     */
    private void requestWriteSettingsFor(int threadType, int selectedItem)
    {
    	pendingRequestType = threadType;
    	pendingTrackIndex = selectedItem;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
			    {
    				@Override
    				public final void onClick(DialogInterface dialog, int which)
			        {
			            switch (which)
			            {
			                case DialogInterface.BUTTON_POSITIVE:
			                	// onActivityResult will be called with code 50 when the user returns from the settings activity.
			                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                	intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
			                	startActivityForResult(intent, 50);
			                	break;

			                case DialogInterface.BUTTON_NEGATIVE:
			                default:
			                	pendingRequestType = -1;
			                	pendingTrackIndex = -1;
			                	break;
			            }
			        }
			    },
			    new DialogInterface.OnCancelListener()
		    	{
					@Override
					public void onCancel(DialogInterface dialog)
					{
	                	pendingRequestType = -1;
	                	pendingTrackIndex = -1;						
					}
				});
    }

    // On Android 6 and later, writing system settings needs the user's permission.
    private boolean canWriteSettings()
    {
    	// && binds tighter than ||, so on API 22 the first clause is false and the last one makes
    	// the result true, while on API 23 and later the result is Settings.System.canWrite.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
    			Settings.System.canWrite(this) ||
    			Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
    
	/**
	 * Clears the pending task and item at once and posts the dialog work through mainHandler, so
	 * it runs on the main thread whichever thread calls it. With null info or the empty() instance
	 * (compared by identity) only the item title is shown; otherwise the song title follows a
	 * blank line, so item Station A with song Track B gives Station A, two line breaks and Track
	 * B.
	 */
	void onMetadataFetched(final AudioItem item, final ShoutcastInfo info)
	{
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(AUDIO_DIALOG_GETTING_INFO);
                    String newline = System.getProperty("line.separator");
                    
					// Fill in the info that goes into the track info dialog.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else
					{
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else
						{
							trackInfoTitle = item.title;
						}
						// Status 0 counts as offline and any other value as online; listener
						// counts and bitrate are formatted into their string resources, one per
						// line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
											 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
											 getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
											 getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
											 getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year stay empty for live streams, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DIALOG_TRACK_INFO);
                }
            });
        }
	}
	
	private boolean isNewHtml(String html)
	{
		// Null counts as not new, as does the uri recorded in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}
	
    /**
     * Dialogs opened with showDialog are created once per id and cached; removeDialog drops the
     * cached one so the next showDialog builds it again. The framework also reshows managed
     * dialogs after recreation, which with the restored fields rebuilds the info dialog or
     * restarts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	if(id == AUDIO_DIALOG_TRACK_INFO)
    	{
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            	.setCancelable(true)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            		{							
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
            	.setOnCancelListener(new DialogInterface.OnCancelListener()
            		{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
            dialog = builder.create();
    	}
    	else if(id == AUDIO_DIALOG_GETTING_INFO)
    	{
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;    		
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		// Cancelling cancels the running task and forgets the item; with no task yet, the
    		// dialog just closes.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(AUDIO_DIALOG_GETTING_INFO);
					}
				}
			});
    	}
    	else
    	{
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	// Each optional section (artist, album, year, stream status, description) shows its
    	// heading, line and text only when its value is non-empty and hides all three otherwise;
    	// an empty title shows the no-title string.
    	if (id == AUDIO_DIALOG_TRACK_INFO)
    	{
    		if(showingTrackInfo && trackInfoView != null)
    		{
	            TextView view = trackInfoView.findViewById(R.id.title_text);
	            if(view != null)
	            {
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	            		view.setText(trackInfoTitle);
	            	else
	            		view.setText(getString(R.string.track_has_no_title));
            	}
            	View heading = trackInfoView.findViewById(R.id.artist_heading);
            	View line = trackInfoView.findViewById(R.id.artist_line);
	            view = trackInfoView.findViewById(R.id.artist_text);
	            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if(line != null)
	            		line.setVisibility(View.VISIBLE);
		            if(view != null)
		            {
		                   view.setText(trackInfoArtist);
		                   view.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.GONE);
	            	if(line != null)
	            		line.setVisibility(View.GONE);
		            if(view != null)
		                   view.setVisibility(View.GONE);
	            }
            	heading = trackInfoView.findViewById(R.id.album_heading);
            	line = trackInfoView.findViewById(R.id.album_line);
	            view = trackInfoView.findViewById(R.id.album_text);
	            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if(line != null)
	            		line.setVisibility(View.VISIBLE);
		            if(view != null)
		            {
		                   view.setText(trackInfoAlbum);
		                   view.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.GONE);
	            	if(line != null)
	            		line.setVisibility(View.GONE);
		            if(view != null)
		                   view.setVisibility(View.GONE);
	            }
            	heading = trackInfoView.findViewById(R.id.year_heading);
            	line = trackInfoView.findViewById(R.id.year_line);
	            view = trackInfoView.findViewById(R.id.year_text);
	            if(trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if(line != null)
	            		line.setVisibility(View.VISIBLE);
		            if(view != null)
		            {
		                   view.setText(trackInfoYear);
		                   view.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.GONE);
	            	if(line != null)
	            		line.setVisibility(View.GONE);
		            if(view != null)
		                   view.setVisibility(View.GONE);
	            }
            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	line = trackInfoView.findViewById(R.id.shoutcast_line);
	            view = trackInfoView.findViewById(R.id.shoutcast_text);
	            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if(line != null)
	            		line.setVisibility(View.VISIBLE);
		            if(view != null)
		            {
		                   view.setText(trackInfoShoutcast);
		                   view.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.GONE);
	            	if(line != null)
	            		line.setVisibility(View.GONE);
		            if(view != null)
		                   view.setVisibility(View.GONE);
	            }
            	heading = trackInfoView.findViewById(R.id.description_heading);
            	line = trackInfoView.findViewById(R.id.description_line);
	            view = trackInfoView.findViewById(R.id.description_text);
	            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if(line != null)
	            		line.setVisibility(View.VISIBLE);
		            if(view != null)
		            {
		                view.setText(trackInfoDescription);
		                view.setVisibility(View.VISIBLE);
		                // The scroll is posted so it runs after the new description text has been
		                // laid out.
		                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() { @Override public void run()
                                { scrollView.scrollTo(0, trackInfoScrollY); }});
		            }
	            }
	            else
	            {
	            	if(heading != null)
	            		heading.setVisibility(View.GONE);
	            	if(line != null)
	            		line.setVisibility(View.GONE);
		            if(view != null)
		            	view.setVisibility(View.GONE);
	            }
    		}
    	}
    	// Start loading the info of the selected track.
    	else if(id == AUDIO_DIALOG_GETTING_INFO)
    	{
    		// The fetch depends on the item: live streams use MetadataFetchTask unless their uri
    		// already failed, assets are read with AssetInfoTask, and other items use
    		// StreamInfoTask; results end in showing AUDIO_DIALOG_TRACK_INFO.
    		final AudioItem playableUrl = pendingItem;
    		if(playableUrl != null)
    		{
    			if(playableUrl.type.isLiveStream())
    			{
    				// A uri matching lastBadHtml skips the network fetch and shows the dialog with
    				// empty stream info straight away.
    				if(isNewHtml(playableUrl.uri))
    				{
	    				pendingItem = playableUrl;
	    				MetadataFetchTask.DownloadListener shoutcastListener = new MetadataDownloadListener(this, playableUrl);
	    				MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
	    				pendingTask = task;
	    				task.execute(new String[] { playableUrl.uri });
    				}
    				else
    					onMetadataFetched(playableUrl, ShoutcastInfo.empty());
    				return;
    			}

    			pendingItem = playableUrl;
    			// Fills the dialog from the tag info, using the item's title when the tag has
    			// none; a null info leaves album, artist and year empty.
    			TrackInfoListener tagListener = new TrackInfoListener()
    			{
    				@Override
    				public void onTrackInfo(final TrackInfo info)
    				{
    					pendingTask = null;
    					pendingItem = null;
    					if(mainHandler != null)
    						mainHandler.post(new Runnable()
    						{
    							@Override
    							public void run()
    							{
    								removeDialog(AUDIO_DIALOG_GETTING_INFO);
    								trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : playableUrl.title;
    								trackInfoAlbum = info != null ? info.album : "";
    								trackInfoArtist = info != null ? info.artist : "";
    								trackInfoYear = info != null ? info.year : "";
    								trackInfoShoutcast = "";
    								trackInfoDescription = playableUrl.description;
    								trackInfoScrollY = 0;
    								showingTrackInfo = true;
    								showDialog(AUDIO_DIALOG_TRACK_INFO);
    							}
    						});
    				}
    			};
    			if(playableUrl.isAsset())
    			{
		            // Read the track info from the asset file.
		            AssetInfoTask task = new AssetInfoTask(tagListener);
		            pendingTask = task;
		            try
		            {
		            	// The asset path joins the playlist folder and the item uri; folder
		            	// Radio145115/radio_playlist_30 with uri a.mp3 opens
		            	// Radio145115/radio_playlist_30/a.mp3, and a null or empty folder uses the
		            	// uri alone.
		            	String soundPath = playableUrl.uri;
		            	String folder = playlist != null ? playlist.folder : "Radio145115/radio_playlist_30";
		            	String path = folder != null && !"".equals(folder) ? folder + "/" + soundPath : soundPath;
		                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
		            }
		            catch (IOException e)
		            {
		            	// If the asset cannot be opened, the dialog still appears with the item's
		            	// title and description.
		            	e.printStackTrace();
		            	pendingTask = null;
		            	pendingItem = null;
		            	if(mainHandler != null)
		            		mainHandler.post(new Runnable() { @Override public void run()
		            			{ onMetadataFetched(playableUrl, ShoutcastInfo.empty()); } });
		            }
		            return;
    			}
	            StreamInfoTask task = new StreamInfoTask(tagListener);
	            pendingTask = task;
	            task.execute(new String[] { playableUrl.uri });
    		}
    		else
    		{
            	// Without an item, closing the progress dialog and the error toast are deferred
            	// through the handler rather than done inside this prepare callback.
            	if(mainHandler != null)
            		mainHandler.post(new Runnable() { @Override public void run()
            			{
            				removeDialog(AUDIO_DIALOG_GETTING_INFO);
            				Toast.makeText(Radio145115.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            			} });
    		}
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// resultCode is not consulted; permission is checked again directly, and if it is now
    	// granted the pending sound request moves on to the storage permission step.
    	if(requestCode == 50)
    	{
    		if (canWriteSettings())
    		{
    			if(pendingRequestType != -1 && pendingTrackIndex != -1)
    				requestStoragePermissionFor(pendingRequestType, pendingTrackIndex);
    		}
    		else
            {
            	pendingRequestType = -1;
            	pendingTrackIndex = -1;
            }
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasPhoneService()
    {
    	// A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, reported by
    	// devices without telephony, does not.
    	TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
	/**
	 * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
	 * and phone service for a ringtone; the first failing check shows its message. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(final int position, final int type)
	{
    	if(isExternalStorageMounted())
    	{
    		if(playlist != null)
    		{
    			AudioItem audioItem = null;
    			if(playlist.isValidIndex(position))
    				audioItem = playlist.getItem(position);
			    if(audioItem != null)
			    {
			    	if(!audioItem.type.isLiveStream())
			    	{
			    		if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
			    		{
		                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                  return;
			    		}
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
				    	intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
				        startService(intent);
			    	}
			    	else
	                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
	                                  getSoundTypeName(type)),
	                                  Toast.LENGTH_LONG).show();
    			}
			    else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
		    else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
		else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
	}

    /** Gets the human readable name of the given sound type. */
    private String getSoundTypeName(final int type)
    {
        // setAsSound passes only these three RingtoneManager types; any other value throws.
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    
    /**
     * Builds the listening-to text from the title and whichever of artist, album and year exist,
     * comma-separated, appends the uri for remote items, and uses the uri alone when the title is
     * empty. Title Song, artist Band, year 1999 gives Song (Band, 1999); no title with uri x.mp3
     * gives x.mp3. With neither title nor uri the result is an empty string, not the wrapped
     * resource.
     */
    private String buildItemLabel(AudioItem audioItem)
    {
        String labelText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    labelText = title + " (";
                    if (hasArtist)
                    {
                        labelText += artist;
                        if (hasAlbum)
                        {
                            labelText += ", " + album;
                        }
                        if (hasYear)
                        {
                            labelText += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        labelText += album;
                        if (hasYear)
                        {
                            labelText += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        labelText += year;
                    }
                    labelText += ")";
                } else
                {
                    // Just use the song name alone.
                    labelText = title;
                }

                if (audioItem.isRemote())
                {
                    // Append the URL.
                    if (labelText.length() > 0)
                    {
                        labelText += " ";
                    }
                    labelText += audioItem.uri;
                }
            } else
            {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                {
                    labelText = audioItem.uri;
                }
            }
        }

        return labelText.length() > 0 ? getString(R.string.listening_to, labelText) : "";
    }
    
	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
	 * prev and next go through the service only when it is playing this playlist, and otherwise
	 * just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
	    if(v != null)
	    {
	      int id = v.getId();
	      if(id == R.id.play)
	      {
              if(audioService != null)
              {
                  audioService.setPlaylist(playlist);
              audioService.playerType = 3;
                      Intent intent = new Intent(audioService.getPlayAction(), null, Radio145115.this, audioService.getClass());
                      intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                      startService(intent);

                      // Log playback request to Analytics.
                      getEventName();
                      getActivityTitleForAnalytics();
                      Analytics.logEvent("Radio", "Play", "Radio145115");
              }
          } else if(id == R.id.pause)
          {
          	if(audioService != null)
          		startService(new Intent(audioService.getPauseAction(), null, Radio145115.this, audioService.getClass()));
          } else if(id == R.id.stop)
          {
          	if(audioService != null)
          		startService(new Intent(audioService.getStopAction(), null, Radio145115.this, audioService.getClass()));
	      } else if(id == R.id.prev)
	      {
	        if(isPlaylistActive())
              startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        else if(playlist != null)
	        {
	          playlist.previous();
	          RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
                adapter.notifyDataSetChanged();
            }
	        else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	      } else if(id == R.id.next)
	      {
	        if(isPlaylistActive())
              startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        else if(playlist != null)
	        {
	          playlist.advance(Playlist.AdvanceMode.MANUAL);
	          RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
                adapter.notifyDataSetChanged();
            }
	        else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	      } else if(id == R.id.indicator_shuffle)
	      {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
            else
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
	      } else if(id == R.id.indicator_repeat)
		  {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode counts as OFF, so a tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode)
			{
              case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
              break;
              
              case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
              break;
              
              case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
			  break;

              default:
              break;
			}
	      }
	    }
	}
	
	/**
	 * If the refresh item exists, its action view becomes the indeterminate progress layout;
	 * otherwise the request is stored in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
    {
    	if(refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
    	}
    	else
    		startProgressWhenReady = true;
    }
    
    /**
     * Clears the spinner and any request stored for a menu not yet built.
     */
    private void hideRefreshProgress()
    {
    	if(refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	startProgressWhenReady = false;
    }
    
    // Called to show the latest playback state.
    private void updatePlaybackState()
    {
    	// Nothing changes unless the service is playing this playlist. The title is rewritten only
    	// when trackTitleView is null, which onStop and playTrack arrange, and a position of -1
    	// shows 0:00. While playing, the updater is removed before being posted again, so repeated
    	// calls do not stack one-second chains.
    	if (audioService != null && isPlaylistActive())
    	{
			if(audioService.isActive())
			{
			    if(trackTitleView == null)
			    	setTrackTitle(audioService.getNowPlayingText());
			    int seconds = audioService.getPosition();
			    if(seconds != -1)
			      setCurrentTimeText(TimeFormatter.format(seconds));
			    else
			      setCurrentTimeText("0:00");
			    if(audioService.isPlaying())
			    {
			      if(currentTimeView != null)
			      {
			        currentTimeView.removeCallbacks(progressUpdater);
			        currentTimeView.postDelayed(
			                  progressUpdater, 1000);
			      }
			    }
      		}
			else
				setCurrentTimeText("0:00");
			updateControlButtons(audioService.isPlaying());
		}		
    }

    private void loadPlaylist(long maxCacheAgeMillis)
    {
    	// Sends the file name and the max-age extra to the manager; its replies come back to
    	// PlaylistManagerReceiver.
    	Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.action.LOAD", null, this, Radio145115_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145115_playlist.json");
    	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
    	startService(intent);
    }
    
    private void savePlaylist()
    {
	  	Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145115.PlaylistManager.action.SAVE", null, this, Radio145115_PlaylistManager.class);
	   	intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145115_playlist.json");
	   	Radio145115_PlaylistManager.setCurrentPlaylist(playlist);
	   	startService(intent);
    }

    // Hands the new playlist to the service, keeping the current track selected if the service
    // plays the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
    	// Both callers have already stored newPlaylist in the playlist field, so matches compares
    	// the service playlist with the new one; on a match only the state is copied before
    	// handover. A different playlist returns without touching the service. Otherwise the index
    	// is kept if it still holds the service's current item, else found by item then uri:
    	// service index 3 holding another item, playing item at 5, selects 5.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			Playlist.ensureInitialized();
    			if (!servicePlaylist.matches((Object) playlist))
    			{
    				if (!servicePlaylist.isSamePlaylist(newPlaylist))
    					return;
    				int selectedIndex = servicePlaylist.getCurrentIndex();
    				if (selectedIndex == -1 ||
    						!AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
    				{
    					// Find the index by comparing contents.
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null)
    					{
    						selectedIndex = newPlaylist.indexOf(currentItem);
    						if (selectedIndex == -1)
    							selectedIndex = newPlaylist.indexOf(currentItem.uri);
    					}
    					else
    						selectedIndex = -1;
    				}
    				if (newPlaylist.isValidIndex(selectedIndex))
    					newPlaylist.setCurrentIndex(selectedIndex);
    			}
    			newPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }
    
    // Blinks the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible; indicatorVisible starts
        // false, so the first tick hides the text and the next one shows it. The field is read
        // when the runnable runs, so its declaration after this initializer does not matter.
        @Override
        public void run()
        {
          if(currentTimeView != null)
          {
            if(indicatorVisible)
              currentTimeView.setVisibility(View.VISIBLE);
            else
              currentTimeView.setVisibility(View.INVISIBLE);
            indicatorVisible = !indicatorVisible;
          }
        }
    });
    private boolean indicatorVisible = false;
    
    private void updateControlButtons(boolean playing)
    {
    	// Pause is shown only when playing and this playlist is active, play otherwise; when both
    	// buttons are found, exactly one is visible.
    	boolean isPlaying = playing && isPlaylistActive();
    	if(playButton == null)
    		playButton = findViewById(R.id.play);
    	if(playButton != null)
    	{
    		if(isPlaying)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	if(pauseButton == null)
    		pauseButton = findViewById(R.id.pause);
    	if(pauseButton != null)
    	{
    		if(isPlaying)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }

    private void setCurrentTimeText(String timeText)
    {
    	// Looked up lazily; the call is ignored while the view is missing.
    	if(currentTimeView == null)
    		currentTimeView = findViewById(R.id.time_current);
    	if(currentTimeView != null)
    		currentTimeView.setText(timeText);
    }
    
    private void setTrackTitle(String title)
    {
    	// statusText is updated even without a view, so the title is still saved and restored.
    	statusText = title;
    	if(trackTitleView == null)
    		trackTitleView = findViewById(R.id.track_title);
    	if(trackTitleView != null)
    		trackTitleView.setText(title);
    }
    
    // Runnable that only updates the state of the playback views.
    private Runnable progressUpdater = new Runnable()
    {
      // Reschedules itself every 1000 ms while the service reports playing, on the seek bar's
      // queue when one exists and the time label's otherwise, and stops when playback stops or
      // audioService is null. A position of -1 shows 0:00, and SeekBar clamps the -1 progress into
      // its range.
      @Override
      public void run()
      {
        // if the service isn't set, ignore the request.
        if(audioService == null)
          return;
        
        // If there is a seek bar, update it along with the time label.
        if(seekBar != null)
        {
          int offset = audioService.getPosition();
          if(offset != -1)
          {
            seekBar.setProgress(offset);
            setCurrentTimeText(TimeFormatter.format(offset));
          }
          else
          {
            seekBar.setProgress(offset);
            setCurrentTimeText("0:00");
          }
          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          int seconds = audioService.getPosition();
          if(seconds != -1)
            setCurrentTimeText(TimeFormatter.format(seconds));
          else
            setCurrentTimeText("0:00");
          if(audioService.isPlaying())
            currentTimeView.postDelayed(
                        progressUpdater, 1000);
        }
      }
    };
    
	/**
	 * Context menu group ids; the sound entries 1, 2 and 3 equal the type codes passed to the
	 * permission helpers for the same actions.
	 */
	private static final int	AC_PLAY = 14;
	private static final int	AC_STREAM = 15;
	private static final int	AC_PAUSE = 16;
	private static final int	AC_STOP = 17;
	private static final int	AC_STOP_SERVICE = 18;
	private static final int	AC_DELETE_CACHE = 19;
	private static final int	AC_CANCEL_DOWNLOAD = 13;
	private static final int	AC_DOWNLOAD = 12;
	private static final int	AC_DOWNLOAD_AND_PLAY = 11;
	private static final int	AC_TRACK_INFO = 6;
	private static final int	AC_SHARE = 4;
	private static final int	AC_SET_ALARM_SOUND = 3;
    private static final int	AC_SET_NOTIFICATION_SOUND = 2;
    private static final int	AC_SET_RINGTONE = 1;
    
    /**
     * Ids for showDialog; onCreateDialog builds these two and passes other ids to the superclass.
     */
    private static final int	AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int	AUDIO_DIALOG_GETTING_INFO = 3;
    
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask	cacheTask;
	
	/**
	 * With these defaults the context menu offers track info and share, and the ringtone,
	 * notification and alarm branches do nothing.
	 */
	private boolean	ringtoneEnabled = false;
	private boolean	notificationSoundEnabled = false;
	private boolean	alarmSoundEnabled = false;
	private boolean	shareEnabled = true;
	private boolean	shareMenuEnabled = true;

	// Returns TRUE if the cached file exists on disk.
	private boolean isCachedFileAvailable(String filename)
	{
		// Needs the bound cache service to turn the file name into a path; a null or empty name or
		// a missing service gives false.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getPath(filename)).exists();
	}
	
	// Background cache status sync task.
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
	  /**
	   * Must be set before execute; doInBackground reads the playlist and both services through it
	   * on the worker thread.
	   */
	  Radio145115 activity;
	  
	  /**
	   * Walks the playlist and brings cache records in line with the files on disk and the
	   * service's playback state, returning whether a record changed. isCancelled is checked for
	   * each item, so the cancel in onStop ends the loop early.
	   */
	  @Override
	  protected Boolean doInBackground(Object... args)
	  {
	    Playlist playlist = activity.playlist;
	    boolean changed = false;
	    if(playlist != null && activity.audioCacheService != null)
	    {
	      boolean cacheEnabled = CacheSettings.isCacheEnabled();
	      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	      if(activity.audioService != null)
	      {
	        boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        int count = activity.playlist.size();
	        changed = false;
	        for(int i = 0; i < count && !isCancelled(); i++)
	        {
	          AudioItem item = activity.playlist.getItem(i);
	          if(item != null)
	          {
	            String filename = item.uri;
	            boolean isCurrent = item.isSameAs(currentItem);
	            if(activity.audioCacheService.hasItem(filename))
	            {
	              CacheItem itemCache = activity.audioCacheService.getItem(filename);
	              // A record marked cached is unflagged when caching is off or its file is gone; a
	              // DOWNLOADED record without the flag gains it if the file exists and is reset to
	              // NONE if not.
	              if(itemCache.cached)
	              {
	                if(!(cacheEnabled && activity.isCachedFileAvailable(itemCache.fileName)))
	                {
	                  activity.audioCacheService.setFlag(filename, false);
	                  changed = true;
	                }
	              }
	              else if(itemCache.state == CacheItem.CacheState.DOWNLOADED)
	              {
	                if(cacheEnabled && activity.isCachedFileAvailable(itemCache.fileName))
	                  activity.audioCacheService.setFlag(filename, true);
	                else
	                  activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
	                changed = true;
	              }
	              // Sync the cache service status with the playback state.
	              CacheItem.CacheState state = itemCache.state;
	              // With auto-download on, queued downloadable non-stream items start downloading;
	              // a PLAYING or STREAMING record that is not the current item of this active
	              // playlist is set to STOPPED.
	              if(autoDownload && state == CacheItem.CacheState.QUEUED)
	              {
	                if(item.isDownloadable() && !item.type.isLiveStream())
	                  activity.audioCacheService.download(item.uri);
	              }
	              else if((state == CacheItem.CacheState.PLAYING ||
	                      state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent))
	              {
	                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
	                changed = true;
	              }
	            }
	            // The current item's record mirrors the service: STREAMING or PLAYING while
	            // playing, PAUSED while paused; in any other state it is left alone and no change
	            // is counted.
	            if(active && isCurrent)
	            {
	              if(activity.audioService.isPlaying())
	              {
	                if(activity.audioService.isStreaming())
	                  activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
	                else
	                  activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
	              }
	              else
	              {
	                if(!activity.audioService.isPaused())
	                  continue;
	                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
	              }
	              changed = true;
	            }
	          }
	        }
	      }
	      else
	      {
	        // Without the audio service only the file checks run; records that already agree with
	        // the disk are skipped without counting a change.
	        int count = activity.playlist.size();
	        changed = false;
	        for(int i = 0; i < count && !isCancelled(); i++)
	        {
	          AudioItem item = activity.playlist.getItem(i);
	          if(item != null)
	          {
	            String filename = item.uri;
	            if(activity.audioCacheService.hasItem(filename))
	            {
	              CacheItem itemCache = activity.audioCacheService.getItem(filename);
	              if(itemCache.cached)
	              {
	                if(cacheEnabled && activity.isCachedFileAvailable(itemCache.fileName))
	                  continue;
	                activity.audioCacheService.setFlag(filename, false);
	              }
	              else
	              {
	                if(itemCache.state != CacheItem.CacheState.DOWNLOADED)
	                  continue;
	                if(cacheEnabled && activity.isCachedFileAvailable(itemCache.fileName))
	                  activity.audioCacheService.setFlag(filename, true);
	                else
	                  activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
	              }
	              changed = true;
	            }
	          }
	        }
	      }
	    }
	    else if(activity.playlist != null)
	    {
	      AudioCacheService service = activity.audioCacheService;
	    }
        return changed;
      }

	  @Override
	  protected void onPostExecute(Boolean changed)
	  {
	    // A cancelled task or an unchanged cache leaves the list alone.
	    if(!isCancelled() && changed && activity.recyclerView != null)
	    {
		  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
	      if(adapter != null)
	        adapter.notifyDataSetChanged();
	    }
	  }

	  @Override
	  protected void onCancelled()
	  {
	  }
	}
}
