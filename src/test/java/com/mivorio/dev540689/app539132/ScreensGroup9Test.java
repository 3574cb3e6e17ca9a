package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio screens 144990-145007 from Dashboard_000, as a person uses them: the list, the controls,
 * the menu, an item's context menu and the track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensGroup9Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio144990"}, {"Radio145000"}, {"Radio145004"}, {"Radio145006"}, {"Radio145007"},
        });
    }

    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;

    private final String name;
    private final Class<? extends Activity> type;
    private ScreenHarness harness;
    private Activity screen;

    public ScreensGroup9Test(String name) throws ClassNotFoundException {
        this.name = name;
        this.type = Class.forName(ScreensGroup9Test.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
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
        // The harness binds AudioCacheService last, and Robolectric answers every bindService
        // with the last binding: these screens bind AudioService only.
        AudioService audio = harness.service(AudioService.class);
        shadowOf(harness.app).setComponentNameAndServiceForBindService(
                new ComponentName(harness.app, AudioService.class), audio.onBind(new Intent()));
        screen = harness.open(type);
    }

    @After
    public void close() {
        RadioServer.stop();
    }

    // ---- what a person sees and does

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        harness.settle();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextMenu(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(titleId).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                harness.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    private void play(int position) {
        row(position).performClick();
        harness.await(() -> audio().getState() == AudioService.PlayerState.Playing
                && audio().getCurrentItem().title.equals(rowTitle(position)));
    }

    /** Opens the track-info dialog of a row and waits for it (the lookups run in the background). */
    private Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private File savedPlaylist() {
        return new File(screen.getFilesDir(), name + "_playlist.json");
    }

    private void reopen() {
        harness.controller.pause().stop().destroy();
        harness.settle();
        screen = harness.open(type);
    }

    // ---- the jobs

    @Test
    public void opensWithItsTitleAndPlaylistThenLoadsTheSavedFile() throws Exception {
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                screen.getPackageName())), ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals("Sample track", rowTitle(ASSET));
        assertEquals("Remote track", rowTitle(REMOTE));
        assertEquals("Radio " + name.substring(5) + " live", rowTitle(STREAM));

        harness.controller.pause().stop();
        harness.settle();
        File saved = savedPlaylist();
        assertTrue(saved.exists());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Sample track", "Saved sample").getBytes(StandardCharsets.UTF_8));
        reopen();
        assertEquals("Saved sample", rowTitle(ASSET));

        menu(R.id.refresh);
        harness.await(() -> "Sample track".equals(rowTitle(ASSET)));
    }

    @Test
    public void tappingAnItemPlaysItThroughAudioService() {
        for (int position : new int[] {ASSET, REMOTE, STREAM}) {
            play(position);
            assertEquals(rowTitle(position), text(R.id.track_title));
        }
    }
}
