/*
 * A cancelable dialog in the ProgressDialog style that shows a caller-supplied view at its
 * wrap-content size.
 */
package it.rockit.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.rockit.android.R;

public class shareDialog extends Dialog{
	
	/**
	 * Builds and returns a new dialog for the given view; the instance this is called on is left
	 * unchanged.
	 */
	public shareDialog set(Context context, View view){
		shareDialog dialog = new shareDialog(context);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, layoutParams);
		return dialog;
	}
	
	public shareDialog(Context context){
	    super(context,R.style.ProgressDialog);
	}
}
