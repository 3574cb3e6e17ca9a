package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme that an attribute of the activity's theme names. The screens
 * colour their playback controls from the toolbar theme (R.attr.toolbar_theme): getThemeResId
 * finds that theme, getThemedContext applies it, and getPrimaryColor and getTextColor read the
 * colours of text and icons drawn on the toolbar.
 */
public final class ThemeUtils {

    /** Alpha of secondary text where a theme names no secondary text colour (70%). */
    private static final int SECONDARY_ALPHA = 0xb3;

    private ThemeUtils() {
    }

    /**
     * The resource id that attr holds in the context's theme, e.g. the style that toolbar_theme
     * names; 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with the theme themeResId applied on top of its own theme; the context itself
     * when themeResId is 0.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        if (themeResId == 0) {
            return context;
        }
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour (android:textColorPrimary) of the themed context: the colour of
     * titles and icons drawn on its background. Black when the theme names none.
     */
    public static int getPrimaryColor(Context themedContext) {
        return readColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text colour (android:textColorSecondary) of the themed context; where the
     * theme names none, primaryColor at 70% opacity.
     */
    public static int getTextColor(Context themedContext, int primaryColor) {
        int fallback = (primaryColor & 0x00ffffff) | (SECONDARY_ALPHA << 24);
        return readColor(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    /** The default colour of the colour or colour list that attr names in the theme. */
    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            a.recycle();
        }
    }
}
