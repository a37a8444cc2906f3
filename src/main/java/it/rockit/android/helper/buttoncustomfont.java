/*
 * Each constructor sets the font from textcustomfont.font, so buttons and text views share one
 * Typeface loaded once. That method is package-private, which works because both classes sit in
 * the same package.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font, assets/fonts/Roboto-Medium.ttf.
 */
public class buttoncustomfont extends Button {
	public buttoncustomfont(Context context) {
		super(context);
		setTypeface(textcustomfont.font(context));
	}

	public buttoncustomfont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(textcustomfont.font(context));
	}

	public buttoncustomfont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(textcustomfont.font(context));
	}
}
