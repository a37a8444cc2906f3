package it.rockit.android.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font, assets/fonts/Roboto-Medium.ttf.
 */
public class buttoncustomfont extends Button {
	private static Typeface font;

	public buttoncustomfont(Context context) {
		super(context);
		setFont(context);
	}

	public buttoncustomfont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public buttoncustomfont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}

	private void setFont(Context context) {
		if (font == null)
			font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		setTypeface(font);
	}
}
