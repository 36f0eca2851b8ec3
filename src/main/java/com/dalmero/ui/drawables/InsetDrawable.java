package com.dalmero.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable width x height in size with its top-left corner at (-left, -top), so that a
 * tiled bitmap starts its tiles there; shaded adds the pressed overlay.
 */
public class InsetDrawable extends Drawable {
	private final Drawable drawable;
	private final int left, top, width, height;
	private final boolean shaded;

	public InsetDrawable(Drawable drawable, int left, int top, int width, int height, boolean shaded) {
		this.drawable = drawable;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.shaded = shaded;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(-left, -top);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		if (shaded) ShadedOverlayDrawable.shade(canvas, new RectF(0, 0, width, height), 0);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
