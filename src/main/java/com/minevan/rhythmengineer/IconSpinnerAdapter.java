/*
 * Adapter items are drawable resource ids; getView turns each one into a bare ImageView, and
 * getDropDownView reuses getView so the closed spinner and its list look alike.
 */
package com.minevan.rhythmengineer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Spinner adapter that shows the pattern images, closed and in the drop-down.
 */
class IconSpinnerAdapter extends ArrayAdapter<Integer> {

	IconSpinnerAdapter(Context context, Integer[] drawableIds) {
		super(context, 0, drawableIds);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; otherwise a new one is built, so
		// no layout resource is needed and the constructor passes 0.
		ImageView image = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(getContext());
		image.setImageResource(getItem(position));
		return image;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
