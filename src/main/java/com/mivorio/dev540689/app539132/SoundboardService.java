/*
 * Routes soundboard action intents to the playback methods inherited from AudioService, and pauses
 * playback when audio becomes noisy. It manages audio focus through the inherited focusListener
 * and focusState, using AudioFocusRequest on API 26 and later and the stream-based calls on older
 * versions. Starts and broadcasts both end in onStartCommand, whose action strings match the
 * get*Action methods. A PLAY that arrives during playback first seeks to 0, so the sound restarts.
 * onPrepared marks the state Playing and refreshes the notification once the player is ready.
 */
package com.mivorio.dev540689.app539132;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public void onCreate()
    {
        super.onCreate();

        try {
            // The receiver is registered on the application context, and any exception during
            // registration is swallowed, so the service still starts.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            // Unregistering throws if the receiver was never registered, for example after a
            // failed registration; the catch keeps onDestroy from failing.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ex) {}
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The pause intent is handed straight to onStartCommand, so it runs in this
                // instance without going through a service start.
                Intent soundboardIntent = new Intent("com.mivorio.dev540689.app539132.soundboard.action.PAUSE", null, context, AudioService.class);
                soundboardIntent.putExtra("com.mivorio.dev540689.app539132.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(soundboardIntent, 0, 0);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed below do nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev540689.app539132.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(Intent intent) {
        // if we're already playing rewind to the start
        if(playbackState == PlayerState.Playing && playbackController != null && playbackController.isAvailable(PlaybackController.Capability.SEEK_TO))
            playbackController.seek(0);
        // When already playing and playbackController supports SEEK_TO, playback first moves to 0, so
        // pressing again restarts the sound.
        super.play(intent);
    }

    // Uses API >= 26; not available in Android 4.x or Android 5.x
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        // The request is built once and cached, so abandonFocus passes the same object that
        // requestFocus used. With transient may-duck gain and setWillPauseWhenDucked, playback is
        // told to pause rather than have the system lower its volume.
        if(audioFocusRequest == null)
        {
            audioFocusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestFocus()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // focusState changes only when focus isn't already held and the listener reports
            // success; a refused request leaves the state as it was.
            if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else
        {
            if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonFocus()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is abandoned only when it is held, and focusState becomes ABANDONED only if
            // the listener reports success.
            if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.ABANDONED;
            }
        }
        else
        {
            if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.ABANDONED;
            }
        }
    }

    @Override
    final int getPlayMode()
    {
        return 1;
    }

    @Override
    final int getPauseMode()
    {
        return 2;
    }

    @Override
    protected final void onPlaybackProgress(String identifier, long progressMS) {

    }

    @Override
    protected final void onMediaSelected(String identifier) {

    }

    @Override
    public final String getPlayAction() {
        // These strings are the same ones onStartCommand dispatches on, so intents built from them
        // route back into this service.
        return "com.mivorio.dev540689.app539132.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev540689.app539132.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev540689.app539132.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev540689.app539132.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev540689.app539132.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlayStarted() {}

    @Override
    protected final void onPlayPaused() {}

    @Override
    protected final void onPlayStopped() {}

    @Override
    protected final void onPlayCompleted() {}

    @Override
    public void onPrepared(MediaPlayer inMediaPlayer) {
        // Runs once the MediaPlayer is ready. The notification shows the now-playing text followed
        // by the playing label in parentheses.
        setPlaybackState(PlayerState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackChanged();
    }
}
