package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensGroup9Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio144990"}, {"Radio145000"}, {"Radio145004"}, {"Radio145006"}, {"Radio145007"},
        });
    }

    private final String name;
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup9Test(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // Port 8089 is the shipped data's: another build on this machine may hold it for a while.
        for (int attempt = 0; harness == null; attempt++) {
            try {
                harness = new ScreenHarness();
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The harness's second binding (AudioCacheService) would answer every bindService; these
        // screens bind AudioService only.
        AudioService audio = harness.service(AudioService.class);
        shadowOf(harness.app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(harness.app, AudioService.class), audio.onBind(new android.content.Intent()));
        screen = harness.open(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
    }

    @After
    public void close() {
        RadioServer.stop();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowTitle(int position) {
        RecyclerView list = list();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithTitleAndPlaylist() {
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
                ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals("Sample track", rowTitle(0));
        assertEquals("Remote track", rowTitle(1));
        assertEquals("Radio 144990 live".replace("144990", name.substring(5)), rowTitle(2));
    }
}
