/*
 * A TextView whose every constructor applies the font from font(). That method loads the asset
 * once into a static field and reuses it for all later views, buttoncustomfont included.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, assets/fonts/Roboto-Medium.ttf.
 */
public class textcustomfont extends TextView {
	private static Typeface font;

	public textcustomfont(Context context) {
		super(context);
		setTypeface(font(context));
	}

	public textcustomfont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(font(context));
	}

	public textcustomfont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(font(context));
	}

	/**
	 * The app's font, loaded once.
	 */
	static Typeface font(Context context) {
		// Only the first call reads the asset; later calls, from any view, get the same Typeface.
		if (font == null)
			font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		return font;
	}
}
