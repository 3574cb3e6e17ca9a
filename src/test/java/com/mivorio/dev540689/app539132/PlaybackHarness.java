/*
 * Runs one playback service under Robolectric and acts as its client. The constructor first gives
 * every MediaPlayer source a duration of DURATION_MS and a prepare time of PREPARE_MS. It then
 * starts recording five local broadcast actions into broadcasts, creates the service and binds to
 * it by calling onBind directly. Tests push start commands through send or play, move time forward
 * with idle, and read the outcome from player, playerState, plays, takeStates and last. The
 * recorder is registered before the service is created, so anything the service broadcasts while
 * being created is also recorded.
 */
package com.mivorio.dev540689.app539132;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test side of the playback services: the device's media part (every source lasts DURATION_MS and
 * prepares in PREPARE_MS), a client bound as the screens bind, and the broadcasts it hears.
 */
final class PlaybackHarness<T extends AudioService> {

    static final int DURATION_MS = 5000;
    static final int PREPARE_MS = 100;
    static final String REMOTE = "http://localhost:8089/tracks/one.mp3";
    static final String ASSET = "1627040818631.png";
    static final String STREAM = "http://localhost:8089/live";

    final Application context = RuntimeEnvironment.getApplication();
    final ServiceController<T> controller;
    final T service;
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Class<T> type;
    /**
     * Counts start commands so that each one gets the next id, beginning at 1.
     */
    private int startId;

    PlaybackHarness(Class<T> type) {
        this.type = type;
        ScreenHarness.newProcess();
        // The same MediaInfo serves every data source, whether remote, asset or stream. Any track
        // therefore prepares after PREPARE_MS and completes after DURATION_MS of simulated time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // The screens' filters name the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(type).create();
        Intent bind = new Intent(AudioService.ACTION_START, null, context, type);
        // The tests check that this value comes back as EXTRA_PLAYER_TYPE in the state broadcasts.
        bind.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        IBinder binder = controller.get().onBind(bind);
        // type.cast throws ClassCastException if the object the binder holds is not a T.
        service = type.cast(((ServiceBinder<?>) binder).serviceReference.get());
    }

    /** Three tracks: a remote file, an asset and a live stream. */
    static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, Arrays.asList(
                new AudioItem(REMOTE, "One", "", AudioItem.Type.REMOTE),
                new AudioItem(ASSET, "Two", "", AudioItem.Type.ASSET),
                new AudioItem(STREAM, "Live", "", AudioItem.Type.STREAM)));
        playlist.folder = "";
        return playlist;
    }

    Intent intent(String action) {
        return new Intent(action, null, context, type);
    }

    void send(Intent intent) {
        // idle(0) runs main-looper work that is already due, so any broadcasts the command posts
        // are in broadcasts before send returns.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    void play(int index) {
        send(intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        // The extra PREPARE_MS lets the player finish preparing, so after play a working track is
        // Playing rather than Preparing.
        idle(PREPARE_MS);
    }

    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    MediaPlayer player() {
        // Returns null while the service has no playback controller, as after a stop or a failed
        // open.
        return service.playbackController != null ? service.playbackController.getPlayer() : null;
    }

    ShadowMediaPlayer.State playerState(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /** Whether the player was opened on this URL. */
    boolean plays(String url) {
        // Compares the DataSource built from the given URL with the current player's shadow data
        // source, so a current player is needed.
        return DataSource.toDataSource(url).equals(shadowOf(player()).getDataSource());
    }

    /** The states the STATE_CHANGED broadcasts told, in order; the list is then emptied. */
    List<String> takeStates() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        // The clear drops the broadcasts of every action, so last afterwards sees only broadcasts
        // sent later.
        broadcasts.clear();
        return states;
    }

    Intent last(String action) {
        // Scans from the end, so the most recent broadcast of the action wins; returns null when
        // none has arrived since the last clear.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
