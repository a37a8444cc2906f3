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
		setFont(context);
	}

	public textcustomfont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public textcustomfont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}

	private void setFont(Context context) {
		if (font == null)
			font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		setTypeface(font);
	}
}
