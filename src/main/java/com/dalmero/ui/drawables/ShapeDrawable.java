package com.dalmero.ui.drawables;

import android.graphics.drawable.shapes.Shape;

/**
 * The platform ShapeDrawable, as the library's drawables and stylers use it.
 */
public class ShapeDrawable extends android.graphics.drawable.ShapeDrawable {
	public ShapeDrawable(Shape shape) {
		super(shape);
	}
}
