/*
 * Horizontal scroll view whose onTouchEvent always returns false without calling super, so touch
 * drags are not turned into scrolling here; its position can still change through calls such as
 * scrollTo.
 */
package edu.branetro.e3.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {
	
	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent mg){
		return false;
	}
}
