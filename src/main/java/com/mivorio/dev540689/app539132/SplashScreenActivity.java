/*
 * Shows a full-screen splash image and places a white loading spinner over it, scaled to how the
 * image was fitted to the view. After a random delay, it hands control to AdManager, whose
 * callback launches the main activity, looked up by class name. The static instance field marks
 * the splash as showing; navigateRunnable, scheduleNavigation and the lifecycle methods read and
 * clear it. The Handler created in onCreate queues the navigation and is also used to finish on
 * the activity's thread. scheduleNavigation lets other code replace the pending delay, measured
 * from startTime.
 */
package com.mivorio.dev540689.app539132;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    /**
     * The field is set in onCreate and cleared in onStop, in onDestroy and when navigation begins.
     * When it is null, navigation skips the ad, and scheduleNavigation does nothing.
     */
    private static SplashScreenActivity instance = null;

    private final String tag = "SplashScreenActivity";

    final String backgroundColor = "#ffffff";
    final int maxIconSize = 200;
    final int insetX = 0;
    /**
     * designWidth and designHeight are the coordinate space that the spinner's position is scaled
     * from, using the image's scale factors.
     */
    final int designWidth = 660;
    final int designHeight = 1200;
    final int insetY = 0;
    final int extraOffset = 0;
    final String splashImageName = "1627040818631.png";
    final long minDelayMs = 2000;
    final long maxDelayMs = 5000;
    /**
     * The simple class name is appended to the package name and loaded with Class.forName when
     * launching.
     */
    final String launchActivityName = "Dashboard_000";

    private Handler handler;
    private long startTime;
    private boolean delayScheduled = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;
        // Removing the pending callback keeps navigation from running after the activity is
        // destroyed.
        handler.removeCallbacks(navigateRunnable);
        AdManager.onSplashDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.onSplashStart(this);
    }

    private Runnable navigateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The splash was stopped or destroyed before the delay ran out, so the ad is skipped.
            if (instance == null)
            {
                // the splash activity is no longer showing, so just start the main activity
                try {
                    // Any failure to find or start the class is swallowed, and the splash finishes
                    // anyway.
                    Intent launchIntent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + launchActivityName));
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launchIntent);
                } catch (Exception ex) {
                }

                finish();
                return;
            }

            // Clearing the field first means a call to scheduleNavigation while the ad is shown
            // can no longer requeue navigation.
            instance = null;

            // hand over to the ad manager; the callback starts the main activity
            AdManager.showSplashAd(SplashScreenActivity.this, new Runnable(){
                @Override
                public void run() {
                    // start the main activity
                    try
                    {
                        Intent launchIntent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + launchActivityName));
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(launchIntent);
                    }
                    catch (Exception ex)
                    {
                    }

                    Runnable newRunnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    };

                    // we need to finish our activity on the thread that it was created on
                    handler.post(newRunnable);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is set before AdManager.onSplashCreate so that calls made during it can see
        // the activity. The Handler is created here and bound to the main thread's looper.
        instance = this;
        handler = new Handler();

        // Splash Screen
        AdManager.onSplashCreate(this);

        // hide the system UI
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        setContentView(R.layout.splash);

        final ImageView splashView = findViewById(R.id.splash_view);
        final ImageView splashIconHolder = findViewById(R.id.splash_icon_holder);

        // attempt to load the splash screen image
        try {
            // On success, the decoded asset replaces the default icon holder; if opening or
            // decoding fails, the icon holder stays visible.
            AssetManager assets = getAssets();
            InputStream stream = assets.open(splashImageName);
            Bitmap splashBitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            splashView.setImageBitmap(splashBitmap);
            splashIconHolder.setVisibility(View.GONE);
        }
        catch(Exception ex)
        {
        }

        final ProgressBar loadingCircle = findViewById(R.id.splash_loading_circle);

        // Posting defers the work until after layout, when the view size and image matrix are
        // valid.
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
                // need to position the loading circle after the image is first laid out
                Object[]metrics = getImageMetrics(splashView);

                // Example: scale factor 0.5, offsetX 30, view width 390 gives
                // round(0.5*660)+30=360, within 390, so x=360; the spinner size is
                // round(0.5*200)=100.
                final int circleX = clampScaled((Float)metrics[6], designWidth, (int)metrics[0], (int)metrics[8]);
                final int circleY = clampScaled((Float)metrics[7], designHeight, (int)metrics[1], (int)metrics[9]);
                int circleSize = Math.round((Float)metrics[6] * maxIconSize);
                loadingCircle.setX(circleX);
                loadingCircle.setY(circleY);
                ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
                params.height = circleSize;
                params.width = circleSize;
                loadingCircle.setLayoutParams(params);
            }
        });

        // keep track of when we started
        startTime = System.currentTimeMillis();

        // if the navigation delay hasn't been set then set it now
        if(!delayScheduled) {
            // If scheduleNavigation already ran, for example during AdManager.onSplashCreate
            // above, it has set this flag, and its delay is kept rather than replaced.
            delayScheduled = true;
            // pick a random delay in milliseconds
            long delayMS = randomDelay(minDelayMs, maxDelayMs);
            handler.postDelayed(navigateRunnable, delayMS);
        }
    }

    // restore the system UI
    @Override
    protected void onStop() {
        super.onStop();

        instance = null;
        // Restoring only the layout flags brings back the status and navigation bars. Clearing
        // instance makes a pending navigation launch directly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private static long randomDelay(long minimumMS, long maximumMS)
    {
        long delayMS = 0;

        // Equal bounds give that exact value, and a maximum of 0 gives 0. Otherwise the minimum
        // must be below the maximum, or nextInt gets a non-positive bound and throws.
        if(minimumMS == maximumMS)
        {
            delayMS = maximumMS;
        }
        else if(maximumMS == 0)
        {
            delayMS = maximumMS;
        }
        else
        {
            // calculate a random time interval (in milliseconds) for delay
            Random random = new Random();
            // The result is uniform and includes both ends: for 2000 and 5000, nextInt(3001)
            // yields 0..3000, and adding 2000 gives 2000..5000.
            delayMS = random.nextInt((int) (maximumMS - minimumMS) + 1) + (int) minimumMS;
        }

        return delayMS;
    }

    public static Object[] getImageMetrics(ImageView imageView)
    {
        // Slots: 0,1 are offsets that centre the scaled image in the view; 2,3 the scaled size;
        // 4,5 the intrinsic size; 6,7 the Float scale factors; 8,9 the view size. The result is
        // null when there is no view or drawable.
        Object[] metrics = new Object[10];
        Drawable drawable;
        Matrix matrix;
        float[] matrixValues;
        int intrinsicHeight;
        int intrinsicWidth;
        int scaledHeight;
        int scaledWidth;
        float scaleFactorX;
        float scaleFactorY;
        int offsetX;
        int offsetY;
        int maxWidth;
        int maxHeight;

        if (imageView == null || imageView.getDrawable() == null) {
            metrics = null;
        } else {
            matrix = imageView.getImageMatrix();
            matrixValues = new float[9];
            matrix.getValues(matrixValues);
            scaleFactorX = matrixValues[Matrix.MSCALE_X];
            scaleFactorY = matrixValues[Matrix.MSCALE_Y];
            metrics[6] = scaleFactorX;
            metrics[7] = scaleFactorY;

            drawable = imageView.getDrawable();
            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicHeight = drawable.getIntrinsicHeight();
            metrics[4] = intrinsicWidth;
            metrics[5] = intrinsicHeight;

            scaledWidth = Math.round(intrinsicWidth * scaleFactorX);
            scaledHeight = Math.round(intrinsicHeight * scaleFactorY);
            metrics[2] = scaledWidth;
            metrics[3] = scaledHeight;

            maxWidth = imageView.getWidth();
            maxHeight = imageView.getHeight();
            // The offsets assume the image is centred. Example: a 660px-wide image at scale 0.5 is
            // 330px, and in a 390px view the offset is (390-330)/2=30.
            offsetX = (maxWidth - scaledWidth) / 2;
            offsetY = (maxHeight - scaledHeight) / 2;
            metrics[0] = offsetX;
            metrics[1] = offsetY;
            metrics[8] = maxWidth;
            metrics[9] = maxHeight;
        }

        return metrics;
    }

    // scales size by factor, adds offset and clamps the result to [0, maxSize]
    public static int clampScaled(float factor, int size, int offset, int maxSize)
    {
        // Example: factor 1.2, size 660, offset -10 gives 782, which a maxSize of 720 clamps to
        // 720; any negative sum becomes 0.
        int result = Math.round(factor * size) + offset;

        if(result < 0) {
            return 0;
        } else if(result > maxSize) {
            result = maxSize;
        }

        return result;
    }

    public static void scheduleNavigation(long minimumMS, long maximumMS)
    {
        // The call has effect only while a splash is showing and hasn't started navigating.
        if(instance != null) {
            SplashScreenActivity activity = instance;
            long delayMS = randomDelay(minimumMS, maximumMS);
            // subtract the amount of time it's taken for this activity to load from the delay
            // so it is consistently a set number of MS after the activity starts
            delayMS = Math.max(0, delayMS - (System.currentTimeMillis() - activity.startTime));

            // clear any current navigation delay
            activity.handler.removeCallbacks(activity.navigateRunnable);

            // set the new navigation delay
            activity.handler.postDelayed(activity.navigateRunnable, delayMS);

            activity.delayScheduled = true;
        }
    }
}
