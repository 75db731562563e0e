/*
 * A ViewPager whose touch interception can be switched off with setTouchIntercept, which lets
 * child views receive every touch.
 */
package com.mirilio.fj.gongyang;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyViewPager extends ViewPager {
	private Context context;
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	private boolean willIntercept = true;//是否拦截

	public MyViewPager(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(new XYScrollDetector());
		this.context = context;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(new XYScrollDetector());
		this.context = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With willIntercept false the && stops at once, so neither the pager nor the detector
		// sees the event. Otherwise the pager intercepts only when its base logic wants the event
		// and the detector, whose onScroll always returns true, reports a scroll.
		return willIntercept && super.onInterceptTouchEvent(event)
				&& mGestureDetector.onTouchEvent(event);
	}

	public void setTouchIntercept(boolean willIntercept) {
		this.willIntercept = willIntercept;
	}

	class XYScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}
	}
}
