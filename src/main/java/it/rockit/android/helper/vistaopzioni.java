/*
 * A front layer slides left by a set distance to uncover a back layer, as in a swipe-to-reveal
 * options row. addViste must run first: it inflates both layers, stores the listener and wires a
 * button in the front layer to toggle the row with 300 ms animations. apri and chiudi jump to
 * either state without animation or listener calls. The listener learns of each animated opening
 * as it starts, and of each closing once the back layer is hidden.
 */
package it.rockit.android.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class vistaopzioni extends RelativeLayout
{
	private int index;
	private View bottom;
	private View top;
	private click_opzioni click_class;
	public boolean aperto = false;
	private int sposta;
	private ObjectAnimator chiusura;
	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that first loads this
	 * class; closeEnd expects that to be the main thread.
	 */
	static Handler mainHandler = new Handler();

	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi over 160 gives the scale; for example, 60 dp at 320 dpi is 60 * 2 = 120 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	public static float convertPixelsToDp(float px,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	public void chiudi()
	{
		aperto = false;
		top.setTranslationX(0);
		bottom.setVisibility(GONE);
	}
	public void apri()
	{
		aperto = true;
		top.setTranslationX(-sposta);
		bottom.setVisibility(VISIBLE);
	}
	
	public vistaopzioni(Context context) 
	{
		super(context);
	}

	public vistaopzioni(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void addViste ( final Context c, int viewbottom, int viewtop, int IdButtonOpen, int spostain_dp, click_opzioni listener )
	{
		this.removeAllViews();
		this.click_class = listener;
		// Truncated to whole pixels, this is how far the front layer moves when the row opens.
		this.sposta = (int)convertDpToPixel(spostain_dp, c);
		LayoutInflater fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against this layout without attaching it yields RelativeLayout.LayoutParams,
		// which lets the cast and the parent-filling rules below work.
		top = fInflater.inflate(viewtop, this, false);
		LayoutParams params = (LayoutParams)top.getLayoutParams();
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    top.setLayoutParams(params);
		bottom = fInflater.inflate(viewbottom, this, false);
		LayoutParams paramsb = (LayoutParams)bottom.getLayoutParams();
	    paramsb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    paramsb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    paramsb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    paramsb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    bottom.setLayoutParams(paramsb);
		// The back layer is added first, so the front layer, added last, draws over it and hides
		// it until slid away.
		this.addView(bottom);
		this.addView(top);
		ImageButton button = (ImageButton) top.findViewById(IdButtonOpen);
		button.setOnClickListener
		(
			new android.view.View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(!aperto) apri_anim();
					else  chiudi_anim();
				}
			}
		);
	}
	
	public void apri_anim()
	{
		// A close still sliding would end later and hide the layer being opened now.
		if (chiusura != null)
		{
			// Listeners are removed first because cancel itself fires onAnimationCancel, which
			// would call closeEnd.
			chiusura.removeAllListeners();
			chiusura.cancel();
		}
		ObjectAnimator p1 = ObjectAnimator.ofFloat(top, "translationX", 0, -sposta);
		p1.setInterpolator(new AccelerateDecelerateInterpolator());
		p1.setDuration(300);
		p1.start();
		bottom.setVisibility(VISIBLE);
		// The state flips at once, before the slide ends, so a second tap during the animation
		// closes the row.
		aperto = true;
		click_class.click(index, this);
	}
	
	public void chiudi_anim()
	{
		// Kept in chiusura so apri_anim can cancel it; closeEnd runs whether the slide ends or is
		// cancelled.
		ObjectAnimator p1 = chiusura = ObjectAnimator.ofFloat(top, "translationX", -sposta, 0);
		p1.setInterpolator(new AccelerateDecelerateInterpolator());
		p1.setDuration(300);
		p1.addListener
		(
			new Animator.AnimatorListener()
			{
				public void onAnimationCancel(Animator animation) 
				{
					closeEnd();
					
				}
				public void onAnimationEnd(Animator animation) 
				{
					closeEnd();
				}
				public void onAnimationRepeat(Animator animation) {}
				public void onAnimationStart(Animator animation) {}				
			}
		);
		p1.start();
		aperto = false;
	}
	void closeEnd_art()
	{
		bottom.setVisibility(GONE);
		click_class.endClose(index);
	}
	protected void closeEnd()
	{
		// animation callbacks may arrive off the main thread
		if(Looper.myLooper() == Looper.getMainLooper())closeEnd_art();
		else
		{
			mainHandler.post(new Runnable() {
			    public void run() {
			    	closeEnd_art();
			    }
			});
		}
	}
	/**
	 * The index reported to the listener; it is 0 until set.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Changes only the distance for later moves; a layer that is already open keeps its old offset
	 * until it is moved again.
	 */
	public void setSposta(float spostain_dp, Context c)
	{
		this.sposta = (int)convertDpToPixel(spostain_dp, c);
	}
}
