/*
 * An ImageView whose setImageBitmap overload can pass the image through utility.getCroppedBitmap
 * using a radius given in dp. A radius of 0 shows the bitmap as given. Any other value converts
 * the dp to pixels for the screen density and shows the cropped result.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public boolean rounded=true;
    /**
     * For example, radiusDP 8 on a density-2.0 screen gives w = 16. Only the mutable ARGB_8888
     * copy is recycled after cropping, so the caller's bm stays usable.
     */
    public void setImageBitmap(Bitmap bm, float radiusDP) {
        if (radiusDP==0) {
            super.setImageBitmap(bm);
        } else {

    		Bitmap bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
            Resources r = getResources();
    		int w = (int) TypedValue.applyDimension(
    				TypedValue.COMPLEX_UNIT_DIP, radiusDP,
    				r.getDisplayMetrics());
    		Bitmap roundBitmap = utility.getCroppedBitmap(bitmap, w);
    		 // rounded is public and becomes false after any call with a non-zero radius; nothing
    		 // here sets it back to true.
    		 rounded=false;
    		bitmap.recycle();
            super.setImageBitmap(roundBitmap);
            
        }
    }
}
