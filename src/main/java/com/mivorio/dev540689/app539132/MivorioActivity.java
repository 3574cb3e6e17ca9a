package com.mivorio.dev540689.app539132;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the radio screens. It sets the screen's content view (setContentView()), makes the
 * layout's toolbar (R.id.toolbar) the action bar with the screen's title, shows Up when a parent
 * of getParentClassNamesArray() can be reached and goes there, hands the toolbar theme's colours
 * (R.attr.toolbar_theme) to onToolbarSwatchReady, logs each visit under the screen's analytics
 * type and title, and calls onDelayedAdLoad a moment after each start.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time from onStart to onDelayedAdLoad, so the screen is shown before its ad loads. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /** Colour passed to onToolbarSwatchReady when the theme names none (also Color.WHITE). */
    private static final int NO_COLOR = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout through setContentView(int); called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView instanceof Toolbar) {
            // A theme with a window action bar already has one, and the layout's toolbar stays
            // out of sight.
            if (isToolbarEnabled() && getSupportActionBar() == null) {
                setSupportActionBar((Toolbar) toolbarView);
            } else {
                toolbarView.setVisibility(View.GONE);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's views exist by now, so it can colour them.
        int toolbarColor = NO_COLOR;
        int textColor = NO_COLOR;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeResId);
            TypedArray a = themed.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            toolbarColor = a.getColor(0, NO_COLOR);
            a.recycle();
            textColor = ThemeUtils.getPrimaryColor(themed);
        }
        if (! getHandleCustomWindowColor() && toolbarColor != NO_COLOR
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar takes a darker shade of the toolbar.
            float[] hsv = new float[3];
            Color.colorToHSV(toolbarColor, hsv);
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /**
     * Called AD_LOAD_DELAY_MS after each start unless the screen stopped before; screens load
     * their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /** Shows the title on the toolbar (and as the activity's title). */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the screen's views exist, with the toolbar theme's background colour and the
     * colour of text on it; -1 for each when the theme names no toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * For the screens' onCreateOptionsMenu(Menu) once they have inflated their items with
     * inflater: tints the items' icons with the toolbar's text colour and returns showMenu, which
     * says whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** Up: a detail screen goes back; any other goes to its first reachable parent. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = isParentReachable() ? findReachableParent(this) : null;
            if (parent != null) {
                Intent up = new Intent(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether Up is offered; screens answer through their ActivityHelper. */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screen's possible parents, first choice first; a name without a package
     * is taken in the app's package.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen's title in analytics events. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The screen's kind in analytics events: the events' category. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours the window itself; otherwise the status bar follows the toolbar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** False keeps the layout's toolbar hidden. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen's Up goes back to where it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The first class of activity.getParentClassNamesArray() that is an activity of this app
     * (declared in its manifest); null when there is none.
     */
    static Class<?> findReachableParent(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            String className = name.indexOf('.') >= 0 ? name : activity.getPackageName() + "." + name;
            try {
                Class<?> cls = Class.forName(className);
                if (Activity.class.isAssignableFrom(cls)) {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, cls), 0);
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                // Not in this build: try the next name.
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in the manifest: try the next name.
            }
        }
        return null;
    }

    /**
     * Answers whether a screen's Up has somewhere to go. A screen keeps one helper in a static
     * field: the answer is worked out once for each style the screen asks with (e.g. "material")
     * and kept for every later instance.
     */
    public static class ActivityHelper {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        /** Whether a class of the activity's getParentClassNamesArray() can be opened. */
        public synchronized boolean isReachable(MivorioActivity activity, String style) {
            Boolean answer = answers.get(style);
            if (answer == null) {
                answer = findReachableParent(activity) != null;
                answers.put(style, answer);
            }
            return answer;
        }
    }
}
