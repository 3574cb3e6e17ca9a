package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

@RunWith(ParameterizedRobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScreensGroup13Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio145023"}, {"Radio145024"}, {"Radio145025"}});
    }

    private final String name;
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup13Test(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        // The harness registers both binders as the default; these screens bind AudioService only.
        AudioService audio = harness.service(AudioService.class);
        Shadows.shadowOf(harness.app).setComponentNameAndServiceForBindService(
                new ComponentName(harness.app, AudioService.class), audio.onBind(new Intent(harness.app, AudioService.class)));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        screen = harness.open(type);
    }

    @After
    public void close() {
        RadioServer.stop();
    }

    private int res(String resName, String type) {
        return screen.getResources().getIdentifier(resName, type, screen.getPackageName());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTitleAndPlaylist() {
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        assertEquals(screen.getString(res(name + "_activity_title", "string")), String.valueOf(screen.getTitle()));
        String[] titles = screen.getResources().getStringArray(res(name + "_track_titles", "array"));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }
}
