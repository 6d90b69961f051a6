package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors of the toolbar theme (the style named by R.attr.toolbar_theme), for the controls that sit
 * beside the toolbar.
 */
public class ThemeUtils {
    // Primary text on a dark background, as the screens start out.
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;
    // Icons and text need at least this contrast against the toolbar to stay readable.
    private static final double MIN_CONTRAST = 3.0;

    /**
     * The resource id (or the plain value) that the context's theme gives the attribute; 0 when the
     * theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // For a resource reference this is the resolved resource id. For an inline value such as a
        // color, it is the raw data, so callers must know which kind the attribute holds.
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /**
     * The context with the style laid over its theme.
     */
    public static Context getThemedContext(Context context, int style) {
        // A new wrapper on each call; the style is applied over the context's own theme.
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's primary text color.
     */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            // Recycled in finally so the array is released even if reading the color throws.
            values.recycle();
        }
    }

    /**
     * The color when it stands out enough from the theme's toolbar color (colorPrimary), otherwise
     * the theme's text color.
     */
    public static int getTintColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int toolbarColor;
        try {
            // Transparent when the theme sets no colorPrimary. That skips the contrast test and
            // returns the color unchanged.
            toolbarColor = values.getColor(0, Color.TRANSPARENT);
        } finally {
            values.recycle();
        }
        // The contrast is measured against an opaque toolbar only.
        if (Color.alpha(toolbarColor) != 255 || ColorUtils.calculateContrast(color, toolbarColor) >= MIN_CONTRAST) {
            return color;
        }
        // The text color is not itself tested against the toolbar.
        return getTextColor(context);
    }
}
