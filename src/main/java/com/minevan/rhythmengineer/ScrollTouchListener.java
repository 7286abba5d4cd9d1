package com.minevan.rhythmengineer;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returns false for every event, so the view's own touch handling gets each one.
 */
class ScrollTouchListener implements View.OnTouchListener {
	final MainActivity activity;

	ScrollTouchListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	public boolean onTouch(View view, MotionEvent event) {
		// The touch is not consumed, so the view goes on scrolling.
		return false;
	}
}
