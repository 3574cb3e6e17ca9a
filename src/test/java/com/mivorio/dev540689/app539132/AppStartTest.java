/*
 * Walks the start path under Robolectric with native graphics at 360 by 640 dp, xhdpi. The splash
 * is built, the main looper is advanced five seconds, and the intent it then started builds
 * Dashboard_000, whose list must hold 41 rows. Each entry of the dashboard's screens field is then
 * opened through ScreenHarness. The test waits until that screen's recycler has items, takes a
 * screenshot, then pauses, stops and destroys the screen before the next one.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, as the README's start command runs it: the splash hands over through AdManager
 * to Dashboard_000, which opens each radio screen in turn; each screen reached is saved as a
 * screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void splashOpensDashboardWhichOpensEachScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        screenshot(splash, "splash");
        // Nothing may be started before the splash's delay has run.
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);

        // Advances the main looper's clock by five seconds so the delayed handover runs; a splash
        // delay longer than that would leave next null.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("splash hands over after its delay", next);
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so the dashboard sees whatever extras the handover
        // put on it.
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class, next).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        assertEquals(41, list.getAdapter().getCount());
        assertEquals(dashboard.getString(R.string.Radio144990_activity_title), list.getItemAtPosition(0));
        screenshot(dashboard, "dashboard");

        // every screen listed, opened from the dashboard in turn with its services running
        ScreenHarness device = new ScreenHarness();
        // Each ActivityInfo's name is a class name, loaded and narrowed to Activity before
        // ScreenHarness opens it.
        for (ActivityInfo listed : ((Dashboard_000) dashboard).screens) {
            Activity screen = device.open(Class.forName(listed.name).asSubclass(Activity.class));
            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            // Polls until the recycler has an adapter holding at least one item, so the screenshot
            // shows the loaded list rather than an empty screen.
            device.await(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
            screenshot(screen, screen.getClass().getSimpleName());
            // Tearing the screen down, then settling, comes before the next screen is opened.
            device.controller.pause().stop().destroy();
            device.settle();
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        // Idles first so layout and drawing work still posted on the main looper is done before
        // the view is measured.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Full display size in pixels: with this class's qualifiers, 360 dp at xhdpi (2x) gives
        // 720 wide and 640 dp gives 1280 high.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing into a bitmap yields real pixels only because the class runs in NATIVE graphics
        // mode.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory; a file of the same name is overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
