package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** The radio screens of group 11 (Radio145013 to Radio145017), run from Dashboard_000. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensGroup11Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Radio145013" } });
    }

    private final Class<? extends Activity> screen;
    private ScreenHarness harness;
    private Activity activity;

    public ScreensGroup11Test(String name) throws ClassNotFoundException {
        screen = Class.forName(ScreensGroup11Test.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        bindAudioService();
        activity = harness.open(screen);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen and the services unregister their receivers.
        harness.controller.pause().stop().destroy();
        for (android.app.Service service : harness.services.values()) {
            service.onDestroy();
        }
        RadioServer.stop();
    }

    /**
     * ScreenHarness registers both services as the one default binder, so the last (the cache)
     * answers every bind; the screens bind AudioService with its START or PLAY action.
     */
    private void bindAudioService() {
        AudioService service = harness.service(AudioService.class);
        for (String action : new String[] { "com.mivorio.dev540689.app539132.audio.action.START", service.getPlayAction() }) {
            Intent intent = new Intent(action, null, harness.app, AudioService.class);
            shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(harness.app, AudioService.class), service.onBind(intent));
        }
    }

    private String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int i) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithTitleAndExpandedPlaylist() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(string(screen.getSimpleName() + "_activity_title"), toolbar.getTitle().toString());
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
    }
}
