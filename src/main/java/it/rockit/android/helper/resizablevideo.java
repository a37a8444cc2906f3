/*
 * A VideoView whose video surface can be given a fixed pixel size at runtime through
 * changeVideoSize, while drawing is left to VideoView.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.VideoView;

public class resizablevideo extends VideoView 
{

    private int mVideoWidth = 500;
    private int mVideoHeight = 500;

    public resizablevideo(Context context) {
        super(context);
    }

    public resizablevideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public resizablevideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Stores the new size, fixes the SurfaceHolder buffer to it, then marks the view for layout
     * and redraw so that the change shows on screen.
     */
    public void changeVideoSize( int mVideoWidth, int mVideoHeight ){
    	this.mVideoWidth=mVideoWidth;
    	this.mVideoHeight=mVideoHeight;
    	getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    	forceLayout();
    	invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
