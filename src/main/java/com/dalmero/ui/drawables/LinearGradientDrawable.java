package com.dalmero.ui.drawables;

import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Fills its bounds as a rectangle rounded by borderRadius with its paint; the caller sets the
 * gradient shader and the bounds.
 */
public class LinearGradientDrawable extends ShapeDrawable {
	public LinearGradientDrawable(float r) {
		super(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
	}
}
