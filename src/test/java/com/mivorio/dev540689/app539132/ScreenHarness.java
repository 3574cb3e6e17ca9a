package com.mivorio.dev540689.app539132;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a radio screen as the device does: the screen is opened from Dashboard_000, the services it
 * binds to are the real services, every service intent it starts is handed to its service (an
 * IntentService's job runs at once), and the stand-in radio server answers on localhost.
 */
final class ScreenHarness {

    static final int DURATION_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    ActivityController<? extends Activity> controller;

    ScreenHarness() throws java.io.IOException {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        RadioServer.start(RadioServer.PORT);
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, "com.mivorio.dev540689.app539132.AudioCache.action.START");
    }

    /**
     * Robolectric keeps one process between tests: a new test starts without the receivers, cache
     * maps and bindings that earlier tests' screens and services left behind.
     */
    static void newProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Binds as the screens do; Robolectric creates the real service and hands every client the same one. */
    private void bindable(Class<? extends Service> type, String startAction) {
        System.setProperty("robolectric.bindRealServices", "true");
        app.bindService(new Intent(startAction, null, app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                services.put(type, (Service) ((ServiceBinder<?>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen the way a person does: from Dashboard_000, by its title. */
    <T extends Activity> T open(Class<T> screen) {
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent intent = shadowOf(dashboard).getNextStartedActivity();
                ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
                controller = opened;
                settle();
                return opened.get();
            }
        }
        throw new AssertionError(screen.getSimpleName() + " is not on Dashboard_000");
    }

    /**
     * Hands every started service intent to its service and runs the main looper, until nothing is
     * left to do.
     */
    void settle() {
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent)
                        .create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        } catch (Exception e) {
            throw new AssertionError("could not run " + intent, e);
        }
    }

    /** Runs the main looper (and the started services) until the condition holds, at most 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type));
    }
}
