/*
 * Builds a progress dialog by hand. set creates it with the ProgressDialog style, a title and a
 * cancel flag, then adds a row of wrap-content size. The row holds a progress bar and, only for a
 * non-empty message, a text view. The caller still has to show the dialog.
 */
package it.rockit.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.rockit.android.R;

/**
 * The wait indicator: a spinner with an optional message, styled as shareDialog is.
 */
public class waitDialog extends Dialog {

	public static waitDialog set(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		waitDialog dialog = new waitDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		LinearLayout layout = new LinearLayout(context);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(indeterminate);
		layout.addView(bar);
		// A null or zero-length message leaves the text out, so the spinner shows alone.
		if (message != null && message.length() > 0) {
			TextView text = new TextView(context);
			text.setText(message);
			layout.addView(text);
		}
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	public waitDialog(Context context) {
		super(context, R.style.ProgressDialog);
	}
}
