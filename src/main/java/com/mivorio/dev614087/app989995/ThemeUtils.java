/*
 * Stateless helpers over a context's theme. getTextColor and getInactiveColor read whatever theme
 * the given context carries, so a context from getThemedContext yields the overlay theme's
 * colours. Both colour readers obtain a styled-attribute array and recycle it in a finally block.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme resources from a screen's theme, for tinting its controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr points at (a theme or style); 0 if none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resolveAttribute follows references; when the attribute holds a plain value instead
            // of a resource, resourceId is 0.
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme themeResId laid over its own theme. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of the theme attribute attr in the context's theme; 0 if the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // getInactiveColor treats this 0 default as no colour, so a theme colour of fully
            // transparent black also counts as missing.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The primary text colour of the context's theme; white if the theme has none. */
    static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The dimmer colour for a control that is off: activeColor blended half-way into the theme's
     * primary colour, or activeColor at half opacity if the theme has no primary colour.
     */
    static int getInactiveColor(Context themedContext, int activeColor) {
        int background = resolveColor(themedContext, R.attr.colorPrimary);
        if (background == 0) {
            // Keeps the RGB bits and halves the alpha byte: 0xFFFF0000 becomes 0x7FFF0000.
            return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
        }
        // Each channel is the integer mean, rounded down: white 0xFFFFFFFF blended with black
        // 0xFF000000 gives 0xFF7F7F7F.
        return Color.argb(
                (Color.alpha(activeColor) + Color.alpha(background)) / 2,
                (Color.red(activeColor) + Color.red(background)) / 2,
                (Color.green(activeColor) + Color.green(background)) / 2,
                (Color.blue(activeColor) + Color.blue(background)) / 2);
    }
}
