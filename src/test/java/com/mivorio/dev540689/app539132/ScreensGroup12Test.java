package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensGroup12Test {

    @Test
    public void explore() throws Exception {
        ScreenHarness h = new ScreenHarness();
        shadowOf(h.app).setComponentNameAndServiceForBindService(new android.content.ComponentName(h.app, AudioService.class), h.service(AudioService.class).onBind(new android.content.Intent()));
        Activity a = h.open(Radio145018.class);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("TITLE " + ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle());
        System.out.println("ROWS " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).performClick();
        h.settle();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        h.settle();
        AudioService s = h.service(AudioService.class);
        System.out.println("STATE " + s.getState() + " item " + s.getCurrentItem().title);
        System.out.println("TRACKTITLE " + ((TextView) a.findViewById(R.id.track_title)).getText());
        System.out.println("play vis " + a.findViewById(R.id.play).getVisibility() + " pause vis " + a.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("TIME " + ((TextView) a.findViewById(R.id.time_current)).getText());
        System.out.println("files " + java.util.Arrays.toString(a.getFilesDir().list()));
    }
}
