package com.dalmero.ui.drawables;

import android.graphics.drawable.Drawable;

/**
 * The platform LayerDrawable: the layers are drawn in order, each inset by the padding of those
 * before it.
 */
public class LayerDrawable extends android.graphics.drawable.LayerDrawable {
	public LayerDrawable(Drawable[] layers) {
		super(layers);
	}
}
