/*
 * A GridView whose only change is ignoring move events in onTouchEvent. The three constructors
 * just forward to GridView so it can be built in code or inflated from XML, with or without a
 * style.
 */
package edu.branetro.e3.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class UnScrollableGridView extends GridView {

	public UnScrollableGridView(Context context) {
		super(context);
	}

	public UnScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnScrollableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A drag is left unhandled, so the grid never scrolls by itself and the activity pans it;
	 * a tap still goes through GridView and reaches the item click listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Because && short-circuits, a move returns false without reaching super, while down and
		// up still run GridView's handling.
		return ev.getAction() != MotionEvent.ACTION_MOVE && super.onTouchEvent(ev);
	}
}
