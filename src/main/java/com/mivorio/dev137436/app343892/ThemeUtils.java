package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes: the resource an attribute names, a theme built from a style, and the
 * text and accent colours such a theme gives.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id that attr holds in the context's theme, or 0 when the theme has none.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Resources.Theme obtainTheme(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleId, true);
		return theme;
	}

	public static int getTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = a.getColor(0, 0xFF000000);
		a.recycle();
		return color;
	}

	public static int getAccentColor(Resources.Theme theme, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {R.attr.colorAccent});
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
